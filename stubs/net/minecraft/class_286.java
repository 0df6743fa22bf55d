// Stand-in for Minecraft's BufferRenderer: draws built quads and lines with the current program and projection.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class class_286 {
    /** The program this renderer last bound; it skips glUseProgram while that is unchanged. */
    private static int boundProgram = 0;
    private static int vao = 0;
    private static int vbo = 0;

    private class_286() {}

    public static void method_43433(class_9801 buffer) {
        int program = RenderSystem.getShader().get().id();
        if (program != boundProgram) {
            GL20.glUseProgram(program);
            boundProgram = program;
        }
        // Only the projection is sent, whereas Minecraft's renderer also applies RenderSystem's
        // model-view matrix and shader colour.
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "u_proj"), false,
                RenderSystem.getProjectionMatrix().get(new float[16]));

        float[] v = buffer.vertices();
        int mode = GL11.GL_LINES;
        if (buffer.mode() == class_293.class_5596.field_27382) {
            // Each quad becomes two triangles.
            float[] tris = new float[buffer.count() / 4 * 6 * 7];
            int o = 0;
            for (int q = 0; q < buffer.count() / 4; q++) {
                for (int corner : new int[] {0, 1, 2, 0, 2, 3}) {
                    System.arraycopy(v, (q * 4 + corner) * 7, tris, o, 7);
                    o += 7;
                }
            }
            v = tris;
            mode = GL11.GL_TRIANGLES;
        }
        if (vao == 0) {
            vao = GL30.glGenVertexArrays();
            vbo = GL15.glGenBuffers();
        }
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, v, GL15.GL_STREAM_DRAW);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 28, 0L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 4, GL11.GL_FLOAT, false, 28, 12L);
        GL11.glDrawArrays(mode, 0, v.length / 7);
        GL30.glBindVertexArray(0);
    }

    public static void method_43436() {
        boundProgram = 0;
    }
}
