package JP.BrileTec.font.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import JP.BrileTec.font.fabric.client.FontFabricClient;
import JP.BrileTec.font.fabric.client.FontSimpleGuiScreen;

import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Job 6: F7 (or a mouse button bound to the key) opens the settings screen, but not over another screen, and a press
// counted before the screen opened does not reopen it on the tick after it is closed.
class OpenSettingsScreenTest {
    @TempDir
    Path gameDir;

    @Test
    void openKeyOpensTheSettingsScreen() {
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        class_310 client = new class_310(gameDir.toFile());
        new FontFabricClient().onInitializeClient();

        Main.execute(client, "key 296");
        assertInstanceOf(FontSimpleGuiScreen.class, client.field_1755);
        Main.execute(client, "esc");
        Main.execute(client, "tick");
        assertNull(client.field_1755);

        class_437 other = new class_437(class_2561.method_43470("Other")) {
        };
        client.method_1507(other);
        Main.execute(client, "key 296");
        Main.execute(client, "tick");
        assertSame(other, client.field_1755);
        Main.execute(client, "esc");
        Main.execute(client, "tick");
        assertNull(client.field_1755);

        FontKeyBindings.OPEN_SCREEN.method_1422(class_3675.class_306.mouse(3));
        class_304.method_1426();
        Main.execute(client, "key 296");
        assertNull(client.field_1755);
        Main.execute(client, "mouse 3");
        assertInstanceOf(FontSimpleGuiScreen.class, client.field_1755);
    }
}
