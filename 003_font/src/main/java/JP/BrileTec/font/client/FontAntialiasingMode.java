/*
 * Enumerates the screen antialiasing modes by lowercase id. Stored ids are mapped back through
 * fromId and effective, which fall back to FXAA when an id is null or unknown, or when DLAA is
 * chosen but DlaaSupport reports it unavailable; nextId uses these to cycle through
 * selectableModes.
 */
package JP.BrileTec.font.client;

import java.util.ArrayList;
import java.util.List;

public enum FontAntialiasingMode {
    SSAA("ssaa"),
    MSAA("msaa"),
    FXAA("fxaa"),
    SMAA("smaa"),
    TAA("taa"),
    DLAA("dlaa");

    public static final FontAntialiasingMode DEFAULT = FXAA;

    public final String id;

    FontAntialiasingMode(String id) {
        this.id = id;
    }

    public String translationKey() {
        return "font.antialiasing." + this.id;
    }

    /**
     * Matching ignores case, so "FXAA" and "fxaa" both give FXAA.
     */
    public static FontAntialiasingMode fromId(String id) {
        if (id != null) {
            for (FontAntialiasingMode mode : values()) {
                if (mode.id.equalsIgnoreCase(id)) {
                    return mode;
                }
            }
        }
        return DEFAULT;
    }

    public static FontAntialiasingMode effective(FontAntialiasingMode mode) {
        FontAntialiasingMode selected = mode == null ? DEFAULT : mode;
        if (selected == DLAA && !DlaaSupport.isAvailable()) {
            return DEFAULT;
        }
        return selected;
    }

    public static List<FontAntialiasingMode> selectableModes() {
        List<FontAntialiasingMode> result = new ArrayList<>();
        for (FontAntialiasingMode mode : values()) {
            if (mode != DLAA || DlaaSupport.isAvailable()) {
                result.add(mode);
            }
        }
        return result;
    }

    /**
     * effective always yields a mode that is in the list, so indexOf is never -1. With DLAA
     * unavailable there are five modes, and "taa" at index 4 wraps to (4 + 1 + 5) % 5 = 0, which
     * is SSAA.
     */
    public static String nextId(String currentId) {
        List<FontAntialiasingMode> modes = selectableModes();
        FontAntialiasingMode current = effective(fromId(currentId));
        int index = modes.indexOf(current);
        return modes.get((index + 1 + modes.size()) % modes.size()).id;
    }
}
