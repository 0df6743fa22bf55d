/*
 * Clears per-session client state when the world's disconnect begins. It empties the zone and wave
 * managers, clears the chunk hold registry, and destroys the same three render objects that a
 * resource reload destroys.
 */
package com.daldelin.masquerade.client.mixin;

import com.daldelin.masquerade.client.DaldelinMasqueradeClient;
import com.daldelin.masquerade.client.render.FullscreenQuad;
import com.daldelin.masquerade.client.render.MasqueradeRenderPipeline;
import com.daldelin.masquerade.client.render.WaveRenderer;
import com.daldelin.masquerade.client.wave.ChunkHoldRegistry;

import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_638.class)
public abstract class ClientWorldMixin {

    @Inject(method = "disconnect", at = @At("HEAD"))
    private void onDisconnect(CallbackInfo ci) {
        DaldelinMasqueradeClient instance = DaldelinMasqueradeClient.getInstance();
        // Each manager is null-checked because getInstance and the getters can return null before
        // initialization.
        if (instance != null) {
            if (instance.getZoneManager() != null) {
                instance.getZoneManager().clear();
            }
            if (instance.getWaveRevealManager() != null) {
                instance.getWaveRevealManager().clear();
            }
        }
        // The registry and renderers are reached statically, so they are cleared even when no
        // instance exists.
        ChunkHoldRegistry.clear();
        WaveRenderer.destroy();
        MasqueradeRenderPipeline.destroy();
        FullscreenQuad.destroy();
    }
}
