/*
 * Gson-mapped settings: field names are the JSON keys, and fields absent from the file keep these
 * initial values because Gson uses the no-argument constructor.
 */
package JP.BrileTec.font.client;

import java.util.ArrayList;
import java.util.List;

public class FontConfig {
    public int version = 7;
    public String activeProfileId;
    public String renderMode = FontRenderMode.DEFAULT.id;
    public String antialiasing = FontAntialiasingMode.DEFAULT.id;
    public boolean disableShadow = false;
    public List<FontProfile> profiles = new ArrayList<>();

    /**
     * Returns the first non-null profile whose id equals id, or null for a null id or list.
     */
    public FontProfile findById(String id) {
        if (id == null || profiles == null) {
            return null;
        }
        for (FontProfile profile : profiles) {
            if (profile == null) {
                continue;
            }
            if (id.equals(profile.id)) {
                return profile;
            }
        }
        return null;
    }
}
