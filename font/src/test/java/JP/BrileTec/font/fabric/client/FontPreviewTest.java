/*
 * Follows the texture registered under font:preview/runtime as the settings screen changes
 * selection and size. A readable font yields a texture with visible pixels, and a new size yields
 * a new texture object. An unreadable file yields no texture plus an error line, and Close removes
 * the registration.
 */
package JP.BrileTec.font.fabric.client;

import static JP.BrileTec.font.FontTestGame.DEJAVU;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import JP.BrileTec.font.FontTestGame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The screen renders the selected font's preview texture, rebuilds it on changes and releases it on close.
class FontPreviewTest {
    private static final class_2960 PREVIEW = class_2960.method_60655("font", "preview/runtime");
    private static final String INVALID = "This file cannot be read as a font";

    @TempDir
    Path gameDir;

    /**
     * Renders one frame first, so the screen has built or released the texture before it is looked
     * up.
     */
    private static class_1043 renderedPreview(class_310 client) {
        client.render();
        return (class_1043) client.method_1531().method_4619(PREVIEW);
    }

    /**
     * Scans every pixel until one has non-zero top eight bits. Index i maps to column i % w and
     * row i / w, where w is method_4307(); with w 64, i 130 is column 2, row 2.
     */
    private static boolean visible(class_1043 texture) {
        class_1011 image = texture.method_4525();
        return IntStream.range(0, image.method_4307() * image.method_4323())
                .anyMatch(i -> image.method_4315(i % image.method_4307(), i / image.method_4307()) >>> 24 != 0);
    }

    private static boolean drawnInvalid(class_310 client) {
        return client.field_1772.drawn().stream().anyMatch(drawn -> drawn.text().equals(INVALID));
    }

    @Test
    void previewFollowsTheSelectedProfile() throws Exception {
        Path fonts = Files.createDirectories(gameDir.resolve("Font/Fonts"));
        Files.copy(DEJAVU, fonts.resolve("DejaVuSans.ttf"));
        Files.writeString(fonts.resolve("Broken.ttf"), "not a font");
        class_310 client = FontTestGame.start(gameDir);

        // Reload is clicked before Fonts so that the files copied in above are listed.
        FontTestGame.run(client, "key 296", "click reload", "click fonts", "click DejaVuSans.ttf");
        class_1043 first = renderedPreview(client);
        assertTrue(visible(first));
        FontTestGame.run(client, "slide selected_size 30");
        class_1043 second = renderedPreview(client);
        // A size change must produce a different texture object, and the new one must still show
        // pixels.
        assertNotSame(first, second);
        assertTrue(visible(second));
        assertFalse(drawnInvalid(client));

        FontTestGame.run(client, "click Broken.ttf");
        assertNull(renderedPreview(client));
        assertTrue(drawnInvalid(client));

        FontTestGame.run(client, "click DejaVuSans.ttf");
        assertTrue(visible(renderedPreview(client)));
        FontTestGame.run(client, "click close");
        assertNull(client.method_1531().method_4619(PREVIEW));
    }
}
