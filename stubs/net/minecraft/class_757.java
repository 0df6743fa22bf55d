// Stand-in for Minecraft's GameRenderer: the position-colour program and one world frame.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.impl.MixinWeaver;
import net.irisshaders.iris.api.v0.IrisApi;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public class class_757 {
    /** The camera looks toward -Z, tilted down by this angle. */
    public static final float PITCH_DEGREES = 50f;
    private static class_5944 positionColor;
    private class_276 irisTarget;

    public static class_5944 method_34540() {
        if (positionColor == null) {
            // Built on first use from inline sources, whereas Minecraft loads this program from
            // resources when it reloads them.
            positionColor = new class_5944(
                    "#version 150\nin vec3 a_pos;\nin vec4 a_colour;\nuniform mat4 u_proj;\nout vec4 colour;\n"
                            + "void main() { gl_Position = u_proj * vec4(a_pos, 1.0); colour = a_colour; }\n",
                    "#version 150\nin vec4 colour;\nout vec4 fragColor;\nvoid main() { fragColor = colour; }\n");
        }
        return positionColor;
    }

    /** Sky, a flat ground tile per loaded chunk at y = 64, the world render events, then the post-render hook. */
    public void renderWorld() {
        class_310 mc = class_310.method_1551();
        mc.method_1522().method_1235(true);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        // A fixed sky colour, whereas Minecraft clears to a fog colour worked out from biome and
        // time.
        GL11.glClearColor(0.55f, 0.75f, 1f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        if (mc.field_1724 != null && mc.field_1687 != null) {
            class_243 eye = new class_243(mc.field_1724.method_23317(), mc.field_1724.method_23318() + 1.62,
                    mc.field_1724.method_23321());
            // The field of view is fixed at 70 degrees, whereas Minecraft takes it from the FOV
            // option.
            Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70),
                    (float) class_310.WIDTH / class_310.HEIGHT, 0.05f, 1000f);
            // The view has a fixed pitch and no yaw, whereas Minecraft's camera follows the
            // player's look direction.
            Matrix4f rotation = new Matrix4f().rotateX((float) Math.toRadians(PITCH_DEGREES));
            RenderSystem.setProjectionMatrix(projection);
            drawGround(mc.field_1687, new Matrix4f(rotation).translate((float) -eye.field_1352,
                    (float) -eye.field_1351, (float) -eye.field_1350));

            WorldRenderContext ctx = new Context(projection, rotation, new class_4587(rotation), new class_4184(eye));
            // Only BEFORE_ENTITIES and AFTER_TRANSLUCENT fire here, whereas Fabric also fires its
            // other world render events, such as START, AFTER_ENTITIES, LAST and END.
            WorldRenderEvents.BEFORE_ENTITIES.listeners().forEach(l -> l.beforeEntities(ctx));
            WorldRenderEvents.AFTER_TRANSLUCENT.listeners().forEach(l -> l.afterTranslucent(ctx));
            if (IrisApi.getInstance().isShaderPackInUse()) {
                // Iris's own passes leave their framebuffer bound.
                if (irisTarget == null) irisTarget = new class_276(class_310.WIDTH, class_310.HEIGHT);
                irisTarget.method_1235(false);
            }
        }
        MixinWeaver.inject(class_757.class, "renderWorld", "render");
    }

    private static void drawGround(class_638 world, Matrix4f view) {
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        RenderSystem.setShader(class_757::method_34540);
        class_287 buf = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1576);
        for (Map.Entry<Long, Integer> chunk : world.chunks.entrySet()) {
            float x0 = (int) (chunk.getKey() >> 32) * 16f;
            float z0 = (int) (long) chunk.getKey() * 16f;
            int c = chunk.getValue();
            float r = (c >> 16 & 0xFF) / 255f, g = (c >> 8 & 0xFF) / 255f, b = (c & 0xFF) / 255f;
            buf.method_22918(view, x0, 64, z0).method_22915(r, g, b, 1f);
            buf.method_22918(view, x0, 64, z0 + 16).method_22915(r, g, b, 1f);
            buf.method_22918(view, x0 + 16, 64, z0 + 16).method_22915(r, g, b, 1f);
            buf.method_22918(view, x0 + 16, 64, z0).method_22915(r, g, b, 1f);
        }
        class_9801 built = buf.method_60794();
        if (built != null) class_286.method_43433(built);
    }

    private record Context(Matrix4f projectionMatrix, Matrix4f positionMatrix, class_4587 matrixStack,
            class_4184 camera) implements WorldRenderContext {
    }
}
