/*
 * Starts the shared font runtime when NeoForge constructs this mod, then registers its settings
 * screen by class name. The NeoForge event bus and the client tick post event class are looked up
 * by reflection, so this class has no compile-time link to them. If either lookup fails, an
 * IllegalStateException is thrown and mod construction stops.
 */
package JP.BrileTec.font.bootstrap;

import net.neoforged.fml.common.Mod;

/**
 * NeoForgeの起動点として、共通ランタイムの起動と設定画面の登録を扱う。
 */
@Mod("font")
public final class FontNeoForgeBootstrap {
    public FontNeoForgeBootstrap() {
        FontUniversalRuntime.launch(FontUniversalRuntime.LoaderKind.NEOFORGE, "JP.BrileTec.font.FontNeoForge",
                neoForgeEventBus(), neoForgeClientTickPostEventClass());
        FontUniversalRuntime.registerConfigScreen(FontUniversalRuntime.LoaderKind.NEOFORGE,
                "JP.BrileTec.font.fabric.client.FontSimpleGuiScreen", null);
    }

    /**
     * Reads the static EVENT_BUS field, so get is passed null as there is no instance.
     */
    private static Object neoForgeEventBus() {
        try {
            return Class.forName("net.neoforged.neoforge.common.NeoForge")
                    .getField("EVENT_BUS")
                    .get(null);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to resolve NeoForge event bus.", exception);
        }
    }

    /**
     * The '$' names the nested Post class inside ClientTickEvent, which is how Class.forName
     * addresses nested classes.
     */
    private static Class<?> neoForgeClientTickPostEventClass() {
        try {
            return Class.forName("net.neoforged.neoforge.client.event.ClientTickEvent$Post");
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException("Failed to resolve NeoForge client tick event class.", exception);
        }
    }
}
