// Stand-in for Minecraft's Registry type, used only as a registry key's type argument.
package net.minecraft;

public interface class_2378<T> {
}
