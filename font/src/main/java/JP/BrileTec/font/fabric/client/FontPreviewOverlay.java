/*
 * Renders a font preview panel inside a GUI overlay: a bordered box, a meta line with the
 * profile's size and weight, and below it a bitmap of sample text drawn with AWT from the
 * profile's font file and uploaded as a texture. Control runs render → ensureTexture →
 * buildPreviewImage, which fits the sample text to the area by binary search, draws it at an
 * oversampled resolution, downscales it with mode-specific hints and converts its pixels from ARGB
 * to ABGR. The texture and a fingerprint of the inputs that built it are shared state, and the
 * image is rebuilt only when the fingerprint differs or no texture is held. releaseTexture,
 * reached directly or through invalidate or close, frees the texture and clears the fingerprint.
 */
package JP.BrileTec.font.fabric.client;

import JP.BrileTec.font.client.FontAntialiasingMode;
import JP.BrileTec.font.client.FontProfile;
import JP.BrileTec.font.client.FontRenderMode;
import JP.BrileTec.font.client.FontRuntime;
import JP.BrileTec.font.client.FontStorage;
import JP.BrileTec.font.compat.MinecraftApiCompat;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3532;

/**
 * close releases the registered preview texture, so an owner that stops showing this overlay can
 * close it to free that texture.
 */
final class FontPreviewOverlay implements AutoCloseable, SimpleGuiDefinition.OverlayInteractionHandler {
    /**
     * One fixed identifier is reused for every preview, and the single texture field means this
     * overlay holds at most one preview texture at a time.
     */
    private static final Object PREVIEW_TEXTURE_ID = MinecraftApiCompat.identifier("font", "preview/runtime");
    /**
     * Three sample lines; previewLines splits them apart again at the newlines.
     */
    private static final String DEFAULT_PREVIEW_TEXT = String.join("\n",
        "abcdefghijklmnopqrstuvwxyz",
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
        "1234567890.:,;'\"(!?)+-*/="
    );

    /**
     * Colors are packed as 0xAARRGGBB; BOX_COLOR has alpha 0xB0 (176 of 255), so the background
     * stays partly see-through.
     */
    private static final int META_COLOR = 0xFFE4E4E4;
    private static final int BOX_COLOR = 0xB0101010;
    private static final int BOX_BORDER_COLOR = 0x66FFFFFF;

    /**
     * Used twice: between the panel edge and the preview area, and again inside the bitmap around
     * the text.
     */
    private static final int INNER_PADDING = 8;
    private static final int SECTION_GAP = 6;

    /**
     * Runtime font size is multiplied by this to get the target point size, e.g. runtime size 3.0
     * gives 12 pt.
     */
    private static final float PREVIEW_RUNTIME_POINT_SCALE = 4.0f;
    private static final float MIN_PREVIEW_POINT_SIZE = 2.0f;
    /**
     * Twelve halvings shrink the search range to 1/4096 of its width, e.g. 2..50 pt narrows to
     * under 0.012 pt.
     */
    private static final int FIT_SEARCH_STEPS = 12;
    private static final float MIN_PREVIEW_OVERSAMPLE = 0.25f;
    private static final float MAX_PREVIEW_OVERSAMPLE = 10.0f;
    /**
     * Caps each side of the oversampled bitmap; a 300 px wide preview allows at most 4096/300 ≈
     * 13.65, which MAX_PREVIEW_OVERSAMPLE then lowers to 10.
     */
    private static final int MAX_PREVIEW_BITMAP_SIDE = 4096;

    /**
     * Texture currently registered under PREVIEW_TEXTURE_ID, or null when none is held.
     */
    private class_1043 texture;
    /**
     * Inputs that produced texture; empty means nothing is cached, and a built fingerprint always
     * contains "|" so it can never equal this.
     */
    private String fingerprint = "";

    static String defaultPreviewText() {
        return DEFAULT_PREVIEW_TEXT;
    }

