/*
 * Sets how big and how finely glyphs are rasterized for each quality setting. Each mode scales the
 * requested size, picks a raster size within its target, and derives the oversample factor.
 */
package JP.BrileTec.font.client;

public enum FontRenderMode {
    PERFORMANCE("performance", 14, 2.0f, 2.0, false),
    BALANCED("balanced", 20, 4.0f, 1.0, false),
    QUALITY("quality", 22, 4.0f, 1.0, false);

    public static final FontRenderMode DEFAULT = BALANCED;

    public final String id;
    private final int targetRenderSize;
    private final float maxOversample;
    private final double runtimeSizeMultiplier;
    private final boolean fixedPixelRaster;

    FontRenderMode(String id, int targetRenderSize, float maxOversample, double runtimeSizeMultiplier,
                   boolean fixedPixelRaster) {
        this.id = id;
        this.targetRenderSize = targetRenderSize;
        this.maxOversample = maxOversample;
        this.runtimeSizeMultiplier = runtimeSizeMultiplier;
        this.fixedPixelRaster = fixedPixelRaster;
    }

    /**
     * Scales by the mode's multiplier with a floor of 0.5; PERFORMANCE turns 9 into 18.
     */
    public double effectiveRuntimeSize(double runtimeSize) {
        return Math.max(0.5, runtimeSize * runtimeSizeMultiplier);
    }

    /**
     * Aims for runtimeSize times the oversample, capped at the target but never below the
     * rounded-up request. BALANCED at 8: requested 8, supersampled 32, capped to 20; PERFORMANCE
     * at 18: requested 18, capped 14, so 18 is kept.
     */
    public int computeRenderSize(double runtimeSize) {
        int requestedSize = Math.max(1, (int) Math.ceil(runtimeSize));
        if (fixedPixelRaster) {
            return requestedSize;
        }
        int supersampledSize = Math.max(requestedSize, (int) Math.ceil(runtimeSize * maxOversample));
        return Math.max(requestedSize, Math.min(targetRenderSize, supersampledSize));
    }

    public int fixedPixelSize() {
        return targetRenderSize;
    }

    /**
     * The ratio of raster size to runtime size, clamped to between 1 and maxOversample; BALANCED
     * with size 8 and raster 20 gives 2.5.
     */
    public float computeOversample(double runtimeSize, int renderSize) {
        if (fixedPixelRaster) {
            float baseSize = Math.max(1.0f, renderSize);
            float computed = targetRenderSize / baseSize;
            return Math.max(1.0f, Math.min(maxOversample, computed));
        }
        float computed = Math.max(1.0f, (float) (renderSize / Math.max(0.5, runtimeSize)));
        return Math.min(maxOversample, computed);
    }

    public String translationKey() {
        return "font.render_mode." + id;
    }

    /**
     * Matching ignores case, "ultra_quality" maps to QUALITY, and null, blank or unknown values
     * give BALANCED.
     */
    public static FontRenderMode fromId(String value) {
        if (value == null || value.isBlank()) {
            return DEFAULT;
        }
        if ("ultra_quality".equalsIgnoreCase(value)) {
            return QUALITY;
        }
        for (FontRenderMode mode : values()) {
            if (mode.id.equalsIgnoreCase(value)) {
                return mode;
            }
        }
        return DEFAULT;
    }

    /**
     * Cycles in declared order and wraps around: quality gives performance, while an unknown ID
     * gives balanced's successor, quality.
     */
    public static String nextId(String currentId) {
        FontRenderMode[] values = values();
        FontRenderMode current = fromId(currentId);
        int index = (current.ordinal() + 1) % values.length;
        return values[index].id;
    }
}
