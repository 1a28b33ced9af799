// Stand-in for Minecraft 1.21.x RenderTarget (intermediary net.minecraft.class_276). The stand-in game has no
// framebuffers; the type exists only because MinecraftApiCompat names it.
package net.minecraft;

public class class_276 {
}