    /**
     * Every return that shows a message leaves no texture held: the no-profile and invalid cases
     * release it here, and a failing ensureTexture has released it already.
     */
    void render(SimpleGuiDefinition.OverlayRenderContext context, FontProfile profile) {
        int previewX = context.contentX();
        int previewY = context.contentY();
        int previewWidth = context.contentWidth();
        int previewHeight = context.contentHeight();
        int previewRight = previewX + previewWidth;
        int previewBottom = previewY + previewHeight;

        // Background fill followed by four 1 px border strips along the content area's edges.
        context.fill(previewX, previewY, previewRight, previewBottom, BOX_COLOR);
        context.fill(previewX, previewY, previewRight, previewY + 1, BOX_BORDER_COLOR);
        context.fill(previewX, previewBottom - 1, previewRight, previewBottom, BOX_BORDER_COLOR);
        context.fill(previewX, previewY, previewX + 1, previewBottom, BOX_BORDER_COLOR);
        context.fill(previewRight - 1, previewY, previewRight, previewBottom, BOX_BORDER_COLOR);

        if (profile == null) {
            releaseTexture();
            drawCenteredMessage(
                    context,
                    previewX,
                    previewY,
                    previewWidth,
                    previewHeight,
                    class_2561.method_43471("label.font.preview_select")
            );
            return;
        }

        // The meta line sits SECTION_GAP below the top; getLayout reserves one font line plus two
        // gaps for it.
        int metaX = previewX + INNER_PADDING;
        int metaY = previewY + SECTION_GAP;
        class_2561 meta = class_2561.method_43469(
                "label.font.preview_meta",
                class_2561.method_43470(FontSimpleGuiScreen.formatSize(profile.size)),
                class_2561.method_43471(profile.weight > 0 ? "font.weight.bold" : "font.weight.normal")
        );
        context.drawText(meta, metaX, metaY, META_COLOR, true);

        PreviewLayout layout = getLayout(context);
        if (!profile.isValid()) {
            releaseTexture();
            drawCenteredMessage(
                    context,
                    layout.previewLeft(),
                    layout.previewTop(),
                    layout.previewWidth(),
                    layout.previewHeight(),
                    class_2561.method_43471("label.font.preview_invalid")
            );
            return;
        }

        // ensureTexture receives the exact layout size and the image is downscaled to that size,
        // so passing the region size as both draw and texture size maps it 1:1.
        if (!ensureTexture(profile, layout.previewWidth(), layout.previewHeight())) {
            drawCenteredMessage(
                    context,
                    layout.previewLeft(),
                    layout.previewTop(),
                    layout.previewWidth(),
                    layout.previewHeight(),
                    class_2561.method_43471("label.font.preview_invalid")
            );
            return;
        }

        MinecraftApiCompat.drawTexture(
                context,
                PREVIEW_TEXTURE_ID,
                layout.previewLeft(),
                layout.previewTop(),
                layout.previewWidth(),
                layout.previewHeight(),
                layout.previewWidth(),
                layout.previewHeight()
        );
    }

    private void drawBox(
            SimpleGuiDefinition.OverlayRenderContext context,
            int left,
            int top,
            int right,
            int bottom,
            int fillColor,
            int borderColor
    ) {
        context.fill(left, top, right, bottom, fillColor);
        context.fill(left, top, right, top + 1, borderColor);
        context.fill(left, bottom - 1, right, bottom, borderColor);
        context.fill(left, top, left + 1, bottom, borderColor);
        context.fill(right - 1, top, right, bottom, borderColor);
    }

    /**
     * Example: contentX 10, width 320, contentY 20, height 200, fontHeight 9 gives left 18, right
     * 322, top 20+6+9+6 = 41 and bottom 212.
     */
    private PreviewLayout getLayout(SimpleGuiDefinition.OverlayRenderContext context) {
        int left = context.contentX() + INNER_PADDING;
        int right = context.contentX() + context.contentWidth() - INNER_PADDING;
        int previewTop = context.contentY() + SECTION_GAP + context.fontHeight() + SECTION_GAP;
        int previewBottom = context.contentY() + context.contentHeight() - INNER_PADDING;
        return new PreviewLayout(left, previewTop, right, previewBottom);
    }

    private void drawCenteredMessage(
        SimpleGuiDefinition.OverlayRenderContext context,
        int x,
        int y,
        int width,
        int height,
        class_2561 message
    ) {
        // The Math.max keeps the text at y instead of above the box when the box is shorter than
        // one font line.
        int textY = y + Math.max(0, (height - context.fontHeight()) / 2);
        context.drawCenteredText(message, x + width / 2, textY, 0xFFFFFFFF);
    }

