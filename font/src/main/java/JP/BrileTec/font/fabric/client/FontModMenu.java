/*
 * Gives the Mod Menu config button the font screen from FontSimpleGuiScreen.
 */
package JP.BrileTec.font.fabric.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class FontModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor reference serves as the factory, so each request builds a new screen
        // from the given parent screen.
        return FontSimpleGuiScreen::new;
    }
}
