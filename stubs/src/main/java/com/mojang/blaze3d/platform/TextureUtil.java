// Stand-in for Minecraft 1.21.x com.mojang.blaze3d.platform.TextureUtil: reads a stream into a direct buffer.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

public final class TextureUtil {
    private TextureUtil() {
    }

    public static ByteBuffer readResource(InputStream inputStream) throws IOException {
        byte[] bytes = inputStream.readAllBytes();
        ByteBuffer buffer = MemoryUtil.memAlloc(bytes.length);
        buffer.put(bytes);
        buffer.flip();
        return buffer;
    }
}
