// Stand-in for Minecraft 1.21.x Click (intermediary net.minecraft.class_11909): a mouse button at a position.
package net.minecraft;

public record class_11909(double x, double y, class_11910 buttonInfo) {
}
