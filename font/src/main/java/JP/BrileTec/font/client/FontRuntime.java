/*
 * Holds the client font state: the loaded config, the active profile, queued resource reloads and
 * cached flags that rendering reads each frame. getConfig triggers a one-time init that loads the
 * config, starts a background folder scan and drops an active profile that is not valid. Profile
 * and setting changes compute a fingerprint of everything that affects rendering, and a reload is
 * queued only when it differs from the queued or last applied one. clientTick performs the queued
 * reload once a resource manager exists, then refreshes the flags when marked dirty or at most
 * once a second. File listing runs on one daemon thread, and merging the results into the config
 * is posted back through the client's execute.
 */
package JP.BrileTec.font.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_310;
import net.minecraft.class_390;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FontRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger("font-runtime");
    /**
     * A single daemon worker named font-io, so listing tasks run one at a time in submission order
     * and do not keep the JVM alive.
     */
    private static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "font-io");
        thread.setDaemon(true);
        return thread;
    });
    private static final long RUNTIME_STATE_REFRESH_INTERVAL_MILLIS = 1_000L;
    private static boolean initialized;
    private static FontConfig config;
    private static boolean reloadQueued;
    private static boolean runtimeFontEnabled;
    private static boolean runtimeBoldEnabled;
    private static boolean runtimeShadowDisabled;
    /**
     * Set true only after createRuntimeProviderForDefault builds a provider, and cleared whenever
     * a reload is queued. runtimeFontEnabled requires it.
     */
    private static volatile boolean runtimeProviderReady;
    /**
     * Starts true so the first refresh computes the flags.
     */
    private static boolean runtimeStateDirty = true;
    private static long nextRuntimeStateRefreshAt;
    /**
     * Both start empty, and computeReloadFingerprint never returns an empty string (it always
     * contains '|'), so the first queueReload always queues.
     */
    private static String queuedReloadFingerprint = "";
    private static String appliedReloadFingerprint = "";
    private static CompletableFuture<Void> profileSyncFuture;
    private static String cachedActiveProfilePath;
    /**
     * With the path cleared to null, the cache can never hit, because isProfileValidCached always
     * compares against a non-null path.
     */
    private static long cachedActiveProfileModTime = Long.MIN_VALUE;
    private static boolean cachedActiveProfileReadable;

    private FontRuntime() {
    }

    public static void init() {
        if (initialized) {
            return;
        }

        // Set before loading, so the nested getConfig calls made through getActiveProfile and
        // disableProfile return at once instead of recursing back into init.
        initialized = true;
        config = FontStorage.loadConfig();
        requestProfilesSyncAsync(true);

        FontProfile active = getActiveProfile();
        // An active profile whose file is no longer valid is dropped; disableProfile saves the
        // config and queues a reload.
        if (active != null && !active.isValid()) {
            disableProfile();
        }
        markRuntimeStateDirty();
    }

    public static FontConfig getConfig() {
        init();
        return config;
    }

    public static void saveConfig() {
        FontStorage.saveConfig(getConfig());
        markRuntimeStateDirty();
    }

    public static FontProfile getActiveProfile() {
        FontConfig cfg = getConfig();
        if (cfg.activeProfileId == null) {
            return null;
        }
        return cfg.findById(cfg.activeProfileId);
    }

    public static boolean shouldUseRuntimeFont() {
        return runtimeFontEnabled;
    }

    public static boolean isActive(FontProfile profile) {
        if (profile == null) {
            return false;
        }

        FontConfig cfg = getConfig();
        return profile.id != null && profile.id.equals(cfg.activeProfileId);
    }

    public static boolean isBoldEnabled() {
        return runtimeBoldEnabled;
    }

    public static boolean isShadowDisabled() {
        return runtimeShadowDisabled;
    }

    public static FontRenderMode getRenderMode() {
        FontConfig cfg = getConfig();
        FontRenderMode mode = FontRenderMode.fromId(cfg.renderMode);
        // Replaces an unknown or outdated id in memory with the id fromId resolved to. The change
        // reaches disk only on a later saveConfig.
        if (!Objects.equals(cfg.renderMode, mode.id)) {
            cfg.renderMode = mode.id;
        }
        return mode;
    }

    public static FontAntialiasingMode getAntialiasingMode() {
        FontConfig cfg = getConfig();
        FontAntialiasingMode mode = FontAntialiasingMode.fromId(cfg.antialiasing);
        if (!Objects.equals(cfg.antialiasing, mode.id)) {
            cfg.antialiasing = mode.id;
        }
        return mode;
    }

    public static class_390.class_9241 createRuntimeProviderForDefault() {
        // Cleared first, so any early return leaves the runtime font disabled at the next flag
        // refresh.
        runtimeProviderReady = false;
        FontProfile profile = getActiveProfile();
        if (!isProfileValidCached(profile)) {
            return null;
        }

        FontRenderMode mode = getRenderMode();
        FontAntialiasingMode antialiasing = getAntialiasingMode();
        class_390.class_9241 runtimeProvider = FontSystemGlyphLoader.loadConditionalProvider(profile, mode, antialiasing);
        if (runtimeProvider == null) {
            LOGGER.warn("Runtime font provider creation failed for active profile");
            return null;
        }

        runtimeProviderReady = true;
        return runtimeProvider;
    }

    public static void applyProfile(FontProfile profile) {
        // A null or invalid profile is treated as a request to disable. Otherwise the id is stored
        // and saved before queueReload, so the fingerprint is computed from the new active
        // profile.
        if (profile == null || !profile.isValid()) {
            disableProfile();
            return;
        }

        FontConfig cfg = getConfig();
        cfg.activeProfileId = profile.id;
        saveConfig();
        queueReload();
        markRuntimeStateDirty();
    }

    public static void disableProfile() {
        FontConfig cfg = getConfig();
        // Nothing is active, so there is no save and no reload; only the validation cache and the
        // flags are reset.
        if (cfg.activeProfileId == null) {
            clearActiveProfileValidationCache();
            markRuntimeStateDirty();
            return;
        }

        cfg.activeProfileId = null;
        saveConfig();
        clearActiveProfileValidationCache();
        queueReload();
        markRuntimeStateDirty();
    }

    public static boolean openFontsFolder() {
        return FontStorage.openUserFontsDir();
    }

    public static boolean syncProfilesWithFolder() {
        return mergeProfilesWithFiles(FontStorage.listUserFontFiles(), true, true);
    }

    public static void requestProfilesSyncAsync() {
        requestProfilesSyncAsync(false);
    }

    public static void requestProfilesSyncAsync(boolean reloadIfActiveRemoved) {
        CompletableFuture<Void> inFlight = profileSyncFuture;
        // A request made while a scan is still running is dropped, including its
        // reloadIfActiveRemoved value.
        if (inFlight != null && !inFlight.isDone()) {
            return;
        }

        // A failed listing becomes an empty list. The merge then keeps only profiles whose files
        // are still supported and readable on disk.
        profileSyncFuture = CompletableFuture.supplyAsync(FontStorage::listUserFontFiles, IO_EXECUTOR)
                .exceptionally(ignored -> List.of())
                .thenAccept(paths -> {
                    class_310 client = class_310.method_1551();
                    // Without a client the listing result is discarded.
                    if (client == null) {
                        return;
                    }
                    // The merge runs on the client's executor, so config changes are not made on
                    // the font-io thread.
                    client.execute(() -> mergeProfilesWithFiles(paths, true, reloadIfActiveRemoved));
                });
    }

    /**
     * Works in three passes: normalize stored paths and index them, add a profile for each
     * discovered file not already indexed, then remove profiles that are null, unresolvable or
     * gone. It returns whether anything changed.
     */
    private static boolean mergeProfilesWithFiles(List<Path> discoveredFiles, boolean saveChanges, boolean reloadIfActiveRemoved) {
        FontConfig cfg = getConfig();
        Map<String, FontProfile> byPath = new HashMap<>();
        boolean changed = false;

        if (cfg.profiles == null) {
            cfg.profiles = new ArrayList<>();
            changed = true;
        }

        for (FontProfile profile : cfg.profiles) {
            if (profile == null || profile.file == null) {
                continue;
            }

            String normalized = FontStorage.normalizePathString(profile.file);
            if (normalized == null) {
                continue;
            }

            if (!normalized.equals(profile.file)) {
                profile.file = normalized;
                changed = true;
            }
            // Two profiles with the same normalized path both stay in the list; the map keeps the
            // later one only to decide whether a discovered file is new.
            byPath.put(normalized, profile);
        }

        Set<String> seen = new HashSet<>();
        for (Path path : discoveredFiles) {
            String normalized = FontStorage.normalizePath(path);
            if (normalized == null) {
                continue;
            }

            seen.add(normalized);
            if (byPath.containsKey(normalized)) {
                continue;
            }

            // The display name is the file name minus its last extension, for example MyFont.otf
            // becomes MyFont. A leading-dot name such as .hidden has its dot at index 0 and is
            // kept whole.
            String name = path.getFileName().toString();
            int dot = name.lastIndexOf('.');
            if (dot > 0) {
                name = name.substring(0, dot);
            }

            FontProfile profile = new FontProfile(UUID.randomUUID().toString(), name, normalized, FontStorage.DEFAULT_SIZE, FontStorage.DEFAULT_WEIGHT);
            cfg.profiles.add(profile);
            changed = true;
        }

        boolean activeRemoved = false;
        Iterator<FontProfile> iterator = cfg.profiles.iterator();
        while (iterator.hasNext()) {
            FontProfile profile = iterator.next();
            if (profile == null || profile.file == null) {
                iterator.remove();
                changed = true;
                continue;
            }

            String normalized = FontStorage.normalizePathString(profile.file);
            if (normalized == null) {
                if (isActive(profile)) {
                    cfg.activeProfileId = null;
                    activeRemoved = true;
                }
                iterator.remove();
                changed = true;
                continue;
            }

            if (!normalized.equals(profile.file)) {
                profile.file = normalized;
                changed = true;
            }

            // A profile survives if this scan listed its file or the file is still a supported,
            // readable font, so profiles pointing outside the scanned folder are kept.
            if (seen.contains(normalized) || isReadableExistingProfile(normalized)) {
                continue;
            }

            if (isActive(profile)) {
                cfg.activeProfileId = null;
                activeRemoved = true;
            }
            iterator.remove();
            changed = true;
        }

        if ((changed || activeRemoved) && saveChanges) {
            saveConfig();
        }

        if (activeRemoved) {
            clearActiveProfileValidationCache();
            if (reloadIfActiveRemoved) {
                // Forced, so the reload happens even when the new fingerprint matches the queued
                // or applied one.
                queueReload(true);
            }
        }
        if (changed || activeRemoved) {
            markRuntimeStateDirty();
        }

        return changed || activeRemoved;
    }

    private static boolean isReadableExistingProfile(String normalizedPath) {
        if (normalizedPath == null || normalizedPath.isBlank()) {
            return false;
        }

        try {
            Path path = Path.of(normalizedPath);
            // Path.of can throw for malformed strings; the catch turns that and any I/O error into
            // false.
            return FontStorage.isSupportedFontFile(path) && FontStorage.isReadableFontFile(path);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void clientTick() {
        // The reload runs before the refresh, so the dirty mark set by tryReload is picked up in
        // the same tick.
        if (reloadQueued) {
            tryReload();
        }

        refreshRuntimeState(false);
    }

    private static void queueReload() {
        queueReload(false);
    }

    private static void queueReload(boolean force) {
        runtimeProviderReady = false;
        String nextFingerprint = computeReloadFingerprint();
        // Example: with fingerprint A applied and nothing queued, a change that still yields A
        // queues nothing. With B queued, another B is not requeued. Changing back to A while B is
        // queued does queue A, because A differs from B.
        if (!force) {
            if (reloadQueued && Objects.equals(nextFingerprint, queuedReloadFingerprint)) {
                markRuntimeStateDirty();
                return;
            }

            if (!reloadQueued && Objects.equals(nextFingerprint, appliedReloadFingerprint)) {
                markRuntimeStateDirty();
                return;
            }
        }

        queuedReloadFingerprint = nextFingerprint;
        reloadQueued = true;
        markRuntimeStateDirty();
    }

    private static void tryReload() {
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }

        // Skip the reload until the resource manager is available.
        try {
            if (client.method_1478() == null) {
                return;
            }
        } catch (Exception ignored) {
            // Any failure counts as not ready. reloadQueued stays true, so the attempt repeats on
            // the next tick.
            return;
        }

        // The queue is cleared and the fingerprint recorded before method_1521 is called.
        reloadQueued = false;
        appliedReloadFingerprint = queuedReloadFingerprint;
        client.method_1521();
        markRuntimeStateDirty();
    }

    private static String computeReloadFingerprint() {
        FontProfile profile = getActiveProfile();
        if (profile == null) {
            // With no active profile, the result is "disabled|" followed by the render and
            // antialiasing ids, so changing either mode still alters it.
            return "disabled|" + getRenderMode().id + "|" + getAntialiasingMode().id;
        }

        Path path = profile.filePath();
        String normalized = FontStorage.normalizePath(path);
        long modTime = readLastModified(path);
        // The file's modification time is included, so replacing the font file changes the
        // fingerprint; a missing file contributes -1. Size is written with two decimals under
        // Locale.ROOT, so 16.0 always becomes 16.00 with a dot separator.
        return (normalized == null ? "" : normalized)
                + "|" + modTime
                + "|" + String.format(Locale.ROOT, "%.2f", profile.size)
                + "|" + profile.weight
                + "|" + getRenderMode().id
                + "|" + getAntialiasingMode().id;
    }

    private static void refreshRuntimeState(boolean force) {
        long now = System.currentTimeMillis();
        // Example: a refresh at t=5000 ms skips later calls until 6000 ms unless the state is
        // marked dirty.
        if (!force && !runtimeStateDirty && now < nextRuntimeStateRefreshAt) {
            return;
        }

        FontProfile profile = getActiveProfile();
        boolean profileValid = isProfileValidCached(profile);
        runtimeFontEnabled = profileValid && runtimeProviderReady;
        // Bold is enabled for any weight above zero, and only while the profile is valid.
        runtimeBoldEnabled = profileValid && profile != null && profile.weight > 0;
        runtimeShadowDisabled = profileValid && getConfig().disableShadow;
        runtimeStateDirty = false;
        nextRuntimeStateRefreshAt = now + RUNTIME_STATE_REFRESH_INTERVAL_MILLIS;
    }

    private static boolean isProfileValidCached(FontProfile profile) {
        if (profile == null) {
            clearActiveProfileValidationCache();
            return false;
        }

        Path path = profile.filePath();
        if (!FontStorage.isSupportedFontFile(path)) {
            clearActiveProfileValidationCache();
            return false;
        }

        String normalized = FontStorage.normalizePath(path);
        if (normalized == null) {
            // Fallback key for the cache, so the compared path is never null.
            normalized = path.toAbsolutePath().normalize().toString();
        }

        long modTime = readLastModified(path);
        // The cache hits only for the same path with the same modification time. Editing the file
        // changes the time and forces a new readability check; a file that was missing (-1) is
        // checked again once it gains a real time.
        if (Objects.equals(normalized, cachedActiveProfilePath) && modTime == cachedActiveProfileModTime) {
            return cachedActiveProfileReadable;
        }

        boolean readable = FontStorage.isReadableFontFile(path);
        cachedActiveProfilePath = normalized;
        cachedActiveProfileModTime = modTime;
        cachedActiveProfileReadable = readable;
        return readable;
    }

    /**
     * Returns -1 for a null path or any error, such as a missing file.
     */
    private static long readLastModified(Path path) {
        if (path == null) {
            return -1L;
        }

        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (Exception ignored) {
            return -1L;
        }
    }

    private static void markRuntimeStateDirty() {
        runtimeStateDirty = true;
        // Zeroing the deadline along with the flag makes the next clientTick refresh immediately.
        nextRuntimeStateRefreshAt = 0L;
    }

    private static void clearActiveProfileValidationCache() {
        cachedActiveProfilePath = null;
        cachedActiveProfileModTime = Long.MIN_VALUE;
        cachedActiveProfileReadable = false;
    }
}
