package JP.BrileTec.font.fabric.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Job 13: the Keys tab captures a new key for opening the screen; the old key no longer opens it.
class FontKeyRebindTest {
    @TempDir
    Path gameDir;

    @Test
    void capturedKeyReplacesTheOpenKey() {
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        class_310 client = new class_310(gameDir.toFile());
        new FontFabricClient().onInitializeClient();

        Main.execute(client, "key 296");
        assertInstanceOf(FontSimpleGuiScreen.class, client.field_1755);
        for (String line : new String[]{"click keys", "click key.font.open_screen", "key 297", "key 256", "key 296", "tick"}) {
            Main.execute(client, line);
        }
        assertNull(client.field_1755);

        Main.execute(client, "key 297");
        assertInstanceOf(FontSimpleGuiScreen.class, client.field_1755);
    }
}
