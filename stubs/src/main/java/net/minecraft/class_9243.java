// Stand-in for Minecraft 1.21.x FontFilterType (intermediary net.minecraft.class_9243) and its filter map.
package net.minecraft;

public enum class_9243 {
    field_49115,
    field_49116;

    public static final class class_9244 {
        public static final class_9244 field_49118 = new class_9244();
    }
}
