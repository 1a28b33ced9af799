// Stand-in for Minecraft 1.21.x GameOptions (intermediary net.minecraft.class_315): language and the key list.
package net.minecraft;

public class class_315 {
    public String field_1883 = "en_us";
    public class_304[] field_1839 = new class_304[0];
}
