/*
 * Registers one key binding that opens FontSimpleGuiScreen, passing client.field_1755 as its
 * constructor argument; a client tick listener polls the binding.
 */
package JP.BrileTec.font.client;

import JP.BrileTec.font.fabric.client.FontSimpleGuiScreen;
import JP.BrileTec.simpleguiapi.api.SimpleGuiKeyBindingRegistry;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class FontKeyBindings {
    public static final class_304 OPEN_SCREEN = new class_304(
            "key.font.open_screen",
            class_3675.class_307.field_1668,
            296,
            "key.category.font.font"
    );

    /**
     * Guards init so that repeated calls do not register the binding or the tick listener twice.
     */
    private static boolean initialized = false;

    private FontKeyBindings() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        KeyBindingHelper.registerKeyBinding(OPEN_SCREEN);
        SimpleGuiKeyBindingRegistry.registerAll(new class_304[]{OPEN_SCREEN});
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) client -> {
            // Loops while method_1436 returns true, but opens a screen only when field_1755 is not
            // already a FontSimpleGuiScreen, so repeated presses don't stack screens.
            while (OPEN_SCREEN.method_1436()) {
                if (!(client.field_1755 instanceof FontSimpleGuiScreen)) {
                    client.method_1507(new FontSimpleGuiScreen(client.field_1755));
                }
            }
        });
    }
}
