/*
 * Turns a profile's font file into a class_395 glyph provider through FreeType, or returns null.
 * Sizes come from FontStorage and FontRenderMode, and the file bytes are read into a buffer. The
 * face is created and given a Unicode charmap while holding class_9111.field_51483. On success the
 * buffer and face are passed to class_395; on any exception, whatever was allocated is released
 * here.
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

    static class_390 load(FontProfile profile, FontRenderMode mode, FontAntialiasingMode antialiasing) {
        if (profile == null || mode == null || antialiasing == null) {
            return null;
        }

        Path path = profile.filePath();
        // This check also rejects a null path, so a profile with no file yields null.
        if (!FontStorage.isReadableFontFile(path)) {
            return null;
        }

        // With the default size 25.0, BALANCED and STANDARD, the runtime size is 2.0, the render
        // size is max(2, min(20, 8)) = 8, and the oversample is sqrt(2), about 1.41.
        double runtimeSize = mode.effectiveRuntimeSize(FontStorage.userSizeToRuntimeSize(profile.size));
        int renderSize = mode.computeRenderSize(runtimeSize, antialiasing);
        float oversample = mode.computeOversample(runtimeSize, renderSize, antialiasing);

        FT_Face face = null;
        ByteBuffer memory = null;
        try (InputStream input = Files.newInputStream(path)) {
            memory = TextureUtil.readResource(input);
            // Puts the position back at 0 before FreeType reads the buffer.
            memory.rewind();
            synchronized (class_9111.field_51483) {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PointerBuffer pointer = stack.mallocPointer(1);
                    class_9111.method_59837(
                            FreeType.FT_New_Memory_Face(class_9111.method_56143(), memory, 0L, pointer),
                            "Initializing runtime font face"
                    );
                    face = FT_Face.create(pointer.get());
                }
                // If selecting the charmap fails, face is already set, so the catch block frees
                // it.
                class_9111.method_59837(FreeType.FT_Select_Charmap(face, FreeType.FT_ENCODING_UNICODE), "Finding unicode charmap");
            }

            class_395 glyphProvider = new class_395(memory, face, renderSize, oversample, 0.0f, 0.0f, "");
            LOGGER.info(
                    "Loaded runtime font {} (mode={}, antialiasing={}, renderSize={}, oversample={})",
                    path.getFileName(),
                    mode.id,
                    antialiasing.id,
                    renderSize,
                    oversample
            );
            return glyphProvider;
        } catch (Exception exception) {
            // The face is released under the same monitor used to create it; when
            // FT_New_Memory_Face itself failed, face is still null and only the buffer is freed.
            if (face != null) {
                synchronized (class_9111.field_51483) {
                    FreeType.FT_Done_Face(face);
                }
            }
            if (memory != null) {
                MemoryUtil.memFree(memory);
            }
            LOGGER.warn("Failed to load runtime font {}: {}", path.getFileName(), exception.toString());
            return null;
        }
    }
}
