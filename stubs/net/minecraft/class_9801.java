// Stand-in for Minecraft's BuiltBuffer: the finished vertices (x, y, z, r, g, b, a each) and their draw mode.
package net.minecraft;

public record class_9801(class_293.class_5596 mode, float[] vertices, int count) {
}
