// Stand-in for Minecraft's RenderSystem: each call goes straight to GL; blend factors are cached as the game does.
package com.mojang.blaze3d.systems;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.class_5944;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

public final class RenderSystem {
    private static Supplier<class_5944> shader;
    private static final Matrix4f projection = new Matrix4f();
    /** The blend factors last set here; a call that repeats them skips GL. */
    private static final int[] blend = {GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE, GL11.GL_ZERO};

    private RenderSystem() {}

    public static void viewport(int x, int y, int width, int height) { GL11.glViewport(x, y, width, height); }

    public static void enableDepthTest() { GL11.glEnable(GL11.GL_DEPTH_TEST); }

    public static void disableDepthTest() { GL11.glDisable(GL11.GL_DEPTH_TEST); }

    public static void enableBlend() { GL11.glEnable(GL11.GL_BLEND); }

    public static void disableBlend() { GL11.glDisable(GL11.GL_BLEND); }

    public static void enableCull() { GL11.glEnable(GL11.GL_CULL_FACE); }

    public static void disableCull() { GL11.glDisable(GL11.GL_CULL_FACE); }

    public static void depthMask(boolean write) { GL11.glDepthMask(write); }

    /**
     * Calls glLineWidth, whereas Minecraft's RenderSystem only stores the width for shaders to
     * use.
     */
    public static void lineWidth(float width) { GL11.glLineWidth(width); }

    public static void blendFunc(int src, int dst) { blendFuncSeparate(src, dst, src, dst); }

    public static void defaultBlendFunc() {
        blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
    }

    private static void blendFuncSeparate(int... factors) {
        if (Arrays.equals(factors, blend)) return;
        System.arraycopy(factors, 0, blend, 0, 4);
        GL14.glBlendFuncSeparate(factors[0], factors[1], factors[2], factors[3]);
    }

    public static void setShader(Supplier<class_5944> program) { shader = program; }

    /**
     * Returns the supplier as set; Minecraft's setShader calls the supplier, and its getShader
     * returns the resulting program.
     */
    public static Supplier<class_5944> getShader() { return shader; }

    public static void setProjectionMatrix(Matrix4f matrix) { projection.set(matrix); }

    public static Matrix4f getProjectionMatrix() { return projection; }
}
