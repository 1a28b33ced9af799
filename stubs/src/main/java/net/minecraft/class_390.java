// Stand-in for Minecraft 1.21.x Font glyph provider (intermediary net.minecraft.class_390) and its filtered pair
// class_9241.
package net.minecraft;

public interface class_390 extends AutoCloseable {
    @Override
    default void close() {
    }

    record class_9241(class_390 provider, class_9243.class_9244 filter) {
    }
}
