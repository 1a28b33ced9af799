/*
 * Builds a class_395 provider from a profile's font file. It reads the file into a buffer and
 * opens it as a FreeType face with a Unicode charmap. The profile size goes through FontStorage
 * and the render mode to get the render size and oversample. Any bad input or load error returns
 * null instead of throwing, and whatever face or buffer was created by then is released.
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

/**
 * システムフォントファイルの読み込みを行うクラス。
 */
final class FontSystemGlyphLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("font-system-loader");

    private FontSystemGlyphLoader() {
    }

    /**
     * A null profile or mode, or a path that is not a readable .ttf or .otf file, returns null
     * before any buffer is allocated.
     */
    static class_390 load(FontProfile profile, FontRenderMode mode) {
        if (profile == null || mode == null) {
            return null;
        }

        Path fontFile = profile.filePath();
        if (!FontStorage.isReadableFontFile(fontFile)) {
            return null;
        }

        // The default size 25.0 becomes runtime size 2.0, which stays 2.0 in BALANCED, giving
        // render size 8 and oversample 4.0.
        double logicalSize = mode.effectiveRuntimeSize(FontStorage.userSizeToRuntimeSize(profile.size));
        int renderSize = mode.computeRenderSize(logicalSize);
        float oversample = mode.computeOversample(logicalSize, renderSize);

        ByteBuffer fontBuffer = null;
        FT_Face ftFace = null;

        try (InputStream inputStream = Files.newInputStream(fontFile)) {
            // The failure path frees this buffer with MemoryUtil.memFree; on success it goes to
            // the provider together with the face.
            fontBuffer = TextureUtil.readResource(inputStream);
            // Rewinding makes FreeType read the font data from its first byte.
            fontBuffer.rewind();

            // FreeType calls run while holding class_9111.field_51483, the same lock taken when
            // the face is released below.
            synchronized (class_9111.field_51483) {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PointerBuffer pointerBuffer = stack.mallocPointer(1);
                    // Each FreeType result code goes to method_59837 with a description before the
                    // face pointer or face is used.
                    int faultCode = FreeType.FT_New_Memory_Face(class_9111.method_56143(), fontBuffer, 0L, pointerBuffer);
                    class_9111.method_59837(faultCode, "Initializing runtime font face");
                    ftFace = FT_Face.create(pointerBuffer.get());
                }
                int charmapFault = FreeType.FT_Select_Charmap(ftFace, FreeType.FT_ENCODING_UNICODE);
                class_9111.method_59837(charmapFault, "Finding unicode charmap");
            }

            // On success the buffer and face belong to the provider, so nothing is freed here.
            return new class_395(fontBuffer, ftFace, renderSize, oversample, 0.0F, 0.0F, "");
        } catch (Exception exception) {
            // ftFace stays null until FT_Face.create succeeds, so only a created face is released,
            // even when the charmap step fails.
            if (ftFace != null) {
                synchronized (class_9111.field_51483) {
                    FreeType.FT_Done_Face(ftFace);
                }
            }
            if (fontBuffer != null) {
                MemoryUtil.memFree(fontBuffer);
            }
            LOGGER.warn("Failed to load runtime font {}: {}", fontFile, exception.toString());
            return null;
        }
    }
}
