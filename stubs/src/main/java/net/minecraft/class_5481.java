// Stand-in for Minecraft 1.21.x OrderedText (intermediary net.minecraft.class_5481): styled text ready to draw.
package net.minecraft;

public interface class_5481 {
    String text();

    class_2583 style();
}
