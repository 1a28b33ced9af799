// Stand-in for Fabric Loader's game hooks: the stand-in client calls startClient as it starts, which runs the mods'
// "main" then "client" entrypoints.
package net.fabricmc.loader.impl.game.minecraft;

import java.io.File;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public final class Hooks {
    private Hooks() {
    }

    /**
     * Ignores runDir and gameInstance, unlike Fabric's hooks.
     */
    public static void startClient(File runDir, Object gameInstance) {
        for (ModInitializer entrypoint : FabricLoaderImpl.INSTANCE.getEntrypoints("main", ModInitializer.class)) {
            entrypoint.onInitialize();
        }
        for (ClientModInitializer entrypoint : FabricLoaderImpl.INSTANCE.getEntrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }
    }
}
