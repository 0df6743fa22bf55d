// Stand-in for Minecraft's ClientChunkManager: answers whether a chunk is loaded.
package net.minecraft;

public class class_631 {
    private final class_638 world;

    public class_631(class_638 world) {
        this.world = world;
    }

    public boolean method_12123(int x, int z) {
        return world.chunks.containsKey(class_638.pack(x, z));
    }
}
