// Stand-in for Minecraft's ShaderProgram: a linked GL program with a_pos at location 0 and a_colour at 1.
package net.minecraft;

import org.lwjgl.opengl.GL20;

public class class_5944 {
    private final int program;

    public class_5944(String vertexSource, String fragmentSource) {
        program = GL20.glCreateProgram();
        GL20.glAttachShader(program, compile(GL20.GL_VERTEX_SHADER, vertexSource));
        GL20.glAttachShader(program, compile(GL20.GL_FRAGMENT_SHADER, fragmentSource));
        // These names are fixed here, whereas Minecraft's ShaderProgram binds attribute locations
        // from the vertex format's element names.
        GL20.glBindAttribLocation(program, 0, "a_pos");
        GL20.glBindAttribLocation(program, 1, "a_colour");
        GL20.glLinkProgram(program);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
        }
    }

    private static int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            throw new IllegalStateException(GL20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public int id() { return program; }
}
