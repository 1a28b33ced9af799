// Stand-in for Minecraft 1.21.x KeyInput (intermediary net.minecraft.class_11908): a GLFW key event.
package net.minecraft;

public record class_11908(int key, int scancode, int modifiers) {
}
