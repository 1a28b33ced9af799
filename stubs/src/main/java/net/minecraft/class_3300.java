// Stand-in for Minecraft 1.21.x ResourceManager (intermediary net.minecraft.class_3300).
package net.minecraft;

public interface class_3300 {
}
