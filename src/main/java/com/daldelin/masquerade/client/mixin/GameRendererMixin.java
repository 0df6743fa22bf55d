package com.daldelin.masquerade.client.mixin;

import com.daldelin.masquerade.client.render.MasqueradeRenderPipeline;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public abstract class GameRendererMixin {

    // The world renderer's render call has returned here, so Iris's passes have run; the deferred
    // wave composite is drawn on top of them.
    @Inject(method = "renderWorld",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/render/WorldRenderer;render(Lnet/minecraft/client/render/RenderTickCounter;ZLnet/minecraft/client/render/Camera;Lnet/minecraft/client/render/GameRenderer;Lnet/minecraft/client/render/LightmapTextureManager;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V",
                    shift = At.Shift.AFTER))
    private void afterWorldRender(CallbackInfo ci) {
        // A second call in the same frame leaves the image unchanged, so the composite is drawn at
        // most once per frame, with or without a shader pack.
        MasqueradeRenderPipeline.renderPostIris();
    }
}
