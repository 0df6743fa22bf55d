// Stand-in for Minecraft's CommonPlayerSpawnInfo: the dimension a join or respawn enters.
package net.minecraft;

public record class_8589(class_5321<class_1937> dimension) {
}
