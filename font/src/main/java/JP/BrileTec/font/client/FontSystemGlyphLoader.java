/*
 * Builds a runtime glyph provider from a user font profile. It validates the file through
 * FontStorage, converts the profile size through the render mode into an integer render size and
 * an oversample factor, then opens the file with FreeType under a shared lock and wraps the face
 * in class_395. Each failure returns null.
 */
package JP.BrileTec.font.client;

import com.mojang.blaze3d.platform.TextureUtil;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_390;
import net.minecraft.class_395;
import net.minecraft.class_9111;
import net.minecraft.class_9243;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.freetype.FT_Face;
import org.lwjgl.util.freetype.FreeType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class FontSystemGlyphLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("font-system-loader");

    private FontSystemGlyphLoader() {
    }

    /**
     * Returns null when any argument is null or the file is not a supported, readable font.
     */
    static class_390.class_9241 loadConditionalProvider(FontProfile profile, FontRenderMode mode, FontAntialiasingMode antialiasing) {
        if (profile == null || mode == null || antialiasing == null) {
            return null;
        }
        Path file = profile.filePath();
        if (file == null || !FontStorage.isSupportedFontFile(file) || !FontStorage.isReadableFontFile(file)) {
            return null;
        }

        // Chain of conversions: user size to runtime size (divided by 12.5, minimum 0.5), adjusted
        // by the mode, then turned into the render size and oversample factor.
        double effectiveSize = mode.effectiveRuntimeSize(FontStorage.userSizeToRuntimeSize(profile.size));
        int renderSize = mode.computeRenderSize(effectiveSize, antialiasing);
        float oversample = mode.computeOversample(effectiveSize, renderSize, antialiasing);
        class_390 provider = loadProvider(file.toAbsolutePath().normalize(), renderSize, oversample);
        if (provider == null) {
            return null;
        }
        LOGGER.info("Loaded runtime font {} (mode={}, antialiasing={}, renderSize={}, oversample={})",
                file.getFileName(), mode.id, antialiasing.id, renderSize, oversample);
        return new class_390.class_9241(provider, class_9243.class_9244.field_49118);
    }

    private static class_390 loadProvider(Path path, float size, float oversample) {
        FT_Face face = null;
        ByteBuffer fontMemory = null;
        try (InputStream inputStream = Files.newInputStream(path)) {
            fontMemory = TextureUtil.readResource(inputStream);
            // Rewinds the buffer so FreeType reads the font data from its start.
            fontMemory.rewind();
            // All FreeType calls here hold the lock on class_9111.field_51483; method_59837
            // receives each FreeType return code along with a message naming the step.
            synchronized (class_9111.field_51483) {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PointerBuffer facePointer = stack.mallocPointer(1);
                    class_9111.method_59837(FreeType.FT_New_Memory_Face(class_9111.method_56143(), fontMemory, 0L, facePointer), "Initializing runtime font face");
                    face = FT_Face.create(facePointer.get());
                }
                String format = FreeType.FT_Get_Font_Format(face);
                // Only TrueType and CFF faces are accepted; any other format throws into the catch
                // block below, which releases the face.
                if (!"TrueType".equals(format) && !"CFF".equals(format)) {
                    throw new IllegalArgumentException("Unsupported font format: " + format);
                }
                class_9111.method_59837(FreeType.FT_Select_Charmap(face, FreeType.FT_ENCODING_UNICODE), "Finding unicode charmap");
            }
            // On success neither the buffer nor the face is freed here; both are passed to
            // class_395.
            return new class_395(fontMemory, face, size, oversample, 0.0F, 0.0F, "");
        } catch (Exception exception) {
            // Releases the face under the same lock, then frees the buffer that readResource
            // allocated.
            synchronized (class_9111.field_51483) {
                if (face != null) {
                    FreeType.FT_Done_Face(face);
                }
            }
            if (fontMemory != null) {
                MemoryUtil.memFree(fontMemory);
            }
            LOGGER.warn("Failed to load runtime font {}: {}", path, exception.toString());
            return null;
        }
    }
}
