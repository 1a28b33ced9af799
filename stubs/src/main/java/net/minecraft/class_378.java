// Stand-in for Minecraft 1.21.x FontManager (intermediary net.minecraft.class_378): a resource reload rebuilds the
// font sets; minecraft:default starts from the game's own provider.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class class_378 {
    public static final class_2960 DEFAULT_FONT = class_2583.DEFAULT_FONT;
    public static final class_390 GAME_PROVIDER = new class_390() {
        @Override
        public String toString() {
            return "minecraft:default bitmap provider";
        }
    };

    private final Map<class_2960, class_377> fontSets = new HashMap<>();

    public void reload() {
        for (class_377 set : fontSets.values()) {
            for (class_390.class_9241 provider : set.providers) {
                if (provider.provider() != GAME_PROVIDER) {
                    provider.provider().close();
                }
            }
        }
        fontSets.clear();
        List<class_390.class_9241> providers = new ArrayList<>();
        // Only the fixed game provider goes in here; the game builds every font set from the font
        // JSON files in the resource packs.
        providers.add(new class_390.class_9241(GAME_PROVIDER, class_9243.class_9244.field_49118));
        fontSets.put(DEFAULT_FONT, method_72785(DEFAULT_FONT, providers, Set.of()));
    }

    public class_377 method_72785(class_2960 id, List<class_390.class_9241> providers, Set<class_9243> filters) {
        return new class_377(id, providers);
    }

    public class_377 getFontSet(class_2960 id) {
        return fontSets.get(id);
    }
}