    /**
     * Returns true when a texture matching the current inputs is registered, building and
     * registering a new one only when the fingerprint changed.
     */
    private boolean ensureTexture(FontProfile profile, int width, int height) {
        String nextFingerprint = buildFingerprint(profile, width, height);
        // Both checks are needed because releaseTexture nulls texture as well as clearing the
        // fingerprint.
        if (nextFingerprint.equals(fingerprint) && texture != null) {
            return true;
        }

        // Because failure clears the fingerprint, a profile whose image cannot be built is rebuilt
        // again on every call.
        class_1011 image = buildPreviewImage(profile, width, height);
        if (image == null) {
            releaseTexture();
            return false;
        }

        // The previous texture is unregistered and closed before its replacement is created under
        // the same identifier.
        releaseTexture();
        texture = MinecraftApiCompat.dynamicTexture(image, "font_preview");
        class_310 client = class_310.method_1551();
        // Without a client the fresh texture is closed again and the call reports failure.
        if (client == null) {
            releaseTexture();
            return false;
        }
        MinecraftApiCompat.registerTexture(client, PREVIEW_TEXTURE_ID, texture);
        texture.method_4524();
        // The fingerprint is stored last, so an attempt that fails earlier never marks the inputs
        // as cached.
        fingerprint = nextFingerprint;
        return true;
    }

    private class_1011 buildPreviewImage(FontProfile profile, int width, int height) {
        Path path = profile.filePath();
        // A profile without a file path yields null, which ensureTexture reports as failure.
        if (path == null) {
            return null;
        }

        // The font file is read again on each rebuild; try-with-resources closes the stream even
        // when parsing throws.
        try (InputStream input = Files.newInputStream(path)) {
            Font baseFont = Font.createFont(Font.TRUETYPE_FONT, input);
            int style = profile.weight > 0 ? Font.BOLD : Font.PLAIN;
            FontRenderMode renderMode = FontRuntime.getRenderMode();
            FontAntialiasingMode antialiasing = FontRuntime.getAntialiasingMode();
            double runtimeSize = renderMode.effectiveRuntimeSize(FontStorage.userSizeToRuntimeSize(profile.size));
            PreviewModeProfile previewProfile = PreviewModeProfile.of(renderMode, antialiasing);

            // Padding is taken again inside the bitmap, e.g. a 300 px wide area leaves 284 px for
            // text.
            int displayAvailableWidth = Math.max(1, width - INNER_PADDING * 2);
            int displayAvailableHeight = Math.max(1, height - INNER_PADDING * 2);
            float targetPointSize = computeTargetPreviewPointSize(runtimeSize);
            // Fitting runs at oversample 1.0, in display pixels; drawing later scales point size,
            // padding and gap by oversample and reuses these wrapped lines.
            FittedPreviewText fittedDisplay = fitPreviewText(
                    baseFont,
                    style,
                    1.0f,
                    previewLines(),
                    displayAvailableWidth,
                    displayAvailableHeight,
                    targetPointSize,
                    previewProfile
            );

            float oversample = computePreviewOversample(renderMode, antialiasing, fittedDisplay.pointSize(), width, height);
            int scaledWidth = Math.max(1, Math.round(width * oversample));
            int scaledHeight = Math.max(1, Math.round(height * oversample));

            BufferedImage highResImage = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = highResImage.createGraphics();
            try {
                // These general hints are set first, and applyRenderHints then overwrites the text
                // antialiasing, rendering and fractional metrics keys with the mode's values.
                graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                graphics.setClip(0, 0, scaledWidth, scaledHeight);
                applyRenderHints(graphics, previewProfile);

                // Example: oversample 2.5 gives padding round(8 × 2.5) = 20 and a fitted gap of 2
                // becomes 5.
                int textPadding = Math.max(1, Math.round(INNER_PADDING * oversample));
                int lineGap = Math.max(1, Math.round(fittedDisplay.lineGap() * oversample));

                Font font = baseFont.deriveFont(style, fittedDisplay.pointSize() * oversample);
                graphics.setFont(font);
                FontMetrics metrics = graphics.getFontMetrics();
                int x = textPadding;
                // The first baseline sits one ascent below the top padding, so the glyphs' tops
                // start at the padding.
                int y = textPadding + metrics.getAscent();
                for (String line : fittedDisplay.lines()) {
                    // Stops before any line whose descent would cross the bottom padding, dropping
                    // lines rather than cutting one in half.
                    if (y + metrics.getDescent() > scaledHeight - textPadding) {
                        break;
                    }
                    // The translucent black copy is drawn 2 scaled pixels down and right first, so
                    // the white text lands on top as a drop shadow.
                    graphics.setColor(new Color(0, 0, 0, 180));
                    graphics.drawString(line, x + 2, y + 2);
                    graphics.setColor(Color.WHITE);
                    graphics.drawString(line, x, y);
                    y += metrics.getHeight() + lineGap;
                }
            } finally {
                graphics.dispose();
            }

            return toNativeImage(downscale(highResImage, width, height, previewProfile.interpolationHint()));
        } catch (Exception ignored) {
            return null;
        }
    }

