/*
 * Cancels any switch to a class_434 screen while MasqueradeTransitionState reports that the
 * loading screen should be blocked, so a dimension change during a transition shows no such
 * screen.
 */
package com.daldelin.masquerade.client.mixin;

import com.daldelin.masquerade.client.network.MasqueradeTransitionState;

import net.minecraft.class_310;
import net.minecraft.class_434;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class MinecraftClientMixin {

    // The terrain-download screen stays away during a masquerade transition and its grace period.
    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void blockLoadingScreen(class_437 screen, CallbackInfo ci) {
        // Other screens always pass, and class_434 passes too outside the blocking window;
        // TransitionTest checks both cases.
        if (screen instanceof class_434 && MasqueradeTransitionState.shouldBlockLoadingScreen()) {
            ci.cancel();
        }
    }
}
