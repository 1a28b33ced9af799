// Stand-in for Minecraft 1.21.x FontStorage (intermediary net.minecraft.class_377): one font id's providers, in the
// order the text renderer asks them for glyphs.
package net.minecraft;

import java.util.List;

public class class_377 {
    public final class_2960 id;
    public final List<class_390.class_9241> providers;

    public class_377(class_2960 id, List<class_390.class_9241> providers) {
        this.id = id;
        this.providers = List.copyOf(providers);
    }
}