    private String[] previewLines() {
        // The -1 limit keeps trailing empty strings, so empty sample lines are not lost.
        return DEFAULT_PREVIEW_TEXT.split("\n", -1);
    }

    private float computeTargetPreviewPointSize(double runtimeSize) {
        // Example: runtime size 3.0 gives 12 pt, while 0.25 gives 1.0 and is raised to the 2 pt
        // minimum.
        return Math.max(MIN_PREVIEW_POINT_SIZE, (float) runtimeSize * PREVIEW_RUNTIME_POINT_SCALE);
    }

    private float computePreviewOversample(
            FontRenderMode renderMode,
            FontAntialiasingMode antialiasing,
            float displayPointSize,
            int width,
            int height
    ) {
        // Example: if fixedPixelSize() returned 32 and the display size were 16 pt, the ratio
        // would be 2.0.
        float safeDisplayPointSize = Math.max(MIN_PREVIEW_POINT_SIZE, displayPointSize);
        float fixedPixelRatio = renderMode.fixedPixelSize() / safeDisplayPointSize;
        // Non-positive dimensions fall back to the minimum factor instead of dividing by zero.
        float maxByWidth = width <= 0 ? MIN_PREVIEW_OVERSAMPLE : (float) MAX_PREVIEW_BITMAP_SIDE / width;
        float maxByHeight = height <= 0 ? MIN_PREVIEW_OVERSAMPLE : (float) MAX_PREVIEW_BITMAP_SIDE / height;
        float maxSafeOversample = Math.max(MIN_PREVIEW_OVERSAMPLE, Math.min(MAX_PREVIEW_OVERSAMPLE, Math.min(maxByWidth, maxByHeight)));
        // limitOversample's result is passed with the bounds 0.25 and maxSafeOversample to
        // class_3532.method_15363.
        return class_3532.method_15363(antialiasing.limitOversample(fixedPixelRatio), MIN_PREVIEW_OVERSAMPLE, maxSafeOversample);
    }

    // Binary search for the largest point size whose wrapped text still fits the available height.
    private FittedPreviewText fitPreviewText(
            Font baseFont,
            int style,
            float oversample,
            String[] sourceLines,
            int availableWidth,
            int availableHeight,
            float targetPointSize,
            PreviewModeProfile previewProfile
    ) {
        float low = MIN_PREVIEW_POINT_SIZE;
        float high = Math.max(MIN_PREVIEW_POINT_SIZE, targetPointSize);
        // Seeding best with the minimum size guarantees a result even when no midpoint fits.
        FittedPreviewText best = measurePreviewText(baseFont, style, oversample, sourceLines, availableWidth, MIN_PREVIEW_POINT_SIZE, previewProfile);
        for (int i = 0; i < FIT_SEARCH_STEPS; i++) {
            float mid = (low + high) * 0.5f;
            FittedPreviewText measured = measurePreviewText(baseFont, style, oversample, sourceLines, availableWidth, mid, previewProfile);
            // A fitting size raises the lower bound; an overflowing one lowers the upper bound.
            if (measured.totalHeight() <= availableHeight) {
                best = measured;
                low = mid;
            } else {
                high = mid;
            }
        }
        // If even the minimum size overflows, the minimum-size measurement is returned anyway, so
        // callers always get text to draw.
        if (best.totalHeight() > availableHeight) {
            return measurePreviewText(baseFont, style, oversample, sourceLines, availableWidth, MIN_PREVIEW_POINT_SIZE, previewProfile);
        }
        return best;
    }

