// Stand-in for Minecraft 1.21.x AbstractTexture (intermediary net.minecraft.class_1044).
package net.minecraft;

public abstract class class_1044 implements AutoCloseable {
    /**
     * Releases nothing, unlike Minecraft's texture close.
     */
    @Override
    public void close() {
    }
}
