/*
 * Common mod entry point; onInitialize is empty and does no setup.
 */
package JP.BrileTec.font.fabric;

import net.fabricmc.api.ModInitializer;

public final class FontFabric implements ModInitializer {
    @Override
    public void onInitialize() {
    }
}