    /**
     * Measures how tall the wrapped text is at one point size, using the same mode hints as
     * drawing so widths match the final render.
     */
    private FittedPreviewText measurePreviewText(
            Font baseFont,
            int style,
            float oversample,
            String[] sourceLines,
            int availableWidth,
            float pointSize,
            PreviewModeProfile previewProfile
    ) {
        // The 1×1 image exists only to obtain a Graphics2D whose hints produce the right
        // FontMetrics.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = probe.createGraphics();
        try {
            applyRenderHints(graphics, previewProfile);
            Font font = baseFont.deriveFont(style, pointSize * oversample);
            graphics.setFont(font);
            FontMetrics metrics = graphics.getFontMetrics();
            List<String> wrappedLines = wrapLinesToWidth(sourceLines, metrics, availableWidth);
            int lineCount = Math.max(1, wrappedLines.size());
            // Example: 20 pt at oversample 1 gives max(1, 2.4) = 2.4, rounded to a 2 px gap.
            int lineGap = Math.max(1, Math.round(Math.max(1.0f, pointSize * 0.12f) * oversample));
            // Gaps go only between lines, e.g. three lines of height 24 with gap 2 total 3×24 +
            // 2×2 = 76.
            int totalHeight = lineCount * metrics.getHeight() + Math.max(0, lineCount - 1) * lineGap;
            return new FittedPreviewText(pointSize, lineGap, wrappedLines, totalHeight);
        } finally {
            graphics.dispose();
        }
    }

    /**
     * Greedy wrap by code point: each code point is added while the line still fits, otherwise the
     * line is emitted and a new one starts with that code point.
     */
    private List<String> wrapLinesToWidth(String[] sourceLines, FontMetrics metrics, int maxWidth) {
        List<String> wrapped = new ArrayList<>();
        int safeWidth = Math.max(1, maxWidth);

        for (String sourceLine : sourceLines) {
            // Null source lines are treated as empty, and empty lines are kept as blank rows.
            String line = sourceLine == null ? "" : sourceLine;
            if (line.isEmpty()) {
                wrapped.add("");
                continue;
            }

            StringBuilder current = new StringBuilder();
            int codePointLength = 0;
            // Stepping by charCount keeps surrogate pairs together, so a supplementary character
            // is never split.
            for (int offset = 0; offset < line.length(); offset += codePointLength) {
                int codePoint = line.codePointAt(offset);
                codePointLength = Character.charCount(codePoint);
                current.appendCodePoint(codePoint);
                // Example: with 8 px glyphs and width 20, "abcd" gives "ab", then "c" overflows,
                // so "ab" is emitted and "cd" remains.
                if (metrics.stringWidth(current.toString()) <= safeWidth) {
                    continue;
                }

                // Removes the code point just added, by its char count, to get back to the last
                // fitting text.
                current.setLength(Math.max(0, current.length() - codePointLength));
                if (!current.isEmpty()) {
                    wrapped.add(current.toString());
                }
                current.setLength(0);
                current.appendCodePoint(codePoint);

                // A single code point wider than the whole width is emitted on its own line.
                if (metrics.stringWidth(current.toString()) > safeWidth) {
                    wrapped.add(current.toString());
                    current.setLength(0);
                }
            }

            // The remainder of each source line is appended after its loop ends.
            wrapped.add(current.toString());
        }

        // An empty input still yields one empty line.
        if (wrapped.isEmpty()) {
            wrapped.add("");
        }
        return wrapped;
    }

