/*
 * Defines three quality presets that turn a logical font size into the render size and oversample
 * factor passed to the glyph loader. Each preset caps both values, and PERFORMANCE also doubles
 * the runtime size.
 */
package JP.BrileTec.font.client;

/**
 * フォント描画の品質とパフォーマンスの両立を図る列挙型。
 */
public enum FontRenderMode {
    PERFORMANCE("performance", 14, 2.0F, 2.0D),
    BALANCED("balanced", 20, 4.0F, 1.0D),
    QUALITY("quality", 22, 4.0F, 1.0D);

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
     * Scales by the preset multiplier with a floor of 0.5; PERFORMANCE turns 2.0 into 4.0.
     */
    public double effectiveRuntimeSize(double userSize) {
        return Math.max(0.5D, userSize * this.runtimeSizeMultiplier);
    }

    /**
     * Oversamples up to the preset cap but never below the rounded-up logical size: BALANCED at
     * 2.0 gives max(2, min(20, 8)) = 8, and at 6.0 gives max(6, min(20, 24)) = 20.
     */
    public int computeRenderSize(double logicalSize) {
        int minSize = Math.max(1, (int) Math.ceil(logicalSize));
        int capped = Math.min(this.targetRenderSize, (int) Math.ceil(logicalSize * this.maxOversample));
        return Math.max(minSize, capped);
    }

    /**
     * Takes the ratio of render size to logical size, clamped to between 1 and maxOversample;
     * BALANCED with 8 over 2.0 gives 4.0.
     */
    public float computeOversample(double logicalSize, int renderSize) {
        return Math.min(this.maxOversample, Math.max(1.0F, (float) (renderSize / Math.max(0.5D, logicalSize))));
    }

    /**
     * Case-insensitive lookup; a null or unknown id falls back to BALANCED.
     */
    public static FontRenderMode fromId(String id) {
        if (id != null) {
            for (FontRenderMode mode : values()) {
                if (mode.id.equalsIgnoreCase(id)) {
                    return mode;
                }
            }
        }
        return DEFAULT;
    }
}
