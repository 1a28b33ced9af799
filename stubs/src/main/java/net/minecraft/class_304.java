// Stand-in for Minecraft 1.21.x KeyBinding (intermediary net.minecraft.class_304): a named key with a category,
// the game's key-to-binding map, pressed state and press count.
package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class class_304 {
    private static final Map<String, class_304> KEYS_BY_ID = new HashMap<>();
    private static final Map<class_3675.class_306, class_304> KEY_TO_BINDINGS = new HashMap<>();

    private final String translationKey;
    private final class_11900 category;
    private class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.boundKey = class_3675.class_306.keyboard(code);
        this.category = category;
        KEYS_BY_ID.put(translationKey, this);
        KEY_TO_BINDINGS.put(boundKey, this);
    }

    public static void method_1420(class_3675.class_306 key) {
        class_304 binding = KEY_TO_BINDINGS.get(key);
        if (binding != null) {
            binding.timesPressed++;
        }
    }

    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        class_304 binding = KEY_TO_BINDINGS.get(key);
        if (binding != null) {
            binding.pressed = pressed;
        }
    }

    public static void method_1437() {
        for (class_304 binding : KEYS_BY_ID.values()) {
            binding.pressed = false;
            binding.timesPressed = 0;
        }
    }

    public static void method_1426() {
        KEY_TO_BINDINGS.clear();
        for (class_304 binding : KEYS_BY_ID.values()) {
            KEY_TO_BINDINGS.put(binding.boundKey, binding);
        }
    }

    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    public boolean method_1434() {
        return pressed;
    }

    /**
     * Only the key code is compared here; the game matches against the scancode when the key code
     * is unknown.
     */
    public boolean method_1417(class_11908 event) {
        return boundKey.equals(class_3675.class_306.keyboard(event.key()));
    }

    public boolean method_1433(class_11909 click) {
        return boundKey.equals(class_3675.class_306.mouse(click.buttonInfo().button()));
    }

    public String method_1431() {
        return translationKey;
    }

    public class_3675.class_306 boundKey() {
        return boundKey;
    }

    public void method_1422(class_3675.class_306 key) {
        boundKey = key;
    }

    public record class_11900(class_2960 id) {
        private static final Set<class_2960> REGISTERED = new HashSet<>();

        public static class_11900 method_74698(class_2960 id) {
            synchronized (REGISTERED) {
                if (!REGISTERED.add(id)) {
                    throw new IllegalArgumentException("Category '" + id + "' is already registered.");
                }
            }
            return new class_11900(id);
        }
    }
}
