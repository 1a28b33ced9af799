// Stand-in for Minecraft 1.21.x Style (intermediary net.minecraft.class_2583): bold flag and font id.
package net.minecraft;

public final class class_2583 {
    public static final class_2960 DEFAULT_FONT = class_2960.method_60655("minecraft", "default");
    public static final class_2583 field_24360 = new class_2583(false, DEFAULT_FONT);

    private final boolean bold;
    private final class_2960 font;

    private class_2583(boolean bold, class_2960 font) {
        this.bold = bold;
        this.font = font;
    }

    public boolean method_10984() {
        return bold;
    }

    public class_2960 method_27708() {
        return font;
    }

    /**
     * This always allocates, whereas Style.withFont returns this when the font already matches.
     */
    public class_2583 method_27704(class_2960 font) {
        return new class_2583(bold, font);
    }
}
