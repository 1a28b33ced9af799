/*
 * Runs FontRuntime.syncProfilesWithFolder over a Font/Fonts folder holding two fonts and a text
 * file. Each font becomes a profile named after its file stem, with size 25.0 and weight 0, and
 * the text file is ignored. Deleting the active font and syncing again clears the selection, saves
 * the shorter list, and hands minecraft:default back to the game's provider.
 */
package JP.BrileTec.font.client;

import static JP.BrileTec.font.FontTestGame.DEJAVU;
import static JP.BrileTec.font.FontTestGame.leadingDefaultProvider;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import JP.BrileTec.font.FontTestGame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_378;
import net.minecraft.class_395;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// New .ttf/.otf files in Font/Fonts become profiles; a vanished active one is switched off and the game reloads.
class FontFolderSyncTest {
    @TempDir
    Path gameDir;

    @Test
    void fontsFolderIsSyncedIntoProfiles() throws Exception {
        Path fonts = Files.createDirectories(gameDir.resolve("Font/Fonts"));
        Files.copy(DEJAVU, fonts.resolve("Alpha.ttf"));
        Files.copy(DEJAVU, fonts.resolve("Beta.ttf"));
        Files.writeString(fonts.resolve("notes.txt"), "not a font");
        class_310 client = FontTestGame.start(gameDir);

        FontRuntime.syncProfilesWithFolder();
        // The sync does not guarantee an order, so profiles are sorted by name before they are
        // compared.
        List<FontProfile> profiles = FontRuntime.getConfig().profiles.stream()
                .sorted(Comparator.comparing(profile -> profile.name)).toList();
        assertEquals(List.of("Alpha", "Beta"), profiles.stream().map(profile -> profile.name).toList());
        for (FontProfile profile : profiles) {
            assertEquals(25.0, profile.size);
            assertEquals(0, profile.weight);
        }

        FontProfile alpha = profiles.getFirst();
        FontRuntime.applyProfile(alpha);
        FontTestGame.run(client, "tick");
        assertInstanceOf(class_395.class, leadingDefaultProvider(client));

        // Removing the active profile's file and syncing again clears activeProfileId in memory.
        // Reloading from disk shows that Alpha's removal was also written.
        Files.delete(fonts.resolve("Alpha.ttf"));
        FontRuntime.syncProfilesWithFolder();
        assertNull(FontRuntime.getConfig().activeProfileId);
        assertEquals(List.of("Beta"), FontStorage.loadConfig().profiles.stream().map(profile -> profile.name).toList());
        // After one tick, the leading default provider is the game's own again.
        FontTestGame.run(client, "tick");
        assertSame(class_378.GAME_PROVIDER, leadingDefaultProvider(client));
    }
}
