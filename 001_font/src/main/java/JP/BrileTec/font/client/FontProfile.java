/*
 * Describes one registered font file with its size and weight, and turns the stored file string
 * into a Path.
 */
package JP.BrileTec.font.client;

import java.nio.file.Path;

/**
 * システムフォントの登録設定を表すクラス。
 */
public class FontProfile {
    public String id;
    public String name;
    public String file;
    public double size = FontStorage.DEFAULT_SIZE;
    public int weight = FontStorage.DEFAULT_WEIGHT;

    /**
     * Gives null for a null or blank string, or when Path.of throws, for example on a character
     * the file system rejects.
     */
    public Path filePath() {
        if (this.file == null || this.file.isBlank()) {
            return null;
        }
        try {
            return Path.of(this.file);
        } catch (Exception ignored) {
            return null;
        }
    }
}
