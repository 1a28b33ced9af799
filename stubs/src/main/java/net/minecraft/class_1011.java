// Stand-in for Minecraft 1.21.x NativeImage (intermediary net.minecraft.class_1011): ABGR pixels kept in memory.
package net.minecraft;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    public void method_4305(int x, int y, int abgr) {
        // Unlike NativeImage, there is no bounds check, so an x past the width writes into the
        // next row.
        pixels[y * width + x] = abgr;
    }

    public int method_4315(int x, int y) {
        return pixels[y * width + x];
    }

    @Override
    public void close() {
        pixels = new int[0];
    }
}
