package com.daldelin.masquerade.client.render;

import com.daldelin.masquerade.client.DaldelinMasqueradeClient;
import com.daldelin.masquerade.client.network.MasqueradeTransitionState;
import com.daldelin.masquerade.client.zone.ClientZone;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

/**
 * Invoked per-frame from {@link MasqueradeRenderPipeline}. Runs a two-pass fullscreen
 * composite over all active wave zones, reconstructing world positions from a depth texture.
 *
 * <h3>Pass 1</h3>
 * <p>Blend state: {@code GL_ZERO, GL_SRC_COLOR, GL_ZERO, GL_ONE}, {@code u_dissolve_pass=1}:
 * the framebuffer colour is multiplied by the shader output, alpha is kept.</p>
 *
 * <h3>Pass 2</h3>
 * <p>Blend state: {@code GL_SRC_ALPHA, GL_ONE}, {@code u_dissolve_pass=0}: the shader output is
 * added weighted by its alpha.</p>
 *
 * <h3>Per-zone scissor</h3>
 * <p>Outside of masquerade transitions each zone's AABB, padded by 18 blocks, is projected to
 * screen space and {@code glScissor} is set to the bounding rect; zones with an empty rect are
 * skipped.</p>
 *
 * <p>Per-frame timing: nanoseconds captured in {@link #captureMatrices} accumulate into
 * {@link #timeAccum} so shader-driven effects remain frame-rate independent.</p>
 */
public final class WaveRenderer
{
	private static ShaderProgram shader;
	private static boolean shaderFailed = false;

	private static final Matrix4f projMatrix = new Matrix4f();
	private static final Matrix4f viewMatrix = new Matrix4f();
	private static final Matrix4f invProjMatrix = new Matrix4f();
	private static final Matrix4f invViewMatrix = new Matrix4f();
	private static double cameraX, cameraY, cameraZ;
	private static boolean matricesCaptured = false;

	private static float timeAccum = 0.0f;
	private static long lastFrameNanos = 0L;

	private WaveRenderer() {}

	/**
	 * Captures the projection and view matrices, their inverses and the camera position from
	 * the render context, and advances the shader time. The composite itself runs in
	 * {@link #render}.
	 */
	public static void captureMatrices(WorldRenderContext ctx)
	{
		class_310 mc = class_310.method_1551();
		// Without a player no world is being drawn; the matrices stay from an earlier frame, or
		// are missing.
		if (mc.field_1724 == null) return;

		projMatrix.set(ctx.projectionMatrix());
		projMatrix.invert(invProjMatrix);

		// Prefer ctx.positionMatrix(); fall back to the matrix stack if it is null.
		var posMat = ctx.positionMatrix();
		if (posMat != null)
		{
			viewMatrix.set(posMat);
		}
		else
		{
			class_4587 matrices = ctx.matrixStack();
			if (matrices == null) return;
			viewMatrix.set(matrices.method_23760().method_23761());
		}
		// Skip degenerate view matrices; inverting them would feed NaNs into the shader.
		if (Math.abs(viewMatrix.determinant()) < 1e-12f) return;
		viewMatrix.invert(invViewMatrix);

		class_243 cam = ctx.camera().method_19326();
		cameraX = cam.field_1352;
		cameraY = cam.field_1351;
		cameraZ = cam.field_1350;

		matricesCaptured = true;

		long nowNanos = System.nanoTime();
		if (lastFrameNanos > 0L)
		{
			float dt = (nowNanos - lastFrameNanos) / 1e9f;
			// dt is capped at 0.1 s so a stall, such as a pause or breakpoint, can't make the
			// animation jump ahead; the first frame adds nothing.
			timeAccum += Math.min(dt, 0.1f);
		}
		lastFrameNanos = nowNanos;
		// Wrapping keeps float precision in u_time; at 1e5 one float step is about 0.008 s, and
		// the wrap gives a single visible jump.
		if (timeAccum > 100000.0f) timeAccum = 0.0f;
	}

	/**
	 * Renders the wave composite for all active zones.
	 *
	 * <ul>
	 * <li>Vanilla path: called with {@code 0}, the main framebuffer's depth texture is used.</li>
	 * <li>Iris path: called with the {@link SceneDepth} snapshot texture.</li>
	 * </ul>
	 */
	public static void render(int depthTexOverride)
	{
		if (!matricesCaptured) return;
		// Once set, loading is never tried again until destroy() resets it, so a broken shader
		// doesn't spam the log every frame.
		if (shaderFailed) return;

		List<ClientZone> activeZones = DaldelinMasqueradeClient
			.getInstance().getZoneManager().getActiveWaveZones();
		if (activeZones.isEmpty()) return;

		if (shader == null)
		{
			shader = ShaderProgram.load(
				"assets/votivemasquerade/shaders/fullscreen.vsh",
				"assets/votivemasquerade/shaders/wave.fsh",
				"in_vertex");
			if (shader == null)
			{
				DaldelinMasqueradeClient.LOGGER.error("[WaveRenderer] Failed to load wave shader!");
				shaderFailed = true;
				return;
			}
		}

		class_310 mc = class_310.method_1551();
		if (mc.method_1522() == null) return;

		// The GL state below is read back and restored in finally, so the game's own rendering is
		// unaffected even when the method returns early.
		int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		boolean prevDepthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
		boolean prevBlend = GL11.glIsEnabled(GL11.GL_BLEND);
		boolean prevCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
		int prevSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
		int prevDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
		int prevSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
		int prevDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);

