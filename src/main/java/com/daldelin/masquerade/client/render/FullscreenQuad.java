package com.daldelin.masquerade.client.render;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Full-screen quad in clip space (-1..1), drawn as a 4-vertex triangle strip with its position at
 * attribute location 0. The VAO and VBO are built lazily and rebuilt after {@link #destroy()}.
 */
public final class FullscreenQuad
{
	private static int vao = 0;
	private static int vbo = 0;

	private FullscreenQuad() {}

	/** Draws the quad, building the GL objects on first use. */
	public static void draw()
	{
		// The previous VAO is restored so the game's own vertex state is left as it was.
		int prevVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
		// The vao id doubles as the built flag. destroy() puts both ids back to 0, so this branch
		// runs again after it.
		if (vao == 0)
		{
			vao = GL30.glGenVertexArrays();
			vbo = GL15.glGenBuffers();
			GL30.glBindVertexArray(vao);
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
			// Four corners in strip order: bottom-left, bottom-right, top-left, top-right. They
			// make two triangles covering all of clip space.
			GL15.glBufferData(GL15.GL_ARRAY_BUFFER, new float[] { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f }, GL15.GL_STATIC_DRAW);
			GL20.glEnableVertexAttribArray(0);
			GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 0, 0L);
			// The attribute pointer has already recorded the buffer in the VAO, so unbinding the
			// array buffer does not detach it.
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
		}

		GL30.glBindVertexArray(vao);
		GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
		GL30.glBindVertexArray(prevVao);
	}

	/** Frees the GL objects; the next {@link #draw()} builds them again. */
	public static void destroy()
	{
		if (vao != 0) { GL30.glDeleteVertexArrays(vao); vao = 0; }
		if (vbo != 0) { GL15.glDeleteBuffers(vbo); vbo = 0; }
	}
}
