/*
 * Draws a preview panel that shows sample text in the selected font as a texture drawn into an
 * overlay box. render draws the box and a size/weight header. It then asks ensureTexture for a
 * texture, which is rebuilt only when a fingerprint of path, size, weight, render mode and preview
 * size changes. Building uses Java AWT: it loads the font, binary-searches the largest point size
 * whose wrapped lines fit the box, draws at an oversampled resolution, and downscales. The result
 * becomes an ABGR NativeImage. The texture and fingerprint are shared state; releaseTexture resets
 * both, and close and invalidate go through it.
 */
package JP.BrileTec.font.fabric.client;

import JP.BrileTec.font.client.FontProfile;
import JP.BrileTec.font.client.FontRenderMode;
import JP.BrileTec.font.client.FontRuntime;
import JP.BrileTec.font.client.FontStorage;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition;

import com.mojang.blaze3d.platform.NativeImage;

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

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

final class FontPreviewOverlay implements AutoCloseable, SimpleGuiDefinition.OverlayInteractionHandler {
	private static final Identifier PREVIEW_TEXTURE_ID = Identifier.fromNamespaceAndPath("font", "preview/runtime");
	/**
	 * Split on newlines into three preview lines; the -1 limit keeps trailing empty lines.
	 */
	private static final String DEFAULT_PREVIEW_TEXT = "abcdefghijklmnopqrstuvwxyz\nABCDEFGHIJKLMNOPQRSTUVWXYZ\n1234567890.:,;'\"(!?)+-*/=";
	private static final int META_COLOR = 0xFFE4E4E4;
	private static final int BOX_COLOR = 0xB0101010;
	private static final int BOX_BORDER_COLOR = 0x66FFFFFF;
	private static final int INNER_PADDING = 8;
	private static final int SECTION_GAP = 6;
	/**
	 * Multiplier from runtime font size to the target AWT point size of the preview.
	 */
	private static final float PREVIEW_RUNTIME_POINT_SCALE = 4.0f;
	private static final float MIN_PREVIEW_POINT_SIZE = 2.0f;
	/**
	 * Number of halving steps in the point-size binary search.
	 */
	private static final int FIT_SEARCH_STEPS = 12;
	/**
	 * Oversample is clamped to this range, and also so that neither side of the high-resolution
	 * bitmap exceeds MAX_PREVIEW_BITMAP_SIDE.
	 */
	private static final float MIN_PREVIEW_OVERSAMPLE = 0.25f;
	private static final float MAX_PREVIEW_OVERSAMPLE = 10.0f;
	private static final int MAX_PREVIEW_BITMAP_SIDE = 4096;

	private DynamicTexture texture;
	/**
	 * Empty means no cached texture matches; ensureTexture rebuilds whenever this differs from the
	 * current fingerprint.
	 */
	private String fingerprint = "";

	static String defaultPreviewText() {
		return DEFAULT_PREVIEW_TEXT;
	}

	/**
	 * Each call redraws the frame, then either a message or the cached texture. A null or invalid
	 * profile releases the texture so a stale preview is not kept registered.
	 */
	void render(SimpleGuiDefinition.OverlayRenderContext context, FontProfile profile) {
		int left = context.contentX();
		int top = context.contentY();
		int width = context.contentWidth();
		int height = context.contentHeight();
		int right = left + width;
		int bottom = top + height;

		context.fill(left, top, right, bottom, BOX_COLOR);
		context.fill(left, top, right, top + 1, BOX_BORDER_COLOR);
		context.fill(left, bottom - 1, right, bottom, BOX_BORDER_COLOR);
		context.fill(left, top, left + 1, bottom, BOX_BORDER_COLOR);
		context.fill(right - 1, top, right, bottom, BOX_BORDER_COLOR);

		if (profile == null) {
			releaseTexture();
			drawCenteredMessage(context, left, top, width, height, Component.translatable("label.font.preview_select"));
			return;
		}

		int textLeft = left + INNER_PADDING;
		int textTop = top + SECTION_GAP;
		Component meta = Component.translatable(
				"label.font.preview_meta",
				Component.literal(FontSimpleGuiScreen.formatSize(profile.size)),
				Component.translatable(profile.weight > 0 ? "font.weight.bold" : "font.weight.normal"));
		context.drawText(meta, textLeft, textTop, META_COLOR, true);

		PreviewLayout layout = getLayout(context);
		if (!profile.isValid()) {
			releaseTexture();
			drawCenteredMessage(context,
					layout.previewLeft(),
					layout.previewTop(),
					layout.previewWidth(),
					layout.previewHeight(),
					Component.translatable("label.font.preview_invalid"));
			return;
		}

		// On failure ensureTexture has already released the texture, so only the message is drawn.
		if (!ensureTexture(profile, layout.previewWidth(), layout.previewHeight())) {
			drawCenteredMessage(context,
					layout.previewLeft(),
					layout.previewTop(),
					layout.previewWidth(),
					layout.previewHeight(),
					Component.translatable("label.font.preview_invalid"));
			return;
		}

		// Texture size equals the drawn size because the image was built at exactly the preview
		// width and height, giving a one-to-one pixel mapping.
		context.drawTexture(PREVIEW_TEXTURE_ID,
				layout.previewLeft(),
				layout.previewTop(),
				layout.previewWidth(),
				layout.previewHeight(),
				layout.previewWidth(),
				layout.previewHeight());
	}

