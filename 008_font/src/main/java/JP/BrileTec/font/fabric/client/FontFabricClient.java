/*
 * Fabric client entry point that initializes the font runtime first, then registers the font key
 * bindings.
 */
package JP.BrileTec.font.fabric.client;

import JP.BrileTec.font.client.FontKeyBindings;
import JP.BrileTec.font.client.FontRuntime;

import net.fabricmc.api.ClientModInitializer;

public final class FontFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        FontRuntime.init();
        FontKeyBindings.init();
    }
}
