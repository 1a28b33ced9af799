// Stand-in for Minecraft 1.21.x FreeTypeUtil (intermediary net.minecraft.class_9111): one FreeType library,
// created on first use through LWJGL, its lock, and the error check.
package net.minecraft;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.freetype.FreeType;

public final class class_9111 {
    public static final Object field_51483 = new Object();
    private static long library;

    private class_9111() {
    }

    public static long method_56143() {
        synchronized (field_51483) {
            if (library == 0L) {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PointerBuffer pointer = stack.mallocPointer(1);
                    method_59837(FreeType.FT_Init_FreeType(pointer), "Initializing FreeType library");
                    library = pointer.get();
                }
            }
            return library;
        }
    }

    public static void method_59837(int errorCode, String action) {
        if (errorCode != 0) {
            throw new IllegalStateException("FreeType error: " + FreeType.FT_Error_String(errorCode) + " (" + action + ")");
        }
    }
}