	/**
	 * Fills the rectangle, then draws a one-pixel border along each edge inside the given bounds.
	 */
	private void drawBox(SimpleGuiDefinition.OverlayRenderContext context,
					 int left,
					 int top,
					 int right,
					 int bottom,
					 int fillColor,
					 int borderColor) {
		context.fill(left, top, right, bottom, fillColor);
		context.fill(left, top, right, top + 1, borderColor);
		context.fill(left, bottom - 1, right, bottom, borderColor);
		context.fill(left, top, left + 1, bottom, borderColor);
		context.fill(right - 1, top, right, bottom, borderColor);
	}

	/**
	 * The preview area sits below the header line and is inset by INNER_PADDING on the left, right
	 * and bottom. For example, with contentX 10 and width 200, it spans x 18 to 202.
	 */
	private PreviewLayout getLayout(SimpleGuiDefinition.OverlayRenderContext context) {
		int previewLeft = context.contentX() + INNER_PADDING;
		int previewRight = context.contentX() + context.contentWidth() - INNER_PADDING;
		int headerBottom = context.contentY() + SECTION_GAP + context.fontHeight() + SECTION_GAP;
		int previewTop = headerBottom;
		int previewBottom = context.contentY() + context.contentHeight() - INNER_PADDING;
		return new PreviewLayout(previewLeft, previewTop, previewRight, previewBottom);
	}

	private void drawCenteredMessage(SimpleGuiDefinition.OverlayRenderContext context,
					 int boxLeft,
					 int boxTop,
					 int boxWidth,
					 int boxHeight,
					 Component message) {
		// Clamping at zero keeps the text at the box top when the box is shorter than a line of
		// text.
		int textY = boxTop + Math.max(0, (boxHeight - context.fontHeight()) / 2);
		context.drawCenteredText(message, boxLeft + (boxWidth / 2), textY, -1);
	}

	/**
	 * Cache hit only when the fingerprint matches and a texture exists. The old texture is
	 * released before the new one is registered because both use the same ID. The fingerprint is
	 * stored only after upload, so any failure leaves it empty and the next call tries again.
	 */
	private boolean ensureTexture(FontProfile profile, int previewWidth, int previewHeight) {
		String nextFingerprint = buildFingerprint(profile, previewWidth, previewHeight);
		if (nextFingerprint.equals(fingerprint) && texture != null) {
			return true;
		}

		NativeImage image = buildPreviewImage(profile, previewWidth, previewHeight);
		if (image == null) {
			releaseTexture();
			return false;
		}

		releaseTexture();
		texture = new DynamicTexture(() -> "font_preview", image);
		Minecraft client = Minecraft.getInstance();
		if (client == null) {
			releaseTexture();
			return false;
		}
		client.getTextureManager().register(PREVIEW_TEXTURE_ID, texture);
		texture.upload();
		fingerprint = nextFingerprint;
		return true;
	}

