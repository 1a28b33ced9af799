/*
 * Turns a user-chosen font file on disk into a glyph provider the game's text renderer can use.
 * loadConditionalProvider checks the profile and file, then derives a render size and oversample
 * from the render mode. loadProvider reads the whole file into native memory and opens a FreeType
 * face on it while holding the shared FreeType lock. It then checks the font format and selects
 * the Unicode charmap. Any failure frees the face and buffer, logs a warning and returns null, so
 * callers never see an exception.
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

	private FontSystemGlyphLoader() {
	}

	/**
	 * Returns null when the profile or mode is null, when the file is unsupported or unreadable,
	 * or when loading fails. ALWAYS_PASS makes the provider apply no matter which font options are
	 * set.
	 */
	static GlyphProvider.Conditional loadConditionalProvider(FontProfile profile, FontRenderMode renderMode) {
		if (profile == null || renderMode == null) {
			return null;
		}
		Path fontPath = profile.filePath();
		if (fontPath == null || !FontStorage.isSupportedFontFile(fontPath) || !FontStorage.isReadableFontFile(fontPath)) {
			return null;
		}

		// The user size becomes a runtime size, which the mode then adjusts; render size and
		// oversample are both derived from that adjusted value.
		double runtimeSize = renderMode.effectiveRuntimeSize(FontStorage.userSizeToRuntimeSize(profile.size));
		int renderSize = renderMode.computeRenderSize(runtimeSize);
		float oversample = renderMode.computeOversample(runtimeSize, renderSize);
		GlyphProvider provider = loadProvider(fontPath.toAbsolutePath().normalize(), renderSize, oversample);
		if (provider == null) {
			return null;
		}
		return new GlyphProvider.Conditional(provider, FontOption.Filter.ALWAYS_PASS);
	}

	private static GlyphProvider loadProvider(Path fontPath, float size, float oversample) {
		FT_Face face = null;
		ByteBuffer fontMemory = null;
		try (InputStream stream = Files.newInputStream(fontPath)) {
			fontMemory = TextureUtil.readResource(stream);
			// Rewinds so FreeType reads the font from the first byte of the buffer.
			fontMemory.rewind();
			// The FreeType library handle is shared with the game's own font loading, so every
			// call into it here runs under the same lock.
			synchronized (FreeTypeUtil.LIBRARY_LOCK) {
				try (MemoryStack memoryStack = MemoryStack.stackPush()) {
					PointerBuffer buffer = memoryStack.mallocPointer(1);
					int error = FreeType.FT_New_Memory_Face(FreeTypeUtil.getLibrary(), fontMemory, 0L, buffer);
					FreeTypeUtil.assertError(error, "Initializing runtime font face");
					face = FT_Face.create(buffer.get());
				}
				String fontFormat = FreeType.FT_Get_Font_Format(face);
				// Only TrueType and CFF faces are accepted; any other format throws and goes to
				// the cleanup path.
				if (!"TrueType".equals(fontFormat) && !"CFF".equals(fontFormat)) {
					throw new IllegalArgumentException("Unsupported font format: " + fontFormat);
				}
				int error = FreeType.FT_Select_Charmap(face, FreeType.FT_ENCODING_UNICODE);
				FreeTypeUtil.assertError(error, "Finding unicode charmap");
			}
			// On success the buffer and face are handed to the provider and are not freed here.
			return new TrueTypeGlyphProvider(fontMemory, face, size, oversample, 0.0F, 0.0F, "");
		} catch (Exception e) {
			synchronized (FreeTypeUtil.LIBRARY_LOCK) {
				if (face != null) {
					FreeType.FT_Done_Face(face);
				}
			}
			if (fontMemory != null) {
				MemoryUtil.memFree(fontMemory);
			}
			LOGGER.warn("Failed to load runtime font {}: {}", fontPath, e.toString());
			return null;
		}
	}
}
