/*
 * Holds the loaded FontConfig as lazily initialized static state, plus three flags that
 * createRuntimeProvider sets for the active profile; all three read false until it first runs.
 * Profile sync saves through FontStorage and requests a reload when it leaves no active profile.
 */
package JP.BrileTec.font.client;

import net.minecraft.class_310;
import net.minecraft.class_390;

public final class FontRuntime {
    private static FontConfig config;
    private static boolean initialized;
    /**
     * Volatile because createRuntimeProvider writes them and the getters read them without
     * locking.
     */
    private static volatile boolean runtimeFontEnabled;
    private static volatile boolean runtimeBoldEnabled;
    private static volatile boolean runtimeShadowDisabled;

    private FontRuntime() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        config = FontStorage.loadConfig();
        FontProfile active = config.findById(config.activeProfileId);
        // A stored active id whose profile is missing or unreadable is cleared and saved at once.
        if (config.activeProfileId != null && (active == null || !active.isValid())) {
            config.activeProfileId = null;
            FontStorage.saveConfig(config);
        }
    }

    public static FontConfig getConfig() {
        init();
        return config;
    }

    public static FontRenderMode getRenderMode() {
        return FontRenderMode.fromId(getConfig().renderMode);
    }

    public static FontProfile getActiveProfile() {
        FontConfig current = getConfig();
        return current.findById(current.activeProfileId);
    }

    public static boolean shouldUseRuntimeFont() {
        return runtimeFontEnabled;
    }

    public static boolean isBoldEnabled() {
        return runtimeBoldEnabled;
    }

    public static boolean isShadowDisabled() {
        return runtimeShadowDisabled;
    }

    public static boolean syncProfilesWithFolder() {
        FontConfig current = getConfig();
        String previousActiveProfileId = current.activeProfileId;
        boolean changed = FontStorage.syncProfilesWithFolder(current);
        if (changed) {
            FontStorage.saveConfig(current);
        }
        // Only losing the active profile triggers requestReload; newly added profiles leave the
        // current font alone.
        if (previousActiveProfileId != null && current.activeProfileId == null) {
            requestReload();
        }
        return changed;
    }

    public static FontAntialiasingMode getAntialiasingMode() {
        return FontAntialiasingMode.fromId(getConfig().antialiasing);
    }

    public static class_390 createRuntimeProvider() {
        FontProfile profile = getActiveProfile();
        class_390 provider = FontSystemGlyphLoader.load(profile, getRenderMode(), getAntialiasingMode());
        // Enabled needs both a provider and a profile that still passes isValid.
        boolean enabled = provider != null && profile != null && profile.isValid();
        runtimeFontEnabled = enabled;
        // For example, weight 1 with a loaded font gives bold, while weight 0 or a missing
        // provider does not.
        runtimeBoldEnabled = enabled && profile.weight > 0;
        runtimeShadowDisabled = enabled && getConfig().disableShadow;
        return provider;
    }

    public static void requestReload() {
        class_310 client = class_310.method_1551();
        if (client != null) {
            client.method_1521();
        }
    }
}
