// Stand-in for Minecraft 1.21.x NativeImageBackedTexture (intermediary net.minecraft.class_1043): keeps its image.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 extends class_1044 {
    private final Supplier<String> name;
    private class_1011 image;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.name = name;
        this.image = image;
    }

    /**
     * Does nothing here; the game uploads the image to its GPU texture.
     */
    public void method_4524() {
    }

    public class_1011 method_4525() {
        return image;
    }

    @Override
    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
    }
}
