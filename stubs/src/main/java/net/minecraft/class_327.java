// Stand-in for Minecraft 1.21.x TextRenderer (intermediary net.minecraft.class_327): instead of rasterising glyphs it
// records what it is asked to draw (text, effective shadow, bold) and which provider leads the text's font set.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public final int field_2000 = 9;
    private final class_378 fontManager;
    private final List<class_11428> drawn = new ArrayList<>();

    public class_327(class_378 fontManager) {
        this.fontManager = fontManager;
    }

    public class_11428 method_71796(String text, float x, float y, int color, boolean shadow, int backgroundColor) {
        return record(text, class_2583.field_24360, shadow);
    }

    public class_11428 method_71795(class_5481 text, float x, float y, int color, boolean shadow, int backgroundColor) {
        return record(text.text(), text.style(), shadow);
    }

    private class_11428 record(String text, class_2583 style, boolean shadow) {
        class_377 fontSet = fontManager.getFontSet(style.method_27708());
        class_390 provider = fontSet == null || fontSet.providers.isEmpty() ? null : fontSet.providers.getFirst().provider();
        class_11428 result = new class_11428(text, shadow, style.method_10984(), provider);
        synchronized (drawn) {
            drawn.add(result);
        }
        return result;
    }

    public int method_1727(String text) {
        // Every character counts as 6 pixels here; the game sums each glyph's advance from the
        // font.
        return text.length() * 6;
    }

    public int method_27525(class_5348 text) {
        return method_1727(text.method_10851());
    }

    public List<class_11428> drawn() {
        synchronized (drawn) {
            return List.copyOf(drawn);
        }
    }

    public record class_11428(String text, boolean shadow, boolean bold, class_390 provider) {
    }
}
