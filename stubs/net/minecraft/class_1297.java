// Stand-in for Minecraft's Entity: position, chunk position, discard and sounds.
package net.minecraft;

public class class_1297 {
    private final class_638 world;
    private double x, y, z;

    public class_1297(class_638 world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double method_23317() { return x; }

    public double method_23318() { return y; }

    public double method_23321() { return z; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public class_1923 method_31476() {
        return new class_1923((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    public void method_31472() {
        world.entities.remove(this);
    }

    /**
     * Ignores volume and pitch and only logs the sound, whereas Minecraft's Entity plays it at its
     * position.
     */
    public void method_5783(class_3414 sound, float volume, float pitch) {
        world.sounds.add(sound);
    }
}
