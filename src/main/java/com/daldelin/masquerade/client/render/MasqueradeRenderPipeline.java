package com.daldelin.masquerade.client.render;

import com.daldelin.masquerade.client.DaldelinMasqueradeClient;
import com.daldelin.masquerade.client.compat.IrisCompat;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_310;

/**
 * Render entry point for the wave composite. Without Iris shaders the wave is rendered
 * immediately; with Iris shaders active the scene depth is snapshotted and the wave is
 * deferred to {@link #renderPostIris()}, which is called from {@code GameRendererMixin}.
 */
public final class MasqueradeRenderPipeline
{
	private MasqueradeRenderPipeline() {}

	/**
	 * Set only on the Iris path and cleared by renderPostIris, so the post-Iris pass draws at most
	 * once per deferred frame.
	 */
	private static boolean deferredToPostIris = false;

	private static boolean loggedFirstFrame = false;

	private static final SceneDepth sceneDepth = new SceneDepth();

	/**
	 * Per-frame hook. Either renders the wave immediately (vanilla path) or snapshots scene
	 * depth, sets {@link #deferredToPostIris} and leaves rendering for {@link #renderPostIris()}.
	 */
	public static void render(WorldRenderContext ctx)
	{
		// Any failure while probing Iris counts as "not active", so the wave falls back to
		// immediate rendering.
		boolean irisActive = false;
		try { irisActive = IrisCompat.areShadersActive(); }
		catch (Throwable ignored) {}

		if (irisActive)
		{
			deferredToPostIris = true;
			// The return value is ignored; on a failed capture the deferred pass still runs with
			// the previous snapshot, or with 0, which makes WaveRenderer fall back to the main
			// depth texture.
			sceneDepth.capture();
			if (!loggedFirstFrame)
			{
				DaldelinMasqueradeClient.LOGGER.info("[Masquerade] Iris active — depth snapshotted, wave deferred to post-Iris phase (GameRendererMixin).");
				loggedFirstFrame = true;
			}
			return;
		}

		deferredToPostIris = false;
		// Passing 0 makes WaveRenderer read the main framebuffer's depth texture.
		WaveRenderer.render(0);
	}

	/**
	 * Called from the post-Iris injection point in {@code GameRendererMixin}. Does nothing
	 * unless {@link #render} deferred the wave this frame; otherwise binds the main framebuffer
	 * for writing and calls {@link WaveRenderer#render(int)} with the snapshotted depth texture.
	 */
	public static void renderPostIris()
	{
		// Clearing the flag before drawing keeps repeated calls in one frame from drawing the wave
		// twice.
		if (!deferredToPostIris) return;
		deferredToPostIris = false;

		class_310 mc = class_310.method_1551();
		// Iris's passes may leave another framebuffer bound; false keeps the current viewport
		// unchanged.
		mc.method_1522().method_1235(false);

		WaveRenderer.render(sceneDepth.texId());
	}

	/** Frees the GL resources of the Iris path. */
	public static void destroy()
	{
		sceneDepth.destroy();
	}
}
