/*
 * Render mode presets that turn a runtime font size into the pixel size passed to class_395; the
 * oversample factor itself comes from FontAntialiasingMode.
 */
package JP.BrileTec.font.client;

public enum FontRenderMode {
    PERFORMANCE("performance", 14, 2.0f, 2.0),
    BALANCED("balanced", 20, 4.0f, 1.00),
    QUALITY("quality", 22, 4.0f, 1.00);

    public static final FontRenderMode DEFAULT = BALANCED;

    public final String id;
    private final int targetRenderSize;
    private final float maxOversample;
    private final double runtimeSizeMultiplier;

    FontRenderMode(String id, int targetRenderSize, float maxOversample, double runtimeSizeMultiplier) {
        this.id = id;
        this.targetRenderSize = targetRenderSize;
        this.maxOversample = maxOversample;
        this.runtimeSizeMultiplier = runtimeSizeMultiplier;
    }

    /**
     * PERFORMANCE doubles the size and the other modes keep it, with a floor of 0.5.
     */
    public double effectiveRuntimeSize(double size) {
        return Math.max(0.5, size * runtimeSizeMultiplier);
    }

    /**
     * Never below ceil(size), otherwise ceil(size × maxOversample) capped at targetRenderSize. In
     * BALANCED, size 2.0 gives max(2, min(20, 8)) = 8, size 6.0 gives 20, and size 30.0 gives 30.
     */
    public int computeRenderSize(double size, FontAntialiasingMode antialiasing) {
        int requested = Math.max(1, (int) Math.ceil(size));
        return Math.max(requested, Math.min(targetRenderSize, (int) Math.ceil(size * maxOversample)));
    }

    public int fixedPixelSize() {
        return targetRenderSize;
    }

    public float computeOversample(double size, int renderSize, FontAntialiasingMode antialiasing) {
        FontAntialiasingMode selected = antialiasing == null ? FontAntialiasingMode.DEFAULT : antialiasing;
        return selected.rasterScale();
    }

    public String translationKey() {
        return "font.render_mode." + id;
    }

    /**
     * The legacy ultra_quality id maps to QUALITY, and null or unknown ids give BALANCED.
     */
    public static FontRenderMode fromId(String value) {
        if ("ultra_quality".equalsIgnoreCase(value)) {
            return QUALITY;
        }
        if (value != null) {
            for (FontRenderMode mode : values()) {
                if (mode.id.equalsIgnoreCase(value)) {
                    return mode;
                }
            }
        }
        return DEFAULT;
    }

    /**
     * Cycles PERFORMANCE, BALANCED, QUALITY and back; an unknown id counts as BALANCED, so the
     * next one is QUALITY.
     */
    public static String nextId(String currentId) {
        FontRenderMode[] modes = values();
        FontRenderMode current = fromId(currentId);
        return modes[(current.ordinal() + 1) % modes.length].id;
    }
}
