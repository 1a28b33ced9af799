/*
 * Fabric client entry point, passing all client setup to FontClient.init().
 */
package JP.BrileTec.font.fabric.client;

import JP.BrileTec.font.client.FontClient;

import net.fabricmc.api.ClientModInitializer;

public final class FontFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        FontClient.init();
    }
}
