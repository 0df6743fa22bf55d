// Stand-in for Minecraft's ClientWorld: loaded chunks (with a ground colour), entities, sounds, marked sections.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.impl.MixinWeaver;

public class class_638 extends class_1937 {
    /** Packed chunk (x << 32 | z) to the ground colour its packet carried, in load order. */
    public final Map<Long, Integer> chunks = new LinkedHashMap<>();
    public final List<class_1297> entities = new ArrayList<>();
    public final List<class_3414> sounds = new ArrayList<>();
    /** Each marked section as {x, sectionY, z}. */
    public final List<int[]> markedSections = new ArrayList<>();
    private final class_631 chunkManager = new class_631(this);

    public class_638(class_5321<class_1937> dimension) {
        super(dimension);
    }

    public static long pack(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    public class_631 method_2935() { return chunkManager; }

    /**
     * These values are fixed for every dimension; Minecraft takes them from the dimension type.
     */
    public int method_31607() { return -64; }

    public int method_31600() { return 320; }

    public void method_18113(int x, int sectionY, int z) {
        markedSections.add(new int[] {x, sectionY, z});
    }

    public Iterable<class_1297> method_18112() { return entities; }

    public void disconnect() {
        MixinWeaver.inject(class_638.class, "disconnect", "HEAD");
    }
}
