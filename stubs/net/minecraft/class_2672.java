// Stand-in for Minecraft's ChunkDataS2CPacket: chunk coordinates and the ground colour the host draws.
package net.minecraft;

public class class_2672 {
    private final int x;
    private final int z;
    private final int colour;

    public class_2672(int x, int z, int colour) {
        this.x = x;
        this.z = z;
        this.colour = colour;
    }

    public int method_11523() { return x; }

    public int method_11524() { return z; }

    public int colour() { return colour; }
}
