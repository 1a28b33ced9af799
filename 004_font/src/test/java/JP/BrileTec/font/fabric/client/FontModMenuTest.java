package JP.BrileTec.font.fabric.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Job 6 (Mod Menu): Mod Menu's config button opens the settings screen over its own screen, and Close returns to it.
class FontModMenuTest {
    @TempDir
    Path gameDir;

    @Test
    void modMenuOpensTheScreenOverItsParent() {
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        class_310 client = new class_310(gameDir.toFile());
        new FontFabricClient().onInitializeClient();
        class_437 modList = new class_437(class_2561.method_43470("Mods")) {
        };
        client.method_1507(modList);

        client.method_1507(new FontModMenu().getModConfigScreenFactory().create(client.field_1755));
        assertInstanceOf(FontSimpleGuiScreen.class, client.field_1755);
        Main.execute(client, "click close");
        assertSame(modList, client.field_1755);
    }
}