		// Save the scissor state so it can be restored afterwards.
		boolean prevScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
		int[] prevScissorBox = new int[4];
		GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, prevScissorBox);

		// The per-zone scissor is not used while a masquerade transition is running.
		boolean useScissor = !MasqueradeTransitionState.isTransitioning();

		// Viewport dimensions needed for NDC → pixel projection (zone scissor setup).
		int[] vp = new int[4];
		GL11.glGetIntegerv(GL11.GL_VIEWPORT, vp);

		try
		{
			GL11.glDisable(GL11.GL_DEPTH_TEST);
			GL11.glEnable(GL11.GL_BLEND);
			GL11.glDisable(GL11.GL_CULL_FACE);
			if (useScissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
			// glScissor bounds set per-zone inside the loop (see below).

			// Prefer the supplied texture; fall back to the main framebuffer's depth texture.
			int depthTex = (depthTexOverride != 0) ? depthTexOverride : mc.method_1522().method_30278();
			// The return still goes through finally, so the state changes made above are undone.
			if (depthTex == 0) return;

			GL13.glActiveTexture(GL13.GL_TEXTURE0);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTex);

			shader.use();
			shader.setInt("u_depth_tex", 0);
			shader.setMatrix4("u_inv_proj", invProjMatrix);
			shader.setMatrix4("u_inv_view", invViewMatrix);
			shader.setVec3("u_camera_pos", (float) cameraX, (float) cameraY, (float) cameraZ);

			// Derive near/far from the projection matrix:
			//   m22 = (near + far) / (near - far)
			//   m32 = 2 * near * far / (near - far)
			// so
			//   far  = m32 / (m22 + 1)
			//   near = m32 / (m22 - 1)
			float m22 = projMatrix.m22();
			float m32 = projMatrix.m32();
			// Worked example: near 0.05, far 1000 gives m22 ≈ -1.0001 and m32 ≈ -0.1; then
			// m32/(m22-1) ≈ 0.05 and m32/(m22+1) ≈ 1000.
			float near = m32 / (m22 - 1.0f);
			float far  = m32 / (m22 + 1.0f);
			shader.setFloat("u_near", near);
			shader.setFloat("u_far", far);
			shader.setFloat("u_time", timeAccum);
			shader.setInt("u_transitioning",
				MasqueradeTransitionState.isTransitioning() ? 1 : 0);

			// Pass 1 blend: dst.rgb *= src.rgb, dst.a kept.
			GL14.glBlendFuncSeparate(
				GL11.GL_ZERO, GL11.GL_SRC_COLOR,
				GL11.GL_ZERO, GL11.GL_ONE);

			// ── Pass 1: dissolve ──────────────────────────────────────
			shader.setInt("u_dissolve_pass", 1);
			for (ClientZone zone : activeZones)
			{
				// Scissor is applied per zone and per pass, because pass 1 left the last zone's
				// rect in place.
				if (useScissor && !applyZoneScissor(zone, vp[0], vp[1], vp[2], vp[3])) continue;
				setZoneUniforms(zone);
				FullscreenQuad.draw();
			}

			// ── Pass 2: additive ──────────────────────────────────────
			// Swap blend factors and re-apply the per-zone scissor.
			GL14.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
			shader.setInt("u_dissolve_pass", 0);
			for (ClientZone zone : activeZones)
			{
				if (useScissor && !applyZoneScissor(zone, vp[0], vp[1], vp[2], vp[3])) continue;
				setZoneUniforms(zone);
				FullscreenQuad.draw();
			}
		}
		finally
		{
			GL20.glUseProgram(prevProgram);

			if (prevDepthTest) GL11.glEnable(GL11.GL_DEPTH_TEST);
			else GL11.glDisable(GL11.GL_DEPTH_TEST);

			if (prevBlend) GL11.glEnable(GL11.GL_BLEND);
			else GL11.glDisable(GL11.GL_BLEND);

			if (prevCull) GL11.glEnable(GL11.GL_CULL_FACE);
			else GL11.glDisable(GL11.GL_CULL_FACE);

			GL14.glBlendFuncSeparate(prevSrcRgb, prevDstRgb, prevSrcAlpha, prevDstAlpha);

			// The box is restored even when scissor was disabled, so later enable calls see the
			// original rect.
			GL11.glScissor(prevScissorBox[0], prevScissorBox[1], prevScissorBox[2], prevScissorBox[3]);
			if (prevScissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
			else GL11.glDisable(GL11.GL_SCISSOR_TEST);

			GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
		}
	}

	/**
	 * Restricts the upcoming FullscreenQuad draws to the screen-space rect that the zone's
	 * AABB, padded by 18 blocks, projects to within the given viewport.
	 *
	 * <p>Returns {@code true} when a scissor was set (the caller should draw); if a corner lies
	 * behind the camera the full viewport is used. Returns {@code false} when the resulting
	 * rect has zero area on screen, so the caller skips the zone's draw.
	 */
	private static boolean applyZoneScissor(
		ClientZone zone,
		int vpX, int vpY, int vpW, int vpH)
	{
		float pad = 18.0f;
		float minX = zone.getMinX() - pad;
		float minY = zone.getMinY() - pad;
		float minZ = zone.getMinZ() - pad;
		float maxX = zone.getMaxX() + pad;
		float maxY = zone.getMaxY() + pad;
		float maxZ = zone.getMaxZ() + pad;

		// Project 8 world corners → NDC → pixel. If any corner ends up behind the camera
		// (w ≤ 0) the projected rect is unreliable; fall back to a full-viewport scissor.
		float sMinX = Float.MAX_VALUE, sMinY = Float.MAX_VALUE;
		float sMaxX = -Float.MAX_VALUE, sMaxY = -Float.MAX_VALUE;
		Vector4f v = new Vector4f();

		for (int i = 0; i < 8; i++)
		{
			float wx = ((i & 1) == 0) ? minX : maxX;
			float wy = ((i & 2) == 0) ? minY : maxY;
			float wz = ((i & 4) == 0) ? minZ : maxZ;

			// Corners are made camera-relative, matching the positionMatrix, which contains
			// rotation only and no camera translation.
			v.set((float) (wx - cameraX), (float) (wy - cameraY), (float) (wz - cameraZ), 1.0f);
			viewMatrix.transform(v);
			projMatrix.transform(v);

			// Small epsilon rather than 0 so corners right on the near plane don't blow up the
			// division below.
			if (v.w <= 1.0e-4f)
			{
				GL11.glScissor(vpX, vpY, vpW, vpH);
				// One corner behind the camera makes the projected rect wrong, so the whole
				// viewport is used and the zone still draws.
				return true;
			}

			float screenX = vpX + ((v.x / v.w) * 0.5f + 0.5f) * vpW;
			float screenY = vpY + ((v.y / v.w) * 0.5f + 0.5f) * vpH;
			sMinX = Math.min(sMinX, screenX);
			sMaxX = Math.max(sMaxX, screenX);
			sMinY = Math.min(sMinY, screenY);
			sMaxY = Math.max(sMaxY, screenY);
		}

		// Clamped to the viewport; floor/ceil grow the rect outward so edge pixels aren't lost.
		int x0 = (int) Math.floor(Math.max(sMinX, vpX));
		int y0 = (int) Math.floor(Math.max(sMinY, vpY));
		int x1 = (int) Math.ceil(Math.min(sMaxX, vpX + vpW));
		int y1 = (int) Math.ceil(Math.min(sMaxY, vpY + vpH));

		// A box fully off screen clamps to an empty or inverted rect, and the zone is skipped.
		if (x1 <= x0 || y1 <= y0) return false;

		GL11.glScissor(x0, y0, x1 - x0, y1 - y0);
		return true;
	}

	/** Uploads the per-zone uniforms (wave state, bounds and style). */
	private static void setZoneUniforms(ClientZone zone)
	{
		shader.setVec3("u_wave_origin",
			(float) zone.getWaveOriginX(),
			(float) zone.getWaveOriginY(),
			(float) zone.getWaveOriginZ());
		shader.setFloat("u_wave_radius", zone.getWaveRadius());
		shader.setFloat("u_wave_max_radius", zone.getWaveMaxRadius());

		shader.setVec3("u_zone_min", zone.getMinX(), zone.getMinY(), zone.getMinZ());
		shader.setVec3("u_zone_max", zone.getMaxX(), zone.getMaxY(), zone.getMaxZ());
		shader.setInt("u_expanding", zone.isWaveExpanding() ? 1 : 0);
		shader.setInt("u_reveal_mode", zone.isRevealMode() ? 1 : 0);
		shader.setFloat("u_entity_glow", zone.getEntityGlow());
		shader.setFloat("u_fog_radius", zone.getFogRadius());

		shader.setInt("u_zone_style", zone.getStyle());
	}

	/** Frees shader resources. */
	public static void destroy()
	{
		if (shader != null)
		{
			shader.destroy();
			shader = null;
		}
		// Lets a later render try to load the shader again, for example after a resource reload.
		shaderFailed = false;
	}
}
