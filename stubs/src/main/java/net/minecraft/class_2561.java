// Stand-in for Minecraft 1.21.x Text (intermediary net.minecraft.class_2561): literal and translatable text whose
// string is resolved through the current Language when it is read.
package net.minecraft;

import java.util.Arrays;

public final class class_2561 implements class_5348 {
    private final String literal;
    private final String key;
    private final Object[] args;

    private class_2561(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public static class_2561 method_43470(String text) {
        return new class_2561(text, null, new Object[0]);
    }

    public static class_2561 method_43471(String key) {
        return new class_2561(null, key, new Object[0]);
    }

    public static class_2561 method_43469(String key, Object... args) {
        return new class_2561(null, key, args);
    }

    @Override
    public String method_10851() {
        if (key == null) {
            return literal;
        }
        String format = class_2477.method_10517().method_4679(key, key);
        Object[] values = Arrays.stream(args)
                .map(arg -> arg instanceof class_5348 text ? text.method_10851() : String.valueOf(arg))
                .toArray();
        try {
            // String.format takes any Java conversion here, while the game's translatable text
            // only handles %s, %n$s and %%.
            return String.format(format, values);
        } catch (RuntimeException ignored) {
            return format;
        }
    }

    public class_5481 method_30937() {
        return class_2477.method_10517().method_30934(this);
    }

    @Override
    public String toString() {
        return method_10851();
    }
}
