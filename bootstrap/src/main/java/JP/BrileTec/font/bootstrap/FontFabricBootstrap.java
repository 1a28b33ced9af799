/*
 * Relays Fabric's three entry points into the font runtime. Pre-launch makes sure the shared
 * runtime is configured. Common initialization and client initialization each call a no-argument
 * method on a runtime class that is named by a string.
 */
package JP.BrileTec.font.bootstrap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

/**
 * Fabricの起動点として、共通ランタイムの準備とランタイム側の起動点の呼び出しを扱う。
 */
public final class FontFabricBootstrap implements PreLaunchEntrypoint, ModInitializer, ClientModInitializer {
    @Override
    public void onPreLaunch() {
        FontUniversalRuntime.ensureConfigured();
    }

    @Override
    public void onInitialize() {
        FontUniversalRuntime.invokeNoArg("JP.BrileTec.font.fabric.FontFabric", "onInitialize");
    }

    @Override
    public void onInitializeClient() {
        FontUniversalRuntime.invokeNoArg("JP.BrileTec.font.fabric.client.FontFabricClient", "onInitializeClient");
    }
}
