/*
 * Runs the universal jar end to end in a separate JVM. Each test copies the jar named by the
 * universal.jar property into a temporary game folder's mods/ directory and launches the stubs
 * jar. It writes console commands to the process and then checks the exit code, the files
 * extracted under .fabric, and the combined output. Together the tests cover runtime selection by
 * Minecraft version, refusal of other versions, and client key binding and config reading.
 */
package JP.BrileTec.font.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UniversalJarIT {
    @TempDir
    Path gameDir;

    /**
     * Holds the child JVM's exit code and its merged stdout and stderr, so each assertion can
     * print the full log when it fails.
     */
    private record Run(int exit, String output) {
    }

    // Starts the stand-in game as a player does: the universal jar in mods/, the stand-in Fabric launcher under its agent.
    private Run start(String minecraftVersion, String console) throws IOException, InterruptedException {
        Path mods = Files.createDirectories(gameDir.resolve("mods"));
        Files.copy(Path.of(System.getProperty("universal.jar")), mods.resolve("font-universal.jar"),
                StandardCopyOption.REPLACE_EXISTING);
        // The same stubs jar is passed both as -javaagent and as the -jar target, and the game
        // folder is its only program argument.
        String stubs = System.getProperty("stubs.jar");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Dfabric.minecraftVersion=" + minecraftVersion,
                "-javaagent:" + stubs, "-jar", stubs, gameDir.toString())
                .redirectErrorStream(true).start();
        try (OutputStream input = process.getOutputStream()) {
            input.write(console.getBytes(StandardCharsets.UTF_8));
        }
        // The command stream is closed before this read so the child reaches end of input after
        // its last line. All output is read before waitFor, so a full pipe cannot stall the child.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), output);
    }

    @Test
    void startsTheRuntimeFromTheUniversalJar() throws Exception {
        // Minecraft 1.21.10 must select runtime 1_21 and extract it under mc-1_21.
        Run run = start("1.21.10", "tick 2\nquit\n");

        assertEquals(0, run.exit(), run.output());
        assertTrue(Files.isRegularFile(gameDir.resolve(".fabric/font-universal/mc-1_21/font-runtime.jar")));
        assertTrue(run.output().contains("[Font] Selected runtime 1_21 for Minecraft 1.21.10."), run.output());
        assertTrue(run.output().contains("FontClient init marker"), run.output());
        // The config registered at preLaunch is woven into the game's font manager.
        assertTrue(run.output().contains("Default font set created without runtime override"), run.output());
    }

    @Test
    void otherMinecraftVersionsStopTheStartWithTheBootstrapsMessage() throws Exception {
        // 1.21.1 is in the supported 1.21.x range but has no bundled 1_21_1 folder, so the start
        // fails with a missing-jar message. 1.20.4 is outside every supported range and fails with
        // the list of supported versions.
        Run noRuntime = start("1.21.1", "quit\n");
        assertNotEquals(0, noRuntime.exit());
        assertTrue(noRuntime.output().contains("Missing bundled runtime jar under META-INF/font/runtime/1_21_1"),
                noRuntime.output());

        Run unsupported = start("1.20.4", "quit\n");
        assertNotEquals(0, unsupported.exit());
        assertTrue(unsupported.output().contains("font supports Minecraft 1.21.x, 26.1.x, 26.2.x, and 26.3 snapshots,"
                + " but found 1.20.4."), unsupported.output());
    }

    @Test
    void clientStartBindsF7AndReadsTheConfig() throws Exception {
        // Puts a DejaVu font in Font/Fonts and writes a version 7 config whose active profile
        // points at it by absolute path.
        Path font = Files.createDirectories(gameDir.resolve("Font/Fonts")).resolve("DejaVuSans.ttf");
        Files.copy(Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), font);
        Files.writeString(Files.createDirectories(gameDir.resolve("config/font")).resolve("font-config.json"),
                "{\"version\": 7, \"activeProfileId\": \"dejavu\", \"profiles\": [{\"id\": \"dejavu\", \"name\": \"DejaVu\","
                        + " \"file\": \"" + font.toAbsolutePath() + "\", \"size\": 25.0, \"weight\": 400}]}");

        Run run = start("1.21.10", "keys\nquit\n");

        assertEquals(0, run.exit(), run.output());
        // The keys command prints each binding; the open-screen key must be bound to code 296 from
        // the first start.
        assertTrue(run.output().contains("Key key.font.open_screen: 296"), run.output());
        assertTrue(run.output().contains("Runtime font override applied to minecraft:default"), run.output());
    }
}
