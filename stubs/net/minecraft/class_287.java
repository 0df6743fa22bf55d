// Stand-in for Minecraft's BufferBuilder: keeps position (times the matrix) and colour per vertex.
package net.minecraft;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class class_287 {
    private final class_293.class_5596 mode;
    private float[] data = new float[7 * 64];
    private int count = 0;

    public class_287(class_293.class_5596 mode) {
        this.mode = mode;
    }

    public class_287 method_22918(Matrix4f matrix, float x, float y, float z) {
        Vector3f p = matrix.transformPosition(x, y, z, new Vector3f());
        if ((count + 1) * 7 > data.length) data = Arrays.copyOf(data, data.length * 2);
        // Colour defaults to opaque white here, whereas Minecraft's BufferBuilder throws when a
        // vertex's colour is left unset.
        System.arraycopy(new float[] {p.x, p.y, p.z, 1f, 1f, 1f, 1f}, 0, data, count * 7, 7);
        count++;
        return this;
    }

    public class_287 method_22915(float r, float g, float b, float a) {
        System.arraycopy(new float[] {r, g, b, a}, 0, data, count * 7 - 4, 4);
        return this;
    }

    public class_9801 method_60794() {
        return count == 0 ? null : new class_9801(mode, Arrays.copyOf(data, count * 7), count);
    }
}
