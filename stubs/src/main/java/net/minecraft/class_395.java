// Stand-in for Minecraft 1.21.x TrueTypeFont provider (intermediary net.minecraft.class_395): keeps the FreeType
// face with its size and oversample, and sets the face's pixel size from them as the game does.
package net.minecraft;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.freetype.FT_Face;
import org.lwjgl.util.freetype.FreeType;

public class class_395 implements class_390 {
    public final ByteBuffer buffer;
    public final FT_Face face;
    public final float size;
    public final float oversample;

    public class_395(ByteBuffer buffer, FT_Face face, float size, float oversample, float shiftX, float shiftY, String excluded) {
        this.buffer = buffer;
        this.face = face;
        this.size = size;
        this.oversample = oversample;
        int pixels = Math.round(size * oversample);
        synchronized (class_9111.field_51483) {
            class_9111.method_59837(FreeType.FT_Set_Pixel_Sizes(face, pixels, pixels), "Setting font size");
        }
    }

    @Override
    public String toString() {
        return "TrueType provider " + face.family_nameString() + " (size " + size + ", oversample " + oversample + ")";
    }

    @Override
    public void close() {
        synchronized (class_9111.field_51483) {
            FreeType.FT_Done_Face(face);
        }
        MemoryUtil.memFree(buffer);
    }
}
