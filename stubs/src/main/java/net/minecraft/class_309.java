// Stand-in for Minecraft 1.21.x Keyboard handler (intermediary net.minecraft.class_309): with no screen open a key
// press marks its binding pressed and counts it; with a screen open the key goes to the screen.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_309 {
    private final class_310 client;

    public class_309(class_310 client) {
        this.client = client;
    }

    public void method_1466(long window, int action, class_11908 event) {
        class_3675.class_306 key = class_3675.class_306.keyboard(event.key());
        class_437 screen = client.field_1755;
        if (screen != null) {
            if (action == GLFW.GLFW_PRESS) {
                screen.method_25404(event);
            }
            return;
        }
        class_304.method_1416(key, action != GLFW.GLFW_RELEASE);
        if (action == GLFW.GLFW_PRESS) {
            class_304.method_1420(key);
        }
    }
}
