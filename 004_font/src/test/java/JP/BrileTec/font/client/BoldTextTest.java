package JP.BrileTec.font.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import JP.BrileTec.font.fabric.client.FontFabricClient;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Job 10: while a bold profile is in use, default-font text is bold; text in another font, or with weight 0, is not.
class BoldTextTest {
    @TempDir
    Path gameDir;

    private static boolean lastDrawnBold(class_310 client) {
        Main.execute(client, "text Hello");
        return client.field_1772.drawn().getLast().bold();
    }

    @Test
    void boldProfileMakesDefaultFontTextBold() throws Exception {
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        Path font = Files.createDirectories(gameDir.resolve("Font/Fonts")).resolve("DejaVuSans.ttf");
        Files.copy(Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), font);
        Path config = Files.createDirectories(gameDir.resolve("config/font")).resolve("font-config.json");
        Files.writeString(config, "{\"version\":7,\"activeProfileId\":\"bold\","
                + "\"profiles\":[{\"id\":\"bold\",\"name\":\"DejaVuSans\",\"file\":\"" + font.toAbsolutePath() + "\",\"size\":25.0,\"weight\":1}]}");
        class_310 client = new class_310(gameDir.toFile());
        new FontFabricClient().onInitializeClient();
        Main.execute(client, "tick");

        assertTrue(lastDrawnBold(client));
        assertFalse(class_2583.field_24360.method_27704(class_2960.method_60655("minecraft", "uniform")).method_10984());

        FontProfile profile = FontRuntime.getActiveProfile();
        profile.weight = 0;
        FontRuntime.applyProfile(profile);
        Main.execute(client, "tick");
        assertFalse(lastDrawnBold(client));
    }
}
