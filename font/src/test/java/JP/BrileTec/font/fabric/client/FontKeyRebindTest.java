/*
 * Opens the settings screen with key 296, rebinds the open key to 297 in the Keys tab, and checks
 * that only the new key opens the screen.
 */
package JP.BrileTec.font.fabric.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import JP.BrileTec.font.FontTestGame;

import java.nio.file.Path;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The Keys tab captures a new key for opening the screen; the old key no longer opens it.
class FontKeyRebindTest {
    @TempDir
    Path gameDir;

    @Test
    void capturedKeyReplacesTheOpenKey() {
        class_310 client = FontTestGame.start(gameDir);

        FontTestGame.run(client, "key 296");
        assertInstanceOf(FontSimpleGuiScreen.class, client.field_1755);
        // After 297 is captured, the remaining presses, including the old key 296 followed by a
        // tick, must leave no screen open.
        FontTestGame.run(client, "click keys", "click key.font.open_screen", "key 297", "key 256", "key 296", "tick");
        assertNull(client.field_1755);

        FontTestGame.run(client, "key 297");
        assertInstanceOf(FontSimpleGuiScreen.class, client.field_1755);
    }
}
