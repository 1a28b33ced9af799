/*
 * Makes a plain screen current, builds the settings screen through FontModMenu's config screen
 * factory with that screen as the parent, and checks that Close brings the same parent back.
 */
package JP.BrileTec.font.fabric.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import JP.BrileTec.font.FontTestGame;

import java.nio.file.Path;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Mod Menu's config button opens the settings screen over its own screen, and Close returns to it.
class FontModMenuTest {
    @TempDir
    Path gameDir;

    @Test
    void modMenuOpensTheScreenOverItsParent() {
        class_310 client = FontTestGame.start(gameDir);
        class_437 modList = new class_437(class_2561.method_43470("Mods")) {
        };
        client.method_1507(modList);

        // The factory is given the current screen, which is modList here, so modList becomes the
        // screen that Close returns to.
        client.method_1507(new FontModMenu().getModConfigScreenFactory().create(client.field_1755));
        assertInstanceOf(FontSimpleGuiScreen.class, client.field_1755);
        FontTestGame.run(client, "click close");
        assertSame(modList, client.field_1755);
    }
}
