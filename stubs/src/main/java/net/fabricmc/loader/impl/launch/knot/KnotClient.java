// Stand-in for Fabric Loader's KnotClient: the launcher. Takes the game folder, loads the mods from <gameDir>/mods,
// runs their preLaunch entrypoints before any game class loads, then starts the game's main class.
package net.fabricmc.loader.impl.launch.knot;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Path;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public final class KnotClient {
    private KnotClient() {
    }

    public static void main(String[] args) throws Throwable {
        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.setGameDir(Path.of(args.length > 0 ? args[0] : "."));
        loader.loadMods();
        for (PreLaunchEntrypoint entrypoint : loader.getEntrypoints("preLaunch", PreLaunchEntrypoint.class)) {
            entrypoint.onPreLaunch();
        }
        Class<?> main = Class.forName("net.minecraft.client.main.Main");
        MethodHandles.publicLookup().findStatic(main, "main", MethodType.methodType(void.class, String[].class))
                .invokeExact(args);
    }
}
