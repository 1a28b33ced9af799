// Stand-in for Fabric Loader's game hooks: the stand-in client calls startClient as it starts.
package net.fabricmc.loader.impl.game.minecraft;

import java.io.File;

public final class Hooks {
    private Hooks() {
    }

    public static void startClient(File runDir, Object gameInstance) {
    }
}
