package JP.BrileTec.font.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import JP.BrileTec.font.FontTestGame;
import JP.BrileTec.font.fabric.client.FontSimpleGuiScreen;

import java.nio.file.Path;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// F7 (or a mouse button bound to the key) opens the settings screen, but not over another screen, and a press
// counted before the screen opened does not reopen it on the tick after it is closed.
class OpenSettingsScreenTest {
    @TempDir
    Path gameDir;

    @Test
    void openKeyOpensTheSettingsScreen() {
        class_310 client = FontTestGame.start(gameDir);

        FontTestGame.run(client, "key 296");
        assertInstanceOf(FontSimpleGuiScreen.class, client.field_1755);
        // Escape closes the screen, and a tick follows before the check.
        FontTestGame.run(client, "esc", "tick");
        assertNull(client.field_1755);

        class_437 other = new class_437(class_2561.method_43470("Other")) {
        };
        client.method_1507(other);
        // With another screen open, the key must leave that screen in place.
        FontTestGame.run(client, "key 296", "tick");
        assertSame(other, client.field_1755);
        FontTestGame.run(client, "esc", "tick");
        assertNull(client.field_1755);

        // Opens the screen, goes to the key list, binds key.font.open_screen to mouse 3 and
        // closes; the press counted while open must not reopen it.
        FontTestGame.run(client, "key 296", "click keys", "click key.font.open_screen", "mouse 3", "esc", "tick");
        assertNull(client.field_1755);
        // The old key no longer opens the screen; the new mouse binding does.
        FontTestGame.run(client, "key 296");
        assertNull(client.field_1755);
        FontTestGame.run(client, "mouse 3");
        assertInstanceOf(FontSimpleGuiScreen.class, client.field_1755);
    }
}
