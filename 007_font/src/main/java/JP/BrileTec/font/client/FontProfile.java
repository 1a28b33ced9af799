/*
 * Describes one selectable font: an ID, a display name, a font file path, a size and a weight.
 */
package JP.BrileTec.font.client;

import java.nio.file.Path;

public class FontProfile {
    public String id;
    public String name;
    public String file;
    public double size;
    public int weight;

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
     * Returns null for a null or blank file string; Path.of throws InvalidPathException if the
     * string is not a valid path.
     */
    public Path filePath() {
        if (file == null || file.isBlank()) {
            return null;
        }
        return Path.of(file);
    }

    /**
     * Valid only if the path, which may be null, passes both the supported-format check and the
     * readability check.
     */
    public boolean isValid() {
        Path path = filePath();
        return FontStorage.isSupportedFontFile(path) && FontStorage.isReadableFontFile(path);
    }
}
