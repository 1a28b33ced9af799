// Stand-in for Minecraft 1.21.x InputUtil (intermediary net.minecraft.class_3675): input types and keys.
package net.minecraft;

public final class class_3675 {
    private class_3675() {
    }

    public enum class_307 {
        field_1668,
        field_1671,
        field_1672
    }

    public record class_306(class_307 type, int code) {
        public static class_306 keyboard(int code) {
            return new class_306(class_307.field_1668, code);
        }

        public static class_306 mouse(int button) {
            return new class_306(class_307.field_1672, button);
        }

        public String method_1441() {
            // Button 0 gives key.mouse.1 here; the game names buttons 0 to 2 key.mouse.left, right
            // and middle.
            return type == class_307.field_1672 ? "key.mouse." + (code + 1) : keyName(code);
        }

        private static String keyName(int code) {
            if (code >= 290 && code <= 314) {
                return "key.keyboard.f" + (code - 289);
            }
            if (code >= 32 && code < 127) {
                return "key.keyboard." + Character.toLowerCase((char) code);
            }
            return "key.keyboard.unknown";
        }
    }
}
