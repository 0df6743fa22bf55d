/*
 * Hides a dimension keyed minecraft:world_masq from the client by rewriting what onGameJoin and
 * onPlayerRespawn read from their packets. On join, a masked spawn dimension is swapped for a main
 * world recorded in MainWorldTracker, and the masked key is dropped from the dimension list the
 * join handler reads. On respawn the recorded main world is substituted, so respawn relies on join
 * having recorded one earlier.
 */
package com.daldelin.masquerade.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.daldelin.masquerade.client.DaldelinMasqueradeClient;
import com.daldelin.masquerade.client.world.MainWorldTracker;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_1937;
import net.minecraft.class_2678;
import net.minecraft.class_5321;
import net.minecraft.class_634;
import net.minecraft.class_8589;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_634.class)
public abstract class DimensionMaskMixin {

    private static final String MASQ_PATH = "world_masq";
    private static final String MASQ_NAMESPACE = "minecraft";

    /**
     * Both parts of the identifier must match, so a key such as other:world_masq is not masked.
     */
    private static boolean isMasq(class_5321<class_1937> key) {
        return key.method_29177().method_12836().equals(MASQ_NAMESPACE)
                && key.method_29177().method_12832().equals(MASQ_PATH);
    }

    // ============ 1. onGameJoin: CommonPlayerSpawnInfo.dimension() ============
    // 替换 dimension() 的返回值：如果返回 world_masq，改为主世界。

    @WrapOperation(method = "onGameJoin",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/network/packet/s2c/play/CommonPlayerSpawnInfo;dimension()Lnet/minecraft/registry/RegistryKey;"))
    private class_5321<class_1937> maskLoginDimension(class_8589 spawnInfo,
            Operation<class_5321<class_1937>> original,
            @Local(argsOnly = true) class_2678 packet) {
        // On join the overworld becomes the main world when it is listed, else the first
        // non-masked key, and that key replaces world_masq; when the spawn is not masked, the
        // spawn dimension itself is recorded.
        class_5321<class_1937> dim = original.call(spawnInfo);
        if (isMasq(dim)) {
            // The list arrives as a hash set, so its order is arbitrary and cannot put the
            // overworld first; it is looked up by key instead.
            if (packet.comp_92().contains(class_1937.field_25179)) {
                MainWorldTracker.setFromLogin(class_1937.field_25179);
            } else {
                // If every listed key is masked, nothing is recorded here, and the value returned
                // below is whatever MainWorldTracker already holds.
                for (class_5321<class_1937> k : packet.comp_92()) {
                    if (!isMasq(k)) { MainWorldTracker.setFromLogin(k); break; }
                }
            }
            class_5321<class_1937> main = MainWorldTracker.get();
            DaldelinMasqueradeClient.LOGGER.info("[DimensionMask] Masked world_masq -> {} in Login", main.method_29177());
            // onGameJoin then proceeds with the main world's key in place of world_masq.
            return main;
        }
        // A non-masked spawn is recorded as well, so a later masked respawn returns the dimension
        // the player joined.
        MainWorldTracker.setFromLogin(dim);
        return dim;
    }

    // ============ 2. onGameJoin: dimensionIds ============

    @Redirect(method = "onGameJoin",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/network/packet/s2c/play/GameJoinS2CPacket;dimensionIds()Ljava/util/Set;"))
    private Set<class_5321<class_1937>> maskLoginDimensionIds(class_2678 instance) {
        Set<class_5321<class_1937>> original = instance.comp_92();
        boolean hasMasq = false;
        // The set is scanned first, so an unmasked set is returned as is and a copy is made only
        // when needed.
        for (class_5321<class_1937> k : original) { if (isMasq(k)) { hasMasq = true; break; } }
        if (hasMasq) {
            // Filtering a copy leaves the packet's own set unchanged; the join wrapper above still
            // reads that full set.
            Set<class_5321<class_1937>> filtered = new HashSet<>(original);
            filtered.removeIf(DimensionMaskMixin::isMasq);
            return filtered;
        }
        return original;
    }

    // ============ 3. onPlayerRespawn: CommonPlayerSpawnInfo.dimension() ============

    @WrapOperation(method = "onPlayerRespawn",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/network/packet/s2c/play/CommonPlayerSpawnInfo;dimension()Lnet/minecraft/registry/RegistryKey;"))
    private class_5321<class_1937> maskRespawnDimension(class_8589 spawnInfo,
            Operation<class_5321<class_1937>> original) {
        class_5321<class_1937> dim = original.call(spawnInfo);
        // Respawn never records into the tracker, so the main world stays whatever join last set.
        if (isMasq(dim)) {
            class_5321<class_1937> main = MainWorldTracker.get();
            DaldelinMasqueradeClient.LOGGER.info("[DimensionMask] Masked world_masq -> {} in Respawn", main.method_29177());
            return main;
        }
        return dim;
    }
}
