// Stand-in for Fabric API's WorldRenderContext.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Matrix4f;

/**
 * Fabric API's context has more members, such as world() and worldRenderer(), that this stub
 * lacks.
 */
public interface WorldRenderContext {
    Matrix4f projectionMatrix();

    Matrix4f positionMatrix();

    class_4587 matrixStack();

    class_4184 camera();
}
