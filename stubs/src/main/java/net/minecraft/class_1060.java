// Stand-in for Minecraft 1.21.x TextureManager (intermediary net.minecraft.class_1060): textures by identifier.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 previous = textures.put(id, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    public void method_4615(class_2960 id) {
        class_1044 texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    /**
     * A missing id gives null here; the game loads and registers a texture for it instead.
     */
    public class_1044 method_4619(class_2960 id) {
        return textures.get(id);
    }
}