    /**
     * Text hints come from the mode profile; general antialiasing is always on.
     */
    private void applyRenderHints(Graphics2D graphics, PreviewModeProfile previewProfile) {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, previewProfile.textAntialiasHint());
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, previewProfile.renderingHint());
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, previewProfile.fractionalMetricsHint());
    }

    /**
     * Scales the oversampled bitmap to exactly width × height, using the mode's interpolation, so
     * the texture matches the layout size.
     */
    private BufferedImage downscale(BufferedImage source, int width, int height, Object interpolationHint) {
        BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = output.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolationHint);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.drawImage(source, 0, 0, width, height, null);
        } finally {
            graphics.dispose();
        }
        return output;
    }

    private class_1011 toNativeImage(BufferedImage image) {
        // The pixel loop converts each ARGB pixel to the ABGR order that setNativeImagePixelAbgr
        // takes.
        class_1011 nativeImage = new class_1011(image.getWidth(), image.getHeight(), true);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                MinecraftApiCompat.setNativeImagePixelAbgr(nativeImage, x, y, argbToAbgr(image.getRGB(x, y)));
            }
        }
        return nativeImage;
    }

    /**
     * Swaps red and blue and keeps alpha and green, e.g. 0x80112233 becomes 0x80332211.
     */
    private int argbToAbgr(int argb) {
        int alpha = (argb >>> 24) & 0xFF;
        int red = (argb >>> 16) & 0xFF;
        int green = (argb >>> 8) & 0xFF;
        int blue = argb & 0xFF;
        return (alpha << 24) | (blue << 16) | (green << 8) | red;
    }

    /**
     * Covers every input of buildPreviewImage: path, size, weight, global render and antialiasing
     * modes, and area size, so changing any of them forces a rebuild.
     */
    private String buildFingerprint(FontProfile profile, int width, int height) {
        Path path = profile.filePath();
        // Absolute, normalized paths make different spellings of the same file compare equal; size
        // is written to two decimals, e.g. 12.5 becomes "12.50".
        return (path == null ? "" : path.toAbsolutePath().normalize())
                + "|"
                + String.format(Locale.ROOT, "%.2f", profile.size)
            + "|" + profile.weight
            + "|" + FontRuntime.getRenderMode().id
            + "|" + FontRuntime.getAntialiasingMode().id
                + "|" + width
                + "x" + height;
    }

    /**
     * Unregisters the identifier, closes the held texture and clears the fingerprint; calling it
     * with nothing held is harmless.
     */
    private void releaseTexture() {
        class_310 client = class_310.method_1551();
        if (client != null) {
            MinecraftApiCompat.releaseTexture(client, PREVIEW_TEXTURE_ID);
        }
        if (texture != null) {
            texture.close();
            texture = null;
        }
        fingerprint = "";
    }

    @Override
    public void close() {
        releaseTexture();
    }

    /**
     * Forces the next render to rebuild the preview image.
     */
    void invalidate() {
        releaseTexture();
    }

    /**
     * Preview area bounds; width and height never drop below 1 even when the padding leaves no
     * room.
     */
    private record PreviewLayout(
            int previewLeft,
            int previewTop,
            int previewRight,
            int previewBottom
    ) {
        private int previewWidth() {
            return Math.max(1, previewRight - previewLeft);
        }

        private int previewHeight() {
            return Math.max(1, previewBottom - previewTop);
        }
    }

    /**
     * Result of one measurement: the wrapped lines plus gap and total height in pixels at the
     * measured scale.
     */
    private record FittedPreviewText(
            float pointSize,
            int lineGap,
            List<String> lines,
            int totalHeight
    ) {
    }

    /**
     * Bundles the AWT hint values used for measuring, drawing and downscaling, from fastest to
     * highest quality.
     */
    private enum PreviewModeProfile {
        PERFORMANCE(
                RenderingHints.VALUE_TEXT_ANTIALIAS_GASP,
                RenderingHints.VALUE_RENDER_SPEED,
                RenderingHints.VALUE_FRACTIONALMETRICS_OFF,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR
        ),
        BALANCED(
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
                RenderingHints.VALUE_RENDER_DEFAULT,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR
        ),
        QUALITY(
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
                RenderingHints.VALUE_RENDER_QUALITY,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC
        );

        private final Object textAntialiasHint;
        private final Object renderingHint;
        private final Object fractionalMetricsHint;
        private final Object interpolationHint;

        PreviewModeProfile(
                Object textAntialiasHint,
                Object renderingHint,
                Object fractionalMetricsHint,
                Object interpolationHint
        ) {
            this.textAntialiasHint = textAntialiasHint;
            this.renderingHint = renderingHint;
            this.fractionalMetricsHint = fractionalMetricsHint;
            this.interpolationHint = interpolationHint;
        }

        private Object textAntialiasHint() {
            return textAntialiasHint;
        }

        private Object renderingHint() {
            return renderingHint;
        }

        private Object fractionalMetricsHint() {
            return fractionalMetricsHint;
        }

        private Object interpolationHint() {
            return interpolationHint;
        }

        /**
         * Antialiasing OFF always picks PERFORMANCE; otherwise PERFORMANCE and QUALITY render
         * modes map to their namesakes and every other mode to BALANCED.
         */
        private static PreviewModeProfile of(FontRenderMode renderMode, FontAntialiasingMode antialiasing) {
            if (antialiasing == FontAntialiasingMode.OFF) {
                return PERFORMANCE;
            }
            return switch (renderMode) {
                case PERFORMANCE -> PERFORMANCE;
                case QUALITY -> QUALITY;
                default -> BALANCED;
            };
        }
    }
}
