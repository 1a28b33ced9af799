// Stand-in for Minecraft 1.21.x MouseInput (intermediary net.minecraft.class_11910): a GLFW mouse button.
package net.minecraft;

public record class_11910(int button, int modifiers) {
}
