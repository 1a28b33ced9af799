// Stand-in for Minecraft 1.21.x Mouse handler (intermediary net.minecraft.class_312): with no screen open a button
// press marks its binding pressed and counts it; with a screen open the click goes to the screen.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_312 {
    private final class_310 client;
    public double field_1795;
    public double field_1794;

    public class_312(class_310 client) {
        this.client = client;
    }

    public void method_1601(long window, class_11910 input, int action) {
        class_3675.class_306 key = class_3675.class_306.mouse(input.button());
        class_437 screen = client.field_1755;
        if (screen != null) {
            if (action == GLFW.GLFW_PRESS) {
                screen.method_25402(new class_11909(field_1795, field_1794, input), false);
            }
            return;
        }
        class_304.method_1416(key, action == GLFW.GLFW_PRESS);
        if (action == GLFW.GLFW_PRESS) {
            class_304.method_1420(key);
        }
    }
}