	/**
	 * Any exception, such as a file that AWT cannot parse, yields null. Fitting happens at
	 * oversample 1.0 in display pixels; drawing then scales font, padding and line gap by the
	 * oversample, and the result is downscaled back to the display size.
	 */
	private NativeImage buildPreviewImage(FontProfile profile, int previewWidth, int previewHeight) {
		Path fontPath = profile.filePath();
		if (fontPath == null) {
			return null;
		}

		try (InputStream stream = Files.newInputStream(fontPath)) {
			Font baseFont = Font.createFont(Font.TRUETYPE_FONT, stream);
			int fontStyle = profile.weight > 0 ? Font.BOLD : Font.PLAIN;
			FontRenderMode renderMode = FontRuntime.getRenderMode();
			double runtimeSize = renderMode.effectiveRuntimeSize(FontStorage.userSizeToRuntimeSize(profile.size));
			PreviewModeProfile previewProfile = PreviewModeProfile.of(renderMode);
			int displayPadding = INNER_PADDING;
			int displayAvailableWidth = Math.max(1, previewWidth - (displayPadding * 2));
			int displayAvailableHeight = Math.max(1, previewHeight - (displayPadding * 2));
			float targetPointSize = computeTargetPreviewPointSize(runtimeSize);
			FittedPreviewText fittedText = fitPreviewText(baseFont,
					fontStyle,
					1.0f,
					previewLines(),
					displayAvailableWidth,
					displayAvailableHeight,
					targetPointSize,
					previewProfile);
			// For example, with a 400x200 preview and oversample 2.0, text is drawn on an 800x400
			// image.
			float oversample = computePreviewOversample(renderMode, fittedText.pointSize(), previewWidth, previewHeight);
			int hiResWidth = Math.max(1, Math.round(previewWidth * oversample));
			int hiResHeight = Math.max(1, Math.round(previewHeight * oversample));
			BufferedImage hiResImage = new BufferedImage(hiResWidth, hiResHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = hiResImage.createGraphics();
			try {
				graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
				graphics.setClip(0, 0, hiResWidth, hiResHeight);
				// Overrides the text antialias, rendering and fractional-metrics hints set just
				// above with the mode's values, so drawing uses the same metrics as measurement.
				applyRenderHints(graphics, previewProfile);

				int hiResPadding = Math.max(1, Math.round(displayPadding * oversample));
				int hiResLineGap = Math.max(1, Math.round(fittedText.lineGap() * oversample));
				Font renderFont = baseFont.deriveFont(fontStyle, fittedText.pointSize() * oversample);
				graphics.setFont(renderFont);
				FontMetrics metrics = graphics.getFontMetrics();
				int x = hiResPadding;
				int y = hiResPadding + metrics.getAscent();
				for (String line : fittedText.lines()) {
					// Stops before a line whose descent would cross the bottom padding; lines that
					// do not fit are dropped rather than clipped.
					if (y + metrics.getDescent() > hiResHeight - hiResPadding) {
						break;
					}
					// A translucent black copy offset by two high-resolution pixels is drawn
					// first, as a shadow under the white text.
					graphics.setColor(new Color(0, 0, 0, 180));
					graphics.drawString(line, x + 2, y + 2);
					graphics.setColor(Color.WHITE);
					graphics.drawString(line, x, y);
					y += metrics.getHeight() + hiResLineGap;
				}
			} finally {
				graphics.dispose();
			}
			BufferedImage displayImage = downscale(hiResImage, previewWidth, previewHeight, previewProfile.interpolationHint());
			return toNativeImage(displayImage);
		} catch (Exception ignored) {
			return null;
		}
	}

	private String[] previewLines() {
		return DEFAULT_PREVIEW_TEXT.split("\n", -1);
	}

	/**
	 * For example, runtime size 2.0 gives 8.0 points, while 0.3 gives 1.2, which is raised to the
	 * 2.0 minimum.
	 */
	private float computeTargetPreviewPointSize(double runtimeSize) {
		return Math.max(MIN_PREVIEW_POINT_SIZE, (float) runtimeSize * PREVIEW_RUNTIME_POINT_SCALE);
	}

	/**
	 * The ratio of the mode's fixed pixel size to the display point size is clamped to a range
	 * whose upper end keeps the bitmap within 4096 per side. For example, a 400x200 preview allows
	 * 4096/400 = 10.24, capped to 10. A fixed size of 16 at 8 points then gives 2.0. The result is
	 * never below 0.25.
	 */
	private float computePreviewOversample(FontRenderMode renderMode, float displayPointSize, int previewWidth, int previewHeight) {
		float safeDisplayPointSize = Math.max(MIN_PREVIEW_POINT_SIZE, displayPointSize);
		float fixedPixelRatio = renderMode.fixedPixelSize() / safeDisplayPointSize;
		float maxByWidth = previewWidth <= 0 ? MIN_PREVIEW_OVERSAMPLE : (float) MAX_PREVIEW_BITMAP_SIDE / previewWidth;
		float maxByHeight = previewHeight <= 0 ? MIN_PREVIEW_OVERSAMPLE : (float) MAX_PREVIEW_BITMAP_SIDE / previewHeight;
		float maxSafeOversample = Math.max(MIN_PREVIEW_OVERSAMPLE,
				Math.min(MAX_PREVIEW_OVERSAMPLE, Math.min(maxByWidth, maxByHeight)));
		return Mth.clamp(fixedPixelRatio, MIN_PREVIEW_OVERSAMPLE, maxSafeOversample);
	}

	/**
	 * Binary search between the minimum and target point sizes. Each midpoint that fits raises the
	 * lower bound and becomes the best result; one that does not fit lowers the upper bound. For
	 * example, with target 32, the first mid is 17; if it fits, the next is 24.5. The target
	 * itself is never measured, and if even the minimum overflows, the minimum-size layout is
	 * returned anyway.
	 */
	private FittedPreviewText fitPreviewText(Font baseFont,
										 int fontStyle,
										 float oversample,
										 String[] sourceLines,
										 int availableWidth,
										 int availableHeight,
										 float targetPointSize,
										 PreviewModeProfile previewProfile) {
		float low = MIN_PREVIEW_POINT_SIZE;
		float high = Math.max(MIN_PREVIEW_POINT_SIZE, targetPointSize);
		FittedPreviewText best = measurePreviewText(baseFont,
				fontStyle,
				oversample,
				sourceLines,
				availableWidth,
				MIN_PREVIEW_POINT_SIZE,
				previewProfile);

		for (int i = 0; i < FIT_SEARCH_STEPS; i++) {
			float mid = (low + high) * 0.5f;
			FittedPreviewText candidate = measurePreviewText(baseFont,
					fontStyle,
					oversample,
					sourceLines,
					availableWidth,
					mid,
					previewProfile);
			if (candidate.totalHeight() <= availableHeight) {
				best = candidate;
				low = mid;
			} else {
				high = mid;
			}
		}

		if (best.totalHeight() > availableHeight) {
			return measurePreviewText(baseFont,
					fontStyle,
					oversample,
					sourceLines,
					availableWidth,
					MIN_PREVIEW_POINT_SIZE,
					previewProfile);
		}
		return best;
	}

	/**
	 * A 1x1 image supplies a Graphics2D with the same hints, so the FontMetrics match the ones
	 * used for drawing. The gap is 12% of the point size, at least 1, scaled by oversample. For
	 * example, 20 points at 1.0 gives round(2.4) = 2. Total height is lines times line height plus
	 * one gap between each pair of lines.
	 */
	private FittedPreviewText measurePreviewText(Font baseFont,
										 int fontStyle,
										 float oversample,
										 String[] sourceLines,
										 int availableWidth,
										 float pointSize,
										 PreviewModeProfile previewProfile) {
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = probe.createGraphics();
		try {
			applyRenderHints(graphics, previewProfile);
			Font previewFont = baseFont.deriveFont(fontStyle, pointSize * oversample);
			graphics.setFont(previewFont);
			FontMetrics metrics = graphics.getFontMetrics();
			List<String> wrappedLines = wrapLinesToWidth(sourceLines, metrics, availableWidth);
			int lineCount = Math.max(1, wrappedLines.size());
			int lineGap = Math.max(1, Math.round(Math.max(1.0f, pointSize * 0.12f) * oversample));
			int totalHeight = lineCount * metrics.getHeight() + Math.max(0, lineCount - 1) * lineGap;
			return new FittedPreviewText(pointSize, lineGap, wrappedLines, totalHeight);
		} finally {
			graphics.dispose();
		}
	}

	/**
	 * Greedy wrapping by code point, not by word. Each code point is appended and the whole line
	 * is re-measured. On overflow, that code point is removed, the line so far is emitted, and a
	 * new line starts with it. A single code point wider than the limit is emitted on its own
	 * line. Empty source lines stay as empty lines, and the result always has at least one line.
	 */
	private List<String> wrapLinesToWidth(String[] sourceLines, FontMetrics metrics, int maxWidth) {
		List<String> wrapped = new ArrayList<>();
		int safeWidth = Math.max(1, maxWidth);
		for (String sourceLine : sourceLines) {
			String line = sourceLine == null ? "" : sourceLine;
			if (line.isEmpty()) {
				wrapped.add("");
				continue;
			}

			StringBuilder current = new StringBuilder();
			int offset = 0;
			while (offset < line.length()) {
				int codePoint = line.codePointAt(offset);
				int charCount = Character.charCount(codePoint);
				current.appendCodePoint(codePoint);
				if (metrics.stringWidth(current.toString()) <= safeWidth) {
					offset += charCount;
					continue;
				}

				// current.length counts chars, so removing charCount drops a whole surrogate pair.
				current.setLength(Math.max(0, current.length() - charCount));
				if (!current.isEmpty()) {
					wrapped.add(current.toString());
				}
				current.setLength(0);
				current.appendCodePoint(codePoint);
				if (metrics.stringWidth(current.toString()) > safeWidth) {
					wrapped.add(current.toString());
					current.setLength(0);
				}
				offset += charCount;
			}

			// Adds the remainder, which can be empty after an oversized code point was emitted
			// alone.
			wrapped.add(current.toString());
		}

		if (wrapped.isEmpty()) {
			wrapped.add("");
		}
		return wrapped;
	}

	private void applyRenderHints(Graphics2D graphics, PreviewModeProfile previewProfile) {
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, previewProfile.textAntialiasHint());
		graphics.setRenderingHint(RenderingHints.KEY_RENDERING, previewProfile.renderingHint());
		graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, previewProfile.fractionalMetricsHint());
	}

	/**
	 * Scales the whole source into the given size using the mode's interpolation hint.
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

	private NativeImage toNativeImage(BufferedImage image) {
		NativeImage nativeImage = new NativeImage(image.getWidth(), image.getHeight(), true);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				nativeImage.setPixelABGR(x, y, argbToAbgr(image.getRGB(x, y)));
			}
		}
		return nativeImage;
	}

	/**
	 * Swaps the red and blue bytes and keeps alpha and green; for example, 0xFF112233 becomes
	 * 0xFF332211.
	 */
	private int argbToAbgr(int argb) {
		int a = (argb >>> 24) & 0xFF;
		int r = (argb >>> 16) & 0xFF;
		int g = (argb >>> 8) & 0xFF;
		int b = argb & 0xFF;
		return (a << 24) | (b << 16) | (g << 8) | r;
	}

	/**
	 * Locale.ROOT keeps the decimal separator stable. Sizes are rounded to two decimals, so values
	 * closer than 0.005 may share a fingerprint. Example: size 12.5, weight 0 and a 400x184 area
	 * give "path|12.50|0|modeId|400x184".
	 */
	private String buildFingerprint(FontProfile profile, int previewWidth, int previewHeight) {
		Path filePath = profile.filePath();
		return (filePath == null ? "" : filePath.toAbsolutePath().normalize()) + "|"
				+ String.format(Locale.ROOT, "%.2f", profile.size) + "|"
				+ profile.weight + "|"
				+ FontRuntime.getRenderMode().id + "|"
				+ previewWidth + "x" + previewHeight;
	}

	/**
	 * Clearing the fingerprint together with the texture keeps ensureTexture from reporting a
	 * cache hit after a release.
	 */
	private void releaseTexture() {
		Minecraft client = Minecraft.getInstance();
		if (client != null) {
			client.getTextureManager().release(PREVIEW_TEXTURE_ID);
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

	void invalidate() {
		releaseTexture();
	}

	/**
	 * Width and height are at least 1, so a collapsed area never yields a zero-sized image.
	 */
	private record PreviewLayout(int previewLeft, int previewTop, int previewRight, int previewBottom) {
		private int previewWidth() {
			return Math.max(1, this.previewRight - this.previewLeft);
		}

		private int previewHeight() {
			return Math.max(1, this.previewBottom - this.previewTop);
		}
	}

	private record FittedPreviewText(float pointSize, int lineGap, List<String> lines, int totalHeight) {
	}

	/**
	 * Maps each render mode to AWT hints: text antialiasing, rendering priority, fractional
	 * metrics, and downscale interpolation.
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

		PreviewModeProfile(Object textAntialiasHint,
				   Object renderingHint,
				   Object fractionalMetricsHint,
				   Object interpolationHint) {
			this.textAntialiasHint = textAntialiasHint;
			this.renderingHint = renderingHint;
			this.fractionalMetricsHint = fractionalMetricsHint;
			this.interpolationHint = interpolationHint;
		}

		private Object textAntialiasHint() {
			return this.textAntialiasHint;
		}

		private Object renderingHint() {
			return this.renderingHint;
		}

		private Object fractionalMetricsHint() {
			return this.fractionalMetricsHint;
		}

		private Object interpolationHint() {
			return this.interpolationHint;
		}

		/**
		 * PERFORMANCE and QUALITY map to the same-named profiles; every other mode uses BALANCED.
		 */
		private static PreviewModeProfile of(FontRenderMode renderMode) {
			return switch (renderMode) {
				case PERFORMANCE -> PERFORMANCE;
				case QUALITY -> QUALITY;
				default -> BALANCED;
			};
		}
	}
}
