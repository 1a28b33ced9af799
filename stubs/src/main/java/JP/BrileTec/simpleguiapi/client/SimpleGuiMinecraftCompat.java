// Stand-in for SimpleGuiAPI's SimpleGuiMinecraftCompat: the client's current screen, read and set.
package JP.BrileTec.simpleguiapi.client;

import net.minecraft.class_310;
import net.minecraft.class_437;

public final class SimpleGuiMinecraftCompat {
    private SimpleGuiMinecraftCompat() {
    }

    public static class_437 currentScreen(class_310 client) {
        return client == null ? null : client.field_1755;
    }

    public static void setScreen(class_310 client, class_437 screen) {
        client.method_1507(screen);
    }
}
