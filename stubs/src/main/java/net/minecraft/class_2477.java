// Stand-in for Minecraft 1.21.x Language (intermediary net.minecraft.class_2477): the current translation table.
// The game's own table holds only the game's few strings; a resource reload replaces it with a fresh one.
package net.minecraft;

import java.util.Map;

public abstract class class_2477 {
    private static volatile class_2477 instance = create();

    public static class_2477 method_10517() {
        return instance;
    }

    public static void method_29427(class_2477 language) {
        instance = language;
    }

    static class_2477 create() {
        // A fixed table stands in for the game's loaded en_us strings, so every other key falls
        // back to its default.
        Map<String, String> strings = Map.of(
                "key.keyboard.f7", "F7",
                "key.keyboard.f8", "F8",
                "key.keyboard.unknown", "Not Bound",
                // SimpleGuiAPI's own labels, as its resource pack serves them.
                "simpleguiapi.value.on", "On",
                "simpleguiapi.value.off", "Off",
                "simpleguiapi.button.save", "Save",
                "simpleguiapi.button.reset", "Reset",
                "simpleguiapi.button.close", "Close");
        return new class_2477() {
            @Override
            public String method_4679(String key, String defaultValue) {
                return strings.getOrDefault(key, defaultValue);
            }

            @Override
            public boolean method_4678(String key) {
                return strings.containsKey(key);
            }

            @Override
            public boolean method_29428() {
                return false;
            }

            // The whole string comes back in the default style here, so any style on the text is
            // dropped, unlike the game, which keeps each part's style.
            @Override
            public class_5481 method_30934(class_5348 text) {
                String value = text.method_10851();
                return new class_5481() {
                    @Override
                    public String text() {
                        return value;
                    }

                    @Override
                    public class_2583 style() {
                        return class_2583.field_24360;
                    }
                };
            }
        };
    }

    public abstract String method_4679(String key, String defaultValue);

    public abstract boolean method_4678(String key);

    public abstract boolean method_29428();

    public abstract class_5481 method_30934(class_5348 text);
}
