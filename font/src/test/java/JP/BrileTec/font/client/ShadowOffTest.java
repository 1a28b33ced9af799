/*
 * Writes a config with disableShadow true and an active DejaVu profile. It then checks the shadow
 * flag on drawn text while the profile is on, and again after disableProfile.
 */
package JP.BrileTec.font.client;

import static JP.BrileTec.font.FontTestGame.DEJAVU;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import JP.BrileTec.font.FontTestGame;

import java.nio.file.Path;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// With "shadow off" set, text shadows are dropped while a profile is in use and kept while none is.
class ShadowOffTest {
    @TempDir
    Path gameDir;

    @Test
    void shadowsAreDroppedOnlyWhileAProfileIsInUse() throws Exception {
        FontTestGame.configWithActiveFont(gameDir, DEJAVU, "\"disableShadow\":true,", 0);
        class_310 client = FontTestGame.start(gameDir);

        FontTestGame.run(client, "tick", "text Hello");
        assertFalse(client.field_1772.drawn().getLast().shadow());
        // Besides console-drawn text, the entry returned by a direct method_71796 call with true
        // among its arguments must also carry no shadow.
        assertFalse(client.field_1772.method_71796("Hello", 0.0F, 0.0F, -1, true, 0).shadow());

        FontRuntime.disableProfile();
        FontTestGame.run(client, "tick", "text Hello");
        assertTrue(client.field_1772.drawn().getLast().shadow());
    }
}
