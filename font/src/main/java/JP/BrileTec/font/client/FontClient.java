/*
 * Wires up the key binding, the runtime state and the translations once, and opens the font
 * screen.
 */
package JP.BrileTec.font.client;

import JP.BrileTec.font.fabric.client.FontSimpleGuiScreen;
import JP.BrileTec.simpleguiapi.client.SimpleGuiMinecraftCompat;

import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FontClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("font-client");
    private static boolean initialized;

    private FontClient() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        LOGGER.warn("FontClient init marker: default-font-override-v3");

        // The binding is registered before the runtime loads its config, and translations are
        // applied last.
        FontKeyBindings.bootstrap();
        FontRuntime.init();
        FontLocalization.applyGlobalTranslations(class_310.method_1551());
    }

    public static void openScreen() {
        // Calls init itself, so the screen can be opened before any explicit initialisation.
        init();

        class_310 client = class_310.method_1551();
        // Translations are reapplied on each open so that a language change since init is picked
        // up.
        FontLocalization.applyGlobalTranslations(client);
        if (SimpleGuiMinecraftCompat.currentScreen(client) instanceof FontSimpleGuiScreen) {
            return;
        }

        // The screen that is current now is passed to the new FontSimpleGuiScreen's constructor.
        SimpleGuiMinecraftCompat.setScreen(client, new FontSimpleGuiScreen(SimpleGuiMinecraftCompat.currentScreen(client)));
    }
}
