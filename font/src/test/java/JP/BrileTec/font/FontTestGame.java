package JP.BrileTec.font;

import JP.BrileTec.font.fabric.client.FontFabricClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_390;
import net.minecraft.client.main.Main;

// Starts the stand-in game on a temporary game folder with Font's client entrypoint run as Fabric runs it, and drives
// it through the console as a player would.
public final class FontTestGame {
    public static final Path DEJAVU = Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

    private FontTestGame() {
    }

    /**
     * Fabric's game dir is set before the client is built and the entrypoint runs, so paths
     * resolved through the loader point into gameDir.
     */
    public static class_310 start(Path gameDir) {
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        class_310 client = new class_310(gameDir.toFile());
        new FontFabricClient().onInitializeClient();
        return client;
    }

    /**
     * Each line is one console command, run in order, such as "tick", "reload" or "key 296".
     */
    public static void run(class_310 client, String... lines) {
        for (String line : lines) {
            Main.execute(client, line);
        }
    }

    // Copies a font into Font/Fonts and writes a config whose only profile, "active", uses it; settings are extra
    // config fields such as "\"disableShadow\":true,".
    public static Path configWithActiveFont(Path gameDir, Path source, String settings, int weight) throws IOException {
        // Files.copy does not replace by default, so this fails if the font is already there; call
        // it once per gameDir.
        Path font = Files.createDirectories(gameDir.resolve("Font/Fonts")).resolve(source.getFileName());
        Files.copy(source, font);
        // settings is spliced in just before activeProfileId, so it must be empty or end with a
        // comma.
        Files.writeString(Files.createDirectories(gameDir.resolve("config/font")).resolve("font-config.json"),
                "{\"version\":7," + settings + "\"activeProfileId\":\"active\",\"profiles\":[{\"id\":\"active\","
                        + "\"name\":\"Active\",\"file\":\"" + font.toAbsolutePath() + "\",\"size\":25.0,\"weight\":" + weight + "}]}");
        return font;
    }

    /**
     * Tests compare this first provider with class_378.GAME_PROVIDER or expect a class_395.
     */
    public static class_390 leadingDefaultProvider(class_310 client) {
        return client.fontManager.getFontSet(class_2583.DEFAULT_FONT).providers.getFirst().provider();
    }
}
