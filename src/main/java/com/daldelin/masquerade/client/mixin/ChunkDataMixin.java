/*
 * Intercepts each incoming chunk-data packet at the start of onChunkData and decides whether it is
 * applied now or held back for a wave reveal. Three checks run in order: a pass from the hold
 * registry, then pending holds, then any active reveal covering the chunk. Cancelling the call is
 * what keeps a held packet from being applied. During replay playback every packet goes through
 * untouched.
 */
package com.daldelin.masquerade.client.mixin;

import com.daldelin.masquerade.client.DaldelinMasqueradeClient;
import com.daldelin.masquerade.client.compat.ReplayModCompat;
import com.daldelin.masquerade.client.wave.ChunkHoldRegistry;
import com.daldelin.masquerade.client.wave.WaveRevealManager;
import com.daldelin.masquerade.client.wave.WaveRevealState;

import net.minecraft.class_2672;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public abstract class ChunkDataMixin {

    @Inject(method = "onChunkData", at = @At("HEAD"), cancellable = true)
    private void onChunkDataHead(class_2672 packet, CallbackInfo ci) {
        if (ReplayModCompat.isInReplayPlayback()) return;

        // 步骤 1：ChunkHoldRegistry
        long packed = ((long) packet.method_11523() << 32) | (packet.method_11524() & 0xFFFFFFFFL);
        // The two chunk coordinates are packed with the first in the high 32 bits and the second
        // masked to the low 32 bits, so a negative second value cannot spread sign bits; for
        // example, (1, -1) packs to 0x00000001FFFFFFFF.
        if (ChunkHoldRegistry.checkAndRemove(packed)) {
            // 不 cancel，让包正常处理，同时不再进入 Wave 管线
            return;
        }

        DaldelinMasqueradeClient mod = DaldelinMasqueradeClient.getInstance();
        // Before initialization there is no manager, so packets are applied normally.
        if (mod == null) return;

        WaveRevealManager manager = mod.getWaveRevealManager();
        if (manager == null) return;

        // 步骤 2：PendingHold
        if (manager.hasPendingHold()) {
            // Only a pending hold that claims this packet cancels it; otherwise the packet falls
            // through to the active-reveal check.
            if (manager.checkAndHoldPending(packet)) {
                ci.cancel();
                return;
            }
        }

        // 步骤 3：Wave hold（区块属于进行中的 Wave 时屏蔽）
        if (!manager.hasActiveReveals()) return;

        WaveRevealState state = manager.getRevealForChunk(packet.method_11523(), packet.method_11524());
        if (state != null) {
            // The reveal state keeps the packet, and cancelling stops the chunk from being applied
            // now.
            state.holdChunk(packet);
            ci.cancel();
        }
    }
}
