package com.daldelin.masquerade.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;

import net.minecraft.class_286;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Snapshot of the current scene depth buffer, copied into an R32F texture for the deferred
 * wave pass that runs after Iris's passes.
 */
public final class SceneDepth
{
	private int tex = 0;
	private int fbo = 0;
	private int w = 0;
	private int h = 0;

	private ShaderProgram shader;

	/**
	 * Returns the snapshot depth texture, or 0 if not currently initialised. The texture is
	 * kept across frames until {@link #destroy()} or resize.
	 */
	public int texId() { return tex; }
	public int width() { return w; }
	public int height() { return h; }

	private final int[] viewportBuf = new int[4];

	/**
	 * Copies the current scene depth buffer into the internal R32F texture. Returns
	 * {@code false} if the viewport is empty, no source depth texture could be found or the
	 * copy shader could not be loaded.
	 */
	public boolean capture()
	{
		// Saved so the caller's framebuffer can be rebound once the copy is done.
		int srcFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);

		GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewportBuf);
		int vw = viewportBuf[2], vh = viewportBuf[3];
		// A zero-sized viewport would make a zero-sized texture, so the capture is skipped.
		if (vw <= 0 || vh <= 0) return false;

		// Use the depth texture attached to the bound draw framebuffer; fall back to the
		// main framebuffer's depth texture.
		int depthTex = findDepthTexture(srcFbo);
		// Fallback used when the bound framebuffer is the default one (id 0) or its depth
		// attachment is a renderbuffer.
		if (depthTex == 0) depthTex = class_310.method_1551().method_1522().method_30278();
		if (depthTex == 0) return false;

		if (shader == null)
		{
			shader = ShaderProgram.load(
				"assets/votivemasquerade/shaders/fullscreen.vsh",
				"assets/votivemasquerade/shaders/depth_copy.fsh",
				"in_vertex");
			if (shader == null) return false;
		}

		// Reallocates the texture and FBO only when the viewport size changes, for example after a
		// window resize.
		ensureResources(vw, vh);

		// Draw the depth copy into the snapshot FBO.
		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
		RenderSystem.viewport(0, 0, vw, vh);
		RenderSystem.disableDepthTest();
		RenderSystem.disableBlend();

		shader.use();

		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTex);
		// Depth textures set up for shadow comparison would return 0 or 1 from a sampler; turning
		// compare mode off returns raw depth. This change stays on the source texture afterwards.
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
		shader.setInt("u_depth", 0);

		FullscreenQuad.draw();

		GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
		GL20.glUseProgram(0);

		// Restore the previous framebuffer and viewport.
		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, srcFbo);
		RenderSystem.viewport(viewportBuf[0], viewportBuf[1], viewportBuf[2], viewportBuf[3]);
		// Clears the game's cached shader so its next draw binds its own program again, because
		// glUseProgram(0) was called behind its back.
		class_286.method_43436();

		w = vw;
		h = vh;
		return true;
	}

	/**
	 * Returns the GL texture id of the depth (or depth-stencil) attachment of {@code fbo} if
	 * that attachment is a texture, otherwise 0.
	 */
	private static int findDepthTexture(int fbo)
	{
		if (fbo == 0) return 0;
		// The attachment query needs the framebuffer bound; the read binding is used and restored,
		// so the draw binding is left alone.
		int prevReadFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fbo);

		int found = 0;
		// DEPTH_ATTACHMENT is the conventional slot; DEPTH_STENCIL is a common alternative.
		for (int att : new int[] { GL30.GL_DEPTH_ATTACHMENT, GL30.GL_DEPTH_STENCIL_ATTACHMENT })
		{
			try
			{
				int type = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_READ_FRAMEBUFFER, att,
					GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
				if (type == GL11.GL_TEXTURE)
				{
					found = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_READ_FRAMEBUFFER, att,
						GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
					// Stops at the first attachment that gives a real texture; DEPTH_ATTACHMENT is
					// checked first.
					if (found != 0) break;
				}
			}
			catch (Throwable ignored) {}
		}

		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevReadFbo);
		return found;
	}

	private void ensureResources(int width, int height)
	{
		// w and h are written both here and in capture, so this check compares against the last
		// allocated size.
		if (tex != 0 && w == width && h == height) return;

		if (tex != 0)
		{
			GL11.glDeleteTextures(tex);
			GL30.glDeleteFramebuffers(fbo);
		}

		tex = GL11.glGenTextures();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
		// R32F keeps depth values at full float precision in a colour target the copy shader can
		// render into.
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F, width, height, 0, GL11.GL_RED, GL11.GL_FLOAT, (FloatBuffer) null);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

		fbo = GL30.glGenFramebuffers();
		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
		GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, tex, 0);
		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);

		w = width;
		h = height;
	}

	/** Frees GL resources. */
	public void destroy()
	{
		if (tex != 0) { GL11.glDeleteTextures(tex); tex = 0; }
		if (fbo != 0) { GL30.glDeleteFramebuffers(fbo); fbo = 0; }
		if (shader != null) { shader.destroy(); shader = null; }
		w = h = 0;
	}
}
