// Stand-in for Minecraft's GameJoinS2CPacket: the dimension list and the spawn info.
package net.minecraft;

import java.util.Set;

public record class_2678(Set<class_5321<class_1937>> comp_92, class_8589 spawnInfo) {
}
