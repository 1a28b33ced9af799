/*
 * One selectable font: a stored file path string plus a user-scale size and a weight, where
 * FontRuntime treats any weight above zero as bold.
 */
package JP.BrileTec.font.client;

import java.nio.file.Path;

public class FontProfile {
    public String id;
    public String name;
    public String file;
    public double size = FontStorage.DEFAULT_SIZE;
    public int weight = FontStorage.DEFAULT_WEIGHT;

    public FontProfile() {
    }

    public FontProfile(String id, String name, String file, double size, int weight) {
        this.id = id;
        this.name = name;
        this.file = file;
        this.size = size;
        this.weight = weight;
    }

    /**
     * Blank strings and strings that Path.of rejects give null, which isValid then reports as
     * unreadable.
     */
    public Path filePath() {
        if (file == null || file.isBlank()) {
            return null;
        }
        try {
            return Path.of(file);
        } catch (Exception ignored) {
            return null;
        }
    }

    public boolean isValid() {
        return FontStorage.isReadableFontFile(filePath());
    }
}
