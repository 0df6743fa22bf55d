package com.daldelin.masquerade.client.render;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.system.APIUtil;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compiles and links a GLSL vertex + fragment shader pair.
 * Uses raw LWJGL GL20 calls.
 */
public class ShaderProgram
{
	private static final Logger LOGGER = LoggerFactory.getLogger("DaldelinMasquerade");

	private final int programId;
	private final Map<String, Integer> uniformCache = new HashMap<>();

	private ShaderProgram(int programId)
	{
		this.programId = programId;
	}

	/**
	 * Loads, compiles, and links a shader pair from classpath resources.
	 *
	 * @param vertPath  classpath string, e.g. {@code "assets/votivemasquerade/shaders/fullscreen.vsh"}
	 * @param fragPath  classpath string, e.g. {@code "assets/votivemasquerade/shaders/depth_copy.fsh"}
	 * @param attribNames vertex attribute names (index 0, 1, …) to bind before linking
	 * @return a ready-to-use {@link ShaderProgram}, or {@code null} on read/compile/link failure
	 */
	public static ShaderProgram load(String vertPath, String fragPath, String... attribNames)
	{
		String vertSrc = loadSource(vertPath);
		String fragSrc = loadSource(fragPath);
		if (vertSrc == null || fragSrc == null)
		{
			LOGGER.error("[ShaderProgram] Failed to read sources: vert={} frag={}", vertPath, fragPath);
			return null;
		}

		int vert = compileShader(GL20C.GL_VERTEX_SHADER, "vertex", vertPath, vertSrc);
		int frag = compileShader(GL20C.GL_FRAGMENT_SHADER, "fragment", fragPath, fragSrc);
		if (vert == 0 || frag == 0)
		{
			if (vert != 0) GL20.glDeleteShader(vert);
			if (frag != 0) GL20.glDeleteShader(frag);
			return null;
		}

		int program = GL20.glCreateProgram();
		GL20.glAttachShader(program, vert);
		GL20.glAttachShader(program, frag);
		// Attribute i is bound to location i before linking, so "in_vertex" passed first gets
		// location 0.
		for (int i = 0; i < attribNames.length; i++)
		{
			GL20.glBindAttribLocation(program, i, attribNames[i]);
		}
		GL20.glLinkProgram(program);

		// Shaders can be deleted after linking
		GL20.glDeleteShader(vert);
		GL20.glDeleteShader(frag);

		// On link failure the program is deleted and null is returned, so callers never get a
		// half-built program.
		if (GL20.glGetProgrami(program, GL20C.GL_LINK_STATUS) == 0)
		{
			LOGGER.error("[ShaderProgram] Link error (vert={} frag={}): {}", vertPath, fragPath,
				GL20.glGetProgramInfoLog(program));
			GL20.glDeleteProgram(program);
			return null;
		}

		LOGGER.info("[ShaderProgram] Compiled: vert={} frag={}", vertPath, fragPath);
		return new ShaderProgram(program);
	}

	/** Binds this program for rendering. */
	public void use()
	{
		GL20.glUseProgram(programId);
	}

	/** Returns the raw GL program ID. */
	public int id()
	{
		return programId;
	}

	/**
	 * Returns the cached uniform location, resolving it on first access.
	 * Logs a warning for unknown names.
	 */
	public int uniform(String name)
	{
		// Missing uniforms are cached as -1 too, so the warning is logged once per name and
		// setters then skip quietly.
		return uniformCache.computeIfAbsent(name, n ->
		{
			int loc = GL20.glGetUniformLocation(programId, n);
			if (loc == -1)
			{
				LOGGER.warn("[ShaderProgram] Uniform '{}' not found in program {}", n, programId);
			}
			return loc;
		});
	}

	/** Uploads a mat4 uniform (column-major, as JOML builds it). */
	public void setMatrix4(String name, Matrix4f mat)
	{
		int loc = uniform(name);
		if (loc == -1) return;
		try (MemoryStack stack = MemoryStack.stackPush())
		{
			// 16 floats hold a mat4; JOML writes it column-major, which is why transpose is false.
			FloatBuffer buf = stack.mallocFloat(16);
			mat.get(buf);
			// Keeps the buffer starting at position 0 before it is handed to GL.
			buf.rewind();
			GL20.glUniformMatrix4fv(loc, false, buf);
		}
	}

	/** Uploads a vec3 uniform. */
	public void setVec3(String name, float x, float y, float z)
	{
		int loc = uniform(name);
		if (loc != -1) GL20.glUniform3f(loc, x, y, z);
	}

	/** Uploads a vec2 uniform. */
	public void setVec2(String name, float x, float y)
	{
		int loc = uniform(name);
		if (loc != -1) GL20.glUniform2f(loc, x, y);
	}

	/** Uploads a float uniform. */
	public void setFloat(String name, float v)
	{
		int loc = uniform(name);
		if (loc != -1) GL20.glUniform1f(loc, v);
	}

	/** Uploads an int uniform (also used for boolean / sampler slot). */
	public void setInt(String name, int v)
	{
		int loc = uniform(name);
		if (loc != -1) GL20.glUniform1i(loc, v);
	}

	/** Releases the GL program handle. */
	public void destroy()
	{
		// After destroy the id is not reset, so a later use() would bind a deleted program;
		// callers set their reference to null.
		if (programId != 0)
		{
			GL20.glDeleteProgram(programId);
			uniformCache.clear();
		}
	}

	// ── Private helpers ──────────────────────────────────────────────────────

	private static String loadSource(String path)
	{
		try (InputStream is = ShaderProgram.class.getClassLoader().getResourceAsStream(path))
		{
			if (is == null)
			{
				LOGGER.error("[ShaderProgram] Resource not found: {}", path);
				return null;
			}
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			LOGGER.error("[ShaderProgram] IO error reading: {}", path, e);
			return null;
		}
	}

	private static int compileShader(int type, String typeName, String path, String source)
	{
		int shader = GL20.glCreateShader(type);
		safeShaderSource(shader, source);
		GL20.glCompileShader(shader);
		if (GL20.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == 0)
		{
			LOGGER.error("[ShaderProgram] {} shader compile error ({}): {}", typeName, path,
				GL20.glGetShaderInfoLog(shader));
			GL20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	/** Uploads shader source from a natively allocated UTF-8 buffer and frees that buffer afterwards. */
	private static void safeShaderSource(int glId, CharSequence source)
	{
		try (MemoryStack stack = MemoryStack.stackPush())
		{
			// Null-terminated, so GL finds the end of the string when the length pointer is 0.
			ByteBuffer sourceBuffer = MemoryUtil.memUTF8(source, true);
			PointerBuffer pointers = stack.mallocPointer(1);
			pointers.put(sourceBuffer);
			GL20C.nglShaderSource(glId, 1, pointers.address0(), 0L);
			// The buffer from memUTF8 is heap-allocated, not taken from the stack, so it has to be
			// freed here.
			APIUtil.apiArrayFree(pointers.address0(), 1);
		}
	}
}
