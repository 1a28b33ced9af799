/*
 * Antialiasing choices, each stored in the config by id and mapped to an oversample cap of
 * sqrt(ssaaSamples × msaaSamples).
 */
package JP.BrileTec.font.client;

public enum FontAntialiasingMode {
    OFF("off", 1.0f, 1),
    STANDARD("standard", 2.0f, 1),
    SMOOTH("smooth", 4.0f, 1),
    SSAA_8X("ssaa_8x", 8.0f, 1),
    SSAA_16X("ssaa_16x", 16.0f, 1),
    SSAA_16X_MSAA_4X("ssaa_16x_msaa_4x", 16.0f, 4);

    public static final FontAntialiasingMode DEFAULT = STANDARD;

    public final String id;
    public final float ssaaSamples;
    public final int msaaSamples;
    private final float maxOversample;

    FontAntialiasingMode(String id, float ssaaSamples, int msaaSamples) {
        this.id = id;
        this.ssaaSamples = ssaaSamples;
        this.msaaSamples = msaaSamples;
        // For example, STANDARD gives sqrt(2), about 1.41; SMOOTH gives 2; SSAA_16X gives 4; and
        // SSAA_16X_MSAA_4X gives sqrt(64) = 8.
        this.maxOversample = (float) Math.sqrt(ssaaSamples * msaaSamples);
    }

    /**
     * Clamps to the range 1 to maxOversample, so OFF always yields 1.0 and STANDARD turns a
     * request of 3 into about 1.41.
     */
    public float limitOversample(float requested) {
        return Math.max(1.0f, Math.min(maxOversample, requested));
    }

    public float rasterScale() {
        return maxOversample;
    }

    public String translationKey() {
        return "font.antialiasing." + id;
    }

    public static FontAntialiasingMode fromId(String value) {
        if (value != null) {
            for (FontAntialiasingMode mode : values()) {
                if (mode.id.equalsIgnoreCase(value)) {
                    return mode;
                }
            }
        }
        return DEFAULT;
    }

    /**
     * Cycles in declaration order and wraps from SSAA_16X_MSAA_4X to OFF; an unknown id counts as
     * STANDARD, so the next one is SMOOTH.
     */
    public static String nextId(String currentId) {
        FontAntialiasingMode[] modes = values();
        FontAntialiasingMode current = fromId(currentId);
        return modes[(current.ordinal() + 1) % modes.length].id;
    }
}
