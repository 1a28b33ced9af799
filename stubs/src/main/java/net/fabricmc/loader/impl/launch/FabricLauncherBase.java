// Stand-in for Fabric Loader's FabricLauncherBase: the launcher that puts jars on the game's class path.
package net.fabricmc.loader.impl.launch;

import java.nio.file.Path;

public abstract class FabricLauncherBase {
    private static FabricLauncherBase launcher;

    public static FabricLauncherBase getLauncher() {
        return launcher;
    }

    protected static void setLauncher(FabricLauncherBase value) {
        launcher = value;
    }

    public abstract void addToClassPath(Path path, String... allowedPrefixes);
}
