/*
 * Checks that an active profile with weight 1 draws default-font text bold, and that after setting
 * weight 0 and reapplying, the same text is drawn without bold. Both checks read the bold flag of
 * the last recorded draw.
 */
package JP.BrileTec.font.client;

import static JP.BrileTec.font.FontTestGame.DEJAVU;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import JP.BrileTec.font.FontTestGame;

import java.nio.file.Path;

import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// While a bold profile is in use, default-font text is bold; text in another font, or with weight 0, is not.
class BoldTextTest {
    @TempDir
    Path gameDir;

    /**
     * Draws "Hello" through the console and returns the bold flag of the newest entry in the
     * client's draw log.
     */
    private static boolean lastDrawnBold(class_310 client) {
        FontTestGame.run(client, "text Hello");
        return client.field_1772.drawn().getLast().bold();
    }

    @Test
    void boldProfileMakesDefaultFontTextBold() throws Exception {
        FontTestGame.configWithActiveFont(gameDir, DEJAVU, "", 1);
        class_310 client = FontTestGame.start(gameDir);
        FontTestGame.run(client, "tick");

        assertTrue(lastDrawnBold(client));
        // Following the other-font case in the class comment, a style built with the
        // minecraft:uniform identifier must stay non-bold.
        assertFalse(class_2583.field_24360.method_27704(class_2960.method_60655("minecraft", "uniform")).method_10984());

        FontProfile profile = FontRuntime.getActiveProfile();
        // The weight is changed on the live active profile object, and only applyProfile followed
        // by a tick puts it into effect.
        profile.weight = 0;
        FontRuntime.applyProfile(profile);
        FontTestGame.run(client, "tick");
        assertFalse(lastDrawnBold(client));
    }
}
