/*
 * Holds the persisted settings, keeping modes as string ids, and finds the active font profile by
 * id.
 */
package JP.BrileTec.font.client;

import java.util.ArrayList;
import java.util.List;

/**
 * フォント設定全体を保持するクラス。
 */
public class FontConfig {
    /**
     * FontStorage resets antialiasing for files at version 5 or below and then raises this to
     * CONFIG_VERSION.
     */
    public int version = 6;
    public String activeProfileId;
    public String renderMode = FontRenderMode.DEFAULT.id;
    public String antialiasing = FontAntialiasingMode.DEFAULT.id;
    public boolean disableShadow;
    public List<FontProfile> profiles = new ArrayList<>();

    /**
     * Returns the first match by linear search, skipping null entries; a null id, a null list or
     * no match gives null.
     */
    public FontProfile findById(String id) {
        if (id == null || this.profiles == null) {
            return null;
        }
        for (FontProfile profile : this.profiles) {
            if (profile != null && id.equals(profile.id)) {
                return profile;
            }
        }
        return null;
    }
}
