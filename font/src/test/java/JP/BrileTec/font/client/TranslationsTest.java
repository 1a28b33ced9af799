package JP.BrileTec.font.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import JP.BrileTec.font.FontTestGame;

import java.nio.file.Path;

import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The mod's English strings sit over the game's language, are put back when the settings screen opens after a
// reload replaced the language, and stand in for a language that has no file of its own.
class TranslationsTest {
    @TempDir
    Path gameDir;

    private static String translated(String key) {
        return class_2561.method_43471(key).method_10851();
    }

    @Test
    void modStringsResolveOverTheGameLanguage() {
        class_310 client = FontTestGame.start(gameDir);
        assertEquals("Open Font Settings", translated("key.font.open_screen"));
        // The game's own keys still resolve, so the mod's strings sit over the language rather
        // than replace it.
        assertEquals("F7", translated("key.keyboard.f7"));

        FontTestGame.run(client, "reload");
        // A reload replaced the language and dropped the mod's strings; opening the screen puts
        // them back.
        assertEquals("key.font.open_screen", translated("key.font.open_screen"));
        FontTestGame.run(client, "key 296");
        assertEquals("Open Font Settings", translated("key.font.open_screen"));
        assertEquals("Font Settings", client.field_1755.method_25440().method_10851());
        assertEquals("F7", translated("key.keyboard.f7"));
        FontTestGame.run(client, "esc");

        // de_de has no mod language file, so the English strings stand in for it.
        client.field_1690.field_1883 = "de_de";
        FontTestGame.run(client, "reload", "key 296");
        assertEquals("Open Font Settings", translated("key.font.open_screen"));
    }
}
