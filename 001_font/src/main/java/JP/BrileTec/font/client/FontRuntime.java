/*
 * Loads the config once, on first need, and derives the render and antialiasing modes from its
 * stored ids. createRuntimeProvider builds a glyph provider from the active profile for the font
 * storage mixin to prepend. requestReload calls method_1521 on the client instance when there is
 * one.
 */
package JP.BrileTec.font.client;

import net.minecraft.class_310;
import net.minecraft.class_390;

/**
 * 設定ファイルの読み込みと実行時の状態を管理するクラス。
 */
public final class FontRuntime {
    private static FontConfig config;
    private static boolean initialized;

    private FontRuntime() {
    }

    /**
     * The flag is set before loading, so later calls return at once; loadConfig returns defaults
     * on failure, so config is never left null.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        config = FontStorage.loadConfig();
    }

    /**
     * Calls init first, so callers need not run initialization in any set order.
     */
    public static FontConfig getConfig() {
        init();
        return config;
    }

    public static FontRenderMode getRenderMode() {
        return FontRenderMode.fromId(getConfig().renderMode);
    }

    public static FontAntialiasingMode getConfiguredAntialiasingMode() {
        return FontAntialiasingMode.fromId(getConfig().antialiasing);
    }

    public static FontAntialiasingMode getEffectiveAntialiasingMode() {
        return FontAntialiasingMode.effective(getConfiguredAntialiasingMode());
    }

    /**
     * Yields null when no profile matches activeProfileId or loading fails, and then the mixin
     * adds nothing.
     */
    public static class_390 createRuntimeProvider() {
        FontProfile profile = getConfig().findById(getConfig().activeProfileId);
        return FontSystemGlyphLoader.load(profile, getRenderMode());
    }

    public static void requestReload() {
        class_310 client = class_310.method_1551();
        if (client != null) {
            client.method_1521();
        }
    }
}
