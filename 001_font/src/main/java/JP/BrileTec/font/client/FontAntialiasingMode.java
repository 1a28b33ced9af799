/*
 * Lists the antialiasing choices, each with a lowercase id used in the saved config. It turns
 * stored ids and requested modes into a usable mode, and swaps DLAA for the default while
 * DlaaSupport reports it unavailable.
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

    /**
     * Matching ignores case, so "FXAA" and "fxaa" both give FXAA; a null or unknown id yields
     * DEFAULT, never null.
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

    /**
     * A null request counts as DEFAULT, and DLAA falls back to FXAA while isAvailable is false.
     */
    public static FontAntialiasingMode effective(FontAntialiasingMode requested) {
        FontAntialiasingMode mode = requested == null ? DEFAULT : requested;
        if (mode == DLAA && !DlaaSupport.isAvailable()) {
            return DEFAULT;
        }
        return mode;
    }

    /**
     * Builds a new list in declaration order without DLAA when unavailable, which gives five modes
     * while isAvailable returns false.
     */
    public static List<FontAntialiasingMode> selectableModes() {
        List<FontAntialiasingMode> modes = new ArrayList<>();
        for (FontAntialiasingMode mode : values()) {
            if (mode == DLAA && !DlaaSupport.isAvailable()) {
                continue;
            }
            modes.add(mode);
        }
        return modes;
    }
}
