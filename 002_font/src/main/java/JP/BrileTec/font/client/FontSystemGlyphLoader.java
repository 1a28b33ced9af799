/*
 * Builds a glyph provider from a user-chosen font file on disk. loadConditionalProvider checks the
 * profile and file, then derives the render size and oversample from the profile size and the
 * render and antialiasing modes. It passes these to loadProvider, which reads the whole file into
 * native memory and opens it as a FreeType face while holding the shared library lock. Validation
 * and load failures return null rather than throwing, so callers must treat null as "no runtime
 * font".
 */
package JP.BrileTec.font.client;

import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.TrueTypeGlyphProvider;
import com.mojang.blaze3d.platform.TextureUtil;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.font.FontOption;
import net.minecraft.client.gui.font.providers.FreeTypeUtil;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.freetype.FT_Face;
import org.lwjgl.util.freetype.FreeType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class FontSystemGlyphLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("font-system-loader");

    private FontSystemGlyphLoader() {}

    /**
     * Returns the provider wrapped with an always-passing filter, so it applies whatever the font
     * options are. Returns null when any argument is null, the profile has no path, the path fails
     * FontStorage's support or readability check, or loadProvider fails.
     */
    static GlyphProvider.Conditional loadConditionalProvider(
            FontProfile fontProfile,
            FontRenderMode renderMode,
            FontAntialiasingMode antialiasingMode
    ) {
        if (fontProfile == null || renderMode == null || antialiasingMode == null) {
            return null;
        }

        final var fontPath = fontProfile.filePath();

        if (fontPath == null
                || !FontStorage.isSupportedFontFile(fontPath)
                || !FontStorage.isReadableFontFile(fontPath)
        ) {
            return null;
        }

        // Sizes are derived in three steps. The profile's user size becomes a runtime size, and
        // the render mode then adjusts it. The render size and oversample are computed from that
        // adjusted size and the antialiasing mode, and the success log reports these final values.
        final var fontSize = FontStorage.userSizeToRuntimeSize(fontProfile.size);
        final var effectiveFontSize = renderMode.effectiveRuntimeSize(fontSize);
        final var renderFontSize = renderMode.computeRenderSize(
                effectiveFontSize,
                antialiasingMode
        );

        final var oversample = renderMode.computeOversample(
                effectiveFontSize,
                renderFontSize,
                antialiasingMode
        );

        // The path is made absolute and normalized before it is opened, so a failure log names the
        // resolved location.
        final var provider = loadProvider(
                fontPath.toAbsolutePath().normalize(),
                renderFontSize,
                oversample
        );

        if (provider == null) {
            return null;
        }

        LOGGER.info(
                "Loaded runtime font {} (mode={}, antialiasing={}, renderSize={}, oversample={})",
                fontPath.getFileName(),
                renderMode.id,
                antialiasingMode.id,
                renderFontSize,
                oversample
        );

        return new GlyphProvider.Conditional(
                provider,
                FontOption.Filter.ALWAYS_PASS
        );
    }

    private static GlyphProvider loadProvider(
            Path fontPath,
            float fontSize,
            float oversample
    ) {
        FT_Face fontFace = null;
        ByteBuffer fontBuffer = null;

        try {
            // The stream is only needed to fill the buffer; on success the buffer outlives this
            // block.
            try (InputStream inputStream = Files.newInputStream(fontPath)) {
                // The whole file lands in a native buffer, which the catch block releases with
                // MemoryUtil.memFree if a later step fails.
                fontBuffer = TextureUtil.readResource(inputStream);
                // Rewinding makes FreeType read the font from its first byte.
                fontBuffer.rewind();

                // All FreeType calls go through one shared library handle, so face creation, the
                // format check and charmap selection all run under the shared lock.
                synchronized (FreeTypeUtil.LIBRARY_LOCK) {
                    try (MemoryStack stack = MemoryStack.stackPush()) {
                        final PointerBuffer fontFacePointer = stack.mallocPointer(1);

                        // FT_New_Memory_Face opens face index 0 directly from fontBuffer without
                        // copying it, so the buffer must stay alive for as long as the face does.
                        FreeTypeUtil.assertError(
                                FreeType.FT_New_Memory_Face(
                                        FreeTypeUtil.getLibrary(),
                                        fontBuffer,
                                        0L,
                                        fontFacePointer
                                ),
                                "Initializing runtime font face"
                        );

                        // The face is assigned as soon as it exists so the catch block can release
                        // it if a later check throws.
                        fontFace = FT_Face.create(fontFacePointer.get());
                    }

                    final var fontFormat = FreeType.FT_Get_Font_Format(fontFace);

                    // Only TrueType and CFF outlines are accepted; any other format throws here
                    // and takes the cleanup path.
                    if (!"TrueType".equals(fontFormat) && !"CFF".equals(fontFormat)) {
                        throw new IllegalArgumentException(
                                "Unsupported font format: " + fontFormat
                        );
                    }

                    // Glyphs are looked up by Unicode code point, so a font without a Unicode
                    // charmap fails here.
                    FreeTypeUtil.assertError(
                            FreeType.FT_Select_Charmap(
                                    fontFace,
                                    FreeType.FT_ENCODING_UNICODE
                            ),
                            "Finding unicode charmap"
                    );
                }

                // On success, ownership of both the buffer and the face passes to the provider, so
                // neither is released here.
                return new TrueTypeGlyphProvider(
                        fontBuffer,
                        fontFace,
                        fontSize,
                        oversample,
                        0.0f,
                        0.0f,
                        ""
                );
            }
        } catch (Exception exception) {
            // Release native resources acquired before the failure
            synchronized (FreeTypeUtil.LIBRARY_LOCK) {
                // The face is released before the buffer because the face reads from the buffer's
                // memory.
                if (fontFace != null) {
                    FreeType.FT_Done_Face(fontFace);
                }
            }

            if (fontBuffer != null) {
                MemoryUtil.memFree(fontBuffer);
            }

            LOGGER.warn(
                    "Failed to load runtime font {}: {}",
                    fontPath,
                    exception.toString()
            );

            // Null tells loadConditionalProvider to skip this font.
            return null;
        }
    }
}
