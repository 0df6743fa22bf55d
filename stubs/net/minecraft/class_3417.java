// Stand-in for Minecraft's SoundEvents: the two sounds the wave plays.
package net.minecraft;

public final class class_3417 {
    public static final class_3414 field_14545 = new class_3414();
    public static final class_3414 field_14858 = new class_3414();

    private class_3417() {}
}
