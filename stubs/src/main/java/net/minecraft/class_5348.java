// Stand-in for Minecraft 1.21.x StringVisitable (intermediary net.minecraft.class_5348): text with a plain string.
package net.minecraft;

public interface class_5348 {
    String method_10851();
}
