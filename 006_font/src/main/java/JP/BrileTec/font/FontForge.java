/*
 * On mod construction, runs Font.init and then FontClient.init, in order.
 */
package JP.BrileTec.font;

import JP.BrileTec.font.client.FontClient;

import net.minecraftforge.fml.common.Mod;

@Mod("font")
public final class FontForge {
    public FontForge() {
        Font.init();
        FontClient.init();
    }
}
