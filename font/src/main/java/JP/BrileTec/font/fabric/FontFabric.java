/*
 * Fabric common entry point that hands off to Font.init().
 */
package JP.BrileTec.font.fabric;

import JP.BrileTec.font.Font;

import net.fabricmc.api.ModInitializer;

public final class FontFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        Font.init();
    }
}
