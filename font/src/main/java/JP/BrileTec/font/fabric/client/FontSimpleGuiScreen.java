/*
 * Builds the font configuration screen and keeps a private editable copy of the runtime font
 * config until the user commits it. createDefinition loads that copy into a UiState and wires each
 * button, slider and font row to UiState methods, so most user input changes only the draft.
 * commitDraft and loadSelectedNow copy the draft into the live config and apply or disable the
 * chosen profile through FontRuntime. Refresh and file drops resync profiles with the fonts
 * folder, then swap in a newly built screen, because the list of font rows is fixed when the
 * definition is built. The preview overlay is shared between the definition and the screen and is
 * invalidated whenever the draft changes.
 */
package JP.BrileTec.font.fabric.client;

import JP.BrileTec.font.client.FontAntialiasingMode;
import JP.BrileTec.font.client.FontClient;
import JP.BrileTec.font.client.FontConfig;
import JP.BrileTec.font.client.FontKeyBindings;
import JP.BrileTec.font.client.FontProfile;
import JP.BrileTec.font.client.FontRenderMode;
import JP.BrileTec.font.client.FontRuntime;
import JP.BrileTec.font.client.FontStorage;
import JP.BrileTec.simpleguiapi.api.SimpleGuiCallbacks;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition;
import JP.BrileTec.simpleguiapi.api.SimpleGuiTab;
import JP.BrileTec.simpleguiapi.api.TranslationResolver;
import JP.BrileTec.simpleguiapi.client.SimpleGuiConfigScreen;
import JP.BrileTec.simpleguiapi.client.SimpleGuiMinecraftCompat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

public final class FontSimpleGuiScreen extends SimpleGuiConfigScreen {
    /**
     * Slider lower bound: FontStorage converts a runtime size of 0.5 into the user-facing units
     * that profiles and the slider use.
     */
    private static final double MIN_SIZE = FontStorage.runtimeSizeToUserSize(0.5d);
    /**
     * Slider upper bound in the same user units; clampAndSnapSize also caps typed values here.
     */
    private static final double MAX_SIZE = 60.0d;
    /**
     * Snapping increment for sizes, so a value of 13.1 is stored as 13.0 (see clampAndSnapSize).
     */
    private static final double SIZE_STEP = 0.25d;

    /**
     * Kept so a rebuilt screen can return to the same parent after a refresh or import.
     */
    private final class_437 parentScreen;
    /**
     * Holds the draft config and the current selection; it is passed to the next screen when this
     * one is rebuilt.
     */
    private final UiState uiState;
    private final FontPreviewOverlay previewOverlay;

    /**
     * A fresh UiState has no draft yet, so createDefinition loads one from the runtime config on
     * first open.
     */
    public FontSimpleGuiScreen(class_437 parent) {
        this(parent, new UiState());
    }

    /**
     * The overlay is created here, before super runs, so the same instance can go into the
     * definition and into the previewOverlay field.
     */
    private FontSimpleGuiScreen(class_437 parent, UiState uiState) {
        this(parent, uiState, new FontPreviewOverlay());
    }

    private FontSimpleGuiScreen(class_437 parent, UiState uiState, FontPreviewOverlay previewOverlay) {
        // The definition has to be built inside the super call, which is why createDefinition is
        // static and gets state and overlay as parameters rather than reading fields.
        super(parent, createDefinition(uiState, previewOverlay), class_2561::method_43471);
        this.parentScreen = parent;
        this.uiState = uiState;
        this.previewOverlay = previewOverlay;
    }

    /**
     * Order matters: the draft must exist before sortedProfiles reads uiState.draftConfig, or the
     * fonts tab would always show the empty-folder entry.
     */
    private static SimpleGuiDefinition createDefinition(UiState uiState, FontPreviewOverlay previewOverlay) {
        FontClient.init();
        FontRuntime.requestProfilesSyncAsync();
        // On a reused state ensureDraft keeps the existing edits and only revalidates the
        // selection; it reloads only when there is no draft yet.
        uiState.ensureDraft(FontRuntime.getConfig());
        // The listener is set after ensureDraft, so any dirty marks raised while loading go to the
        // listener the state already had, which is the no-op default for a fresh or copied state.
        uiState.setPreviewDirtyListener(previewOverlay::invalidate);

        // Each tab uses 4 as its last argument; the key-binding entry and several controls take
        // width units such as 3, 6 or 12.
        SimpleGuiDefinition.Builder builder = SimpleGuiDefinition.builder("screen.font.api_config")
                .addTab(SimpleGuiTab.allTab("all", "screen.font.all", 4))
                .addTab(SimpleGuiTab.of("fonts", "screen.font.fonts", 4))
                .addTab(SimpleGuiTab.of("keys", "screen.font.keys", 4))
                .addEntry(new SimpleGuiDefinition.KeyBindSetting(
                        "keys",
                        "key.font.open_screen",
                        FontKeyBindings.OPEN_SCREEN,
                        12))
                .callbacks(SimpleGuiCallbacks.of(
                        uiState::commitDraft,
                        uiState::resetDraft,
                        FontSimpleGuiScreen::noop,
                        FontSimpleGuiScreen::importDroppedFonts))
                .reloadButton("button.font.refresh", FontSimpleGuiScreen::refreshCurrentScreen)
                .overlay(previewOverlay, uiState::isPreviewEnabled, context -> previewOverlay.render(context, uiState.selectedProfile()));

        // The same controls are added to both the all tab and the fonts tab, and both sets call
        // into the one shared UiState.
        addFontControls(builder, "all", uiState);
        addFontControls(builder, "fonts", uiState);

        // Rows are sorted case-insensitively by display name, and each row stores only the profile
        // id, so it looks the profile up again in the current draft whenever it renders.
        List<FontProfile> profiles = sortedProfiles(uiState.draftConfig);
        if (profiles.isEmpty()) {
            builder.addEntry(new EmptyFontsSetting("fonts", "label.font.no_fonts"));
        } else {
            for (FontProfile profile : profiles) {
                // The display name goes into the entry's translation-key slot, so the row is
                // titled with the font's file or profile name.
                builder.addEntry(new FontSelectSetting("fonts", profileDisplayName(profile), uiState, profile.id));
            }
        }
        return builder.build();
    }

    /**
     * The load, size slider and weight buttons take hasSelectedProfile as their last argument, so
     * they depend on a resolvable selection; render mode, shadow, preview, antialiasing and
     * open-folder have no such condition.
     */
    private static void addFontControls(SimpleGuiDefinition.Builder builder, String tabId, UiState uiState) {
        builder.addControl(new SimpleGuiDefinition.ButtonControl(
                        tabId,
                        "disable",
                        3,
                        () -> class_2561.method_43471("button.font.disable"),
                        uiState::disablePendingActive,
                        uiState::canDisablePendingActive))
                .addControl(new SimpleGuiDefinition.ButtonControl(
                        tabId,
                        "load",
                        3,
                        () -> class_2561.method_43471("button.font.load"),
                        uiState::loadSelectedNow,
                        uiState::hasSelectedProfile))
                .addControl(new SimpleGuiDefinition.SliderControl(
                        tabId,
                        "selected_size",
                        6,
                        uiState::sizeSliderLabel,
                        uiState::selectedSize,
                        uiState::setSelectedSize,
                        MIN_SIZE,
                        MAX_SIZE,
                        uiState::hasSelectedProfile))
                .addControl(new SimpleGuiDefinition.ButtonControl(
                        tabId,
                        "weight_toggle",
                        3,
                        uiState::weightButtonLabel,
                        uiState::toggleSelectedWeight,
                        uiState::hasSelectedProfile))
                .addControl(new SimpleGuiDefinition.ButtonControl(
                        tabId,
                        "render_mode",
                        3,
                        uiState::renderModeButtonLabel,
                        uiState::cycleRenderMode))
                .addControl(new SimpleGuiDefinition.ButtonControl(
                        tabId,
                        "shadow_toggle",
                        3,
                        uiState::shadowButtonLabel,
                        uiState::toggleShadow))
                .addControl(new SimpleGuiDefinition.ButtonControl(
                        tabId,
                        "preview_toggle",
                        3,
                        uiState::previewToggleLabel,
                        uiState::togglePreview))
                .addControl(new SimpleGuiDefinition.ButtonControl(
                        tabId,
                        "open_folder",
                        3,
                        () -> class_2561.method_43471("button.font.add"),
                        FontRuntime::openFontsFolder))
                .addControl(new SimpleGuiDefinition.ButtonControl(
                        tabId,
                        "antialiasing",
                        12,
                        uiState::antialiasingButtonLabel,
                        uiState::cycleAntialiasing));
    }

    /**
     * Fills the third callback slot, which this screen does not act on.
     */
    private static void noop() {
    }

    /**
     * Does nothing unless the active screen is a FontSimpleGuiScreen, because it reads that
     * screen's state and parent.
     */
    private static void refreshCurrentScreen() {
        class_310 client = class_310.method_1551();
        if (client == null || !(SimpleGuiMinecraftCompat.currentScreen(client) instanceof FontSimpleGuiScreen current)) {
            return;
        }

        // Profiles are resynced with the fonts folder before the runtime config is read, so newly
        // added or removed files show up as rows.
        FontRuntime.syncProfilesWithFolder();

        // Copying keeps previewEnabled. loadFrom then replaces the draft, any uncommitted edits
        // and the selection with the runtime config, and selects the committed active profile.
        UiState nextState = current.uiState.copy();
        nextState.loadFrom(FontRuntime.getConfig());

        FontSimpleGuiScreen nextScreen = new FontSimpleGuiScreen(current.parentScreen, nextState);
        // inheritViewState carries view state over from the old screen, so the user stays in the
        // same place after the rebuild.
        nextScreen.inheritViewState(current);
        SimpleGuiMinecraftCompat.setScreen(client, nextScreen);
    }

    /**
     * Rebuilds the current screen with the state given, or with a copy of its own state when that
     * is null, but without resyncing or reloading the config, so draft edits survive.
     */
    private static void reopenCurrentScreen(UiState overrideState) {
        class_310 client = class_310.method_1551();
        if (client == null || !(SimpleGuiMinecraftCompat.currentScreen(client) instanceof FontSimpleGuiScreen current)) {
            return;
        }

        UiState nextState = overrideState == null ? current.uiState.copy() : overrideState;
        FontSimpleGuiScreen nextScreen = new FontSimpleGuiScreen(current.parentScreen, nextState);
        nextScreen.inheritViewState(current);
        SimpleGuiMinecraftCompat.setScreen(client, nextScreen);
    }

    /**
     * Only supported font files are moved into the user fonts folder. If none are moved, the
     * screen and draft stay untouched.
     */
    private static void importDroppedFonts(List<Path> paths) {
        class_310 client = class_310.method_1551();
        if (client == null || !(SimpleGuiMinecraftCompat.currentScreen(client) instanceof FontSimpleGuiScreen current)) {
            return;
        }

        List<Path> importedFonts = importFontFiles(paths);
        if (importedFonts.isEmpty()) {
            return;
        }

        FontRuntime.syncProfilesWithFolder();

        UiState nextState = current.uiState.copy();
        nextState.loadFrom(FontRuntime.getConfig());
        // The first imported file is selected. Through selectProfile this also makes it the
        // pending active profile, so committing would switch to the new font.
        nextState.selectProfileByPath(importedFonts.getFirst());

        FontSimpleGuiScreen nextScreen = new FontSimpleGuiScreen(current.parentScreen, nextState);
        nextScreen.inheritViewState(current);
        SimpleGuiMinecraftCompat.setScreen(client, nextScreen);
    }

    /**
     * A null list gives an empty result. Files that are unsupported or fail to move are skipped,
     * so the result lists only paths that now sit in the fonts folder, in drop order.
     */
    private static List<Path> importFontFiles(List<Path> paths) {
        List<Path> importedFonts = new ArrayList<>();
        if (paths == null) {
            return importedFonts;
        }

        Path fontsDir = FontStorage.ensureUserFontsDir();
        for (Path path : paths) {
            if (!FontStorage.isSupportedFontFile(path)) {
                continue;
            }

            Path imported = moveDroppedFile(path, fontsDir);
            if (imported != null) {
                importedFonts.add(imported);
            }
        }
        return importedFonts;
    }

    /**
     * Returns null for a path with no file name, such as a filesystem root, and on any IO or
     * security error, so one bad file does not stop the others from importing.
     */
    private static Path moveDroppedFile(Path sourcePath, Path targetDir) {
        if (sourcePath == null || sourcePath.getFileName() == null || targetDir == null) {
            return null;
        }

        Path source = sourcePath.toAbsolutePath().normalize();
        try {
            Files.createDirectories(targetDir);
            Path target = uniqueTargetPath(targetDir.toAbsolutePath().normalize(), source.getFileName().toString(), source);
            // A file dropped from inside the fonts folder already sits at its target, so it is
            // reported as imported without moving.
            if (source.equals(target)) {
                return source;
            }

            // uniqueTargetPath picks a target that does not exist yet, so the move never has to
            // overwrite a file.
            return Files.move(source, target).toAbsolutePath().normalize();
        } catch (IOException | SecurityException ignored) {
            return null;
        }
    }

    /**
     * Example: with Roboto.ttf already present, this tries Roboto-1.ttf, then Roboto-2.ttf, and so
     * on. If a candidate equals the source, the search stops there, because that file is the one
     * being moved.
     */
    private static Path uniqueTargetPath(Path targetDir, String fileName, Path source) throws IOException {
        Path candidate = targetDir.resolve(fileName).normalize();
        if (source.equals(candidate) || !Files.exists(candidate)) {
            return candidate;
        }

        // A dot only counts as an extension separator past index 0, so ".hidden" becomes
        // ".hidden-1" and "font" becomes "font-1".
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        int index = 1;
        do {
            candidate = targetDir.resolve(base + "-" + index + extension).normalize();
            index++;
        } while (!source.equals(candidate) && Files.exists(candidate));
        return candidate;
    }

    /**
     * Null configs, null profile lists and null entries are dropped, giving an empty list rather
     * than null. Names that differ only in case sort next to each other.
     */
    private static List<FontProfile> sortedProfiles(FontConfig config) {
        List<FontProfile> profiles = new ArrayList<>();
        if (config == null || config.profiles == null) {
            return profiles;
        }
        for (FontProfile profile : config.profiles) {
            if (profile != null) {
                profiles.add(profile);
            }
        }
        profiles.sort(Comparator.comparing(FontSimpleGuiScreen::profileDisplayName, String.CASE_INSENSITIVE_ORDER));
        return profiles;
    }

    /**
     * Deep copy: each profile gets its own object, so size and weight edits in the draft do not
     * change runtime profiles until commit. A null source gives a FontConfig with its constructor
     * defaults.
     */
    private static FontConfig copyConfig(FontConfig source) {
        FontConfig copy = new FontConfig();
        if (source == null) {
            return copy;
        }

        copy.version = source.version;
        copy.activeProfileId = source.activeProfileId;
        copy.renderMode = source.renderMode;
        copy.antialiasing = source.antialiasing;
        copy.disableShadow = source.disableShadow;
        // From here on a copy from a non-null source always has a non-null profiles list, even
        // when the source's list is null.
        copy.profiles = new ArrayList<>();
        if (source.profiles == null) {
            return copy;
        }
        for (FontProfile profile : source.profiles) {
            if (profile != null) {
                copy.profiles.add(copyProfile(profile));
            }
        }
        return copy;
    }

    /**
     * Copies the id, name, file, size and weight through the constructor. Fields outside these
     * five are not carried over.
     */
    private static FontProfile copyProfile(FontProfile source) {
        if (source == null) {
            return null;
        }
        return new FontProfile(source.id, source.name, source.file, source.size, source.weight);
    }

    /**
     * Overwrites target in place instead of replacing it, so callers holding the runtime config
     * object see the change. Fresh profile copies keep later draft edits from leaking into the
     * live config.
     */
    private static void copyInto(FontConfig target, FontConfig source) {
        target.version = source.version;
        target.activeProfileId = source.activeProfileId;
        target.renderMode = source.renderMode;
        target.antialiasing = source.antialiasing;
        target.disableShadow = source.disableShadow;
        target.profiles = new ArrayList<>();
        if (source.profiles == null) {
            return;
        }
        for (FontProfile profile : source.profiles) {
            if (profile != null) {
                target.profiles.add(copyProfile(profile));
            }
        }
    }

    /**
     * The file name taken from filePath comes first, then a non-blank profile name, then a fixed
     * placeholder. For example, a profile whose file resolves to fonts/Mono.otf shows "Mono.otf"
     * whatever its name field says.
     */
    private static String profileDisplayName(FontProfile profile) {
        if (profile == null) {
            return "(unknown)";
        }

        Path path = profile.filePath();
        if (path != null && path.getFileName() != null) {
            return path.getFileName().toString();
        }
        if (profile.name != null && !profile.name.isBlank()) {
            return profile.name;
        }
        return "(Unnamed)";
    }

    /**
     * Any positive weight counts as bold. Zero, negative values and a null profile show as normal.
     */
    private static String weightTranslationKey(FontProfile profile) {
        return profile != null && profile.weight > 0 ? "font.weight.bold" : "font.weight.normal";
    }

    /**
     * Trims trailing zeros after rounding to two decimals: 12.0 gives "12", 12.5 gives "12.5", and
     * 12.257 rounds to 12.26 and gives "12.26". Locale.ROOT keeps the decimal point a dot in every
     * locale.
     */
    static String formatSize(double value) {
        double snapped = Math.round(value * 100.0d) / 100.0d;
        // The 0.0001 tolerance absorbs floating-point error left by the division, so a value like
        // 11.999999 still prints as a whole number.
        if (Math.abs(snapped - Math.rint(snapped)) < 0.0001d) {
            return Long.toString(Math.round(snapped));
        }

        double oneDecimal = Math.round(snapped * 10.0d) / 10.0d;
        if (Math.abs(snapped - oneDecimal) < 0.0001d) {
            return String.format(Locale.ROOT, "%.1f", snapped);
        }
        return String.format(Locale.ROOT, "%.2f", snapped);
    }

    /**
     * Clamps first, then snaps to the nearest 0.25. Example: 13.1 / 0.25 = 52.4, which rounds to
     * 52, giving 13.0. An input of 100 clamps to 60 and stays 60.
     */
    private static double clampAndSnapSize(double value) {
        double clamped = Math.max(MIN_SIZE, Math.min(MAX_SIZE, value));
        return Math.round(clamped / SIZE_STEP) * SIZE_STEP;
    }

    /**
     * The overlay is closed before the inherited close runs.
     */
    @Override
    public void method_25419() {
        previewOverlay.close();
        super.method_25419();
    }

    /**
     * Base for display-only entries: increment and decrement do nothing, so keyboard or scroll
     * input cannot change them. The default width is 12 units.
     */
    private abstract static class ReadOnlySetting extends SimpleGuiDefinition.SettingEntry {
        protected ReadOnlySetting(String tabId, String translationKey) {
            this(tabId, translationKey, 12);
        }

        protected ReadOnlySetting(String tabId, String translationKey, int widthUnits) {
            super(tabId, translationKey, widthUnits);
        }

        @Override
        public void increment(boolean largeStep) {
        }

        @Override
        public void decrement(boolean largeStep) {
        }
    }

    /**
     * Shows the profile last applied to the runtime, or the none text when that id no longer
     * resolves in the draft.
     */
    private static final class ActiveProfileSetting extends ReadOnlySetting {
        private final UiState uiState;

        private ActiveProfileSetting(String tabId, String translationKey, UiState uiState) {
            super(tabId, translationKey, 6);
            this.uiState = uiState;
        }

        @Override
        public class_2561 valueText(TranslationResolver tr, SimpleGuiDefinition definition, boolean capturingKey) {
            FontProfile active = uiState.committedActiveProfile();
            if (active == null) {
                return tr.tr("value.font.none");
            }
            return class_2561.method_43470(profileDisplayName(active));
        }
    }

    /**
     * Shows the selected profile. Going through selectedProfile may re-pick the selection if the
     * old one has disappeared.
     */
    private static final class SelectedProfileSetting extends ReadOnlySetting {
        private final UiState uiState;

        private SelectedProfileSetting(String tabId, String translationKey, UiState uiState) {
            super(tabId, translationKey, 6);
            this.uiState = uiState;
        }

        @Override
        public class_2561 valueText(TranslationResolver tr, SimpleGuiDefinition definition, boolean capturingKey) {
            FontProfile selected = uiState.selectedProfile();
            if (selected == null) {
                return tr.tr("value.font.none");
            }
            return class_2561.method_43470(profileDisplayName(selected));
        }
    }

    /**
     * Shows the draft's active profile, which takes effect only after commit.
     */
    private static final class PendingProfileSetting extends ReadOnlySetting {
        private final UiState uiState;

        private PendingProfileSetting(String tabId, String translationKey, UiState uiState) {
            super(tabId, translationKey, 6);
            this.uiState = uiState;
        }

        @Override
        public class_2561 valueText(TranslationResolver tr, SimpleGuiDefinition definition, boolean capturingKey) {
            FontProfile pending = uiState.pendingActiveProfile();
            if (pending == null) {
                return tr.tr("value.font.none");
            }
            return class_2561.method_43470(profileDisplayName(pending));
        }
    }

    /**
     * Shows the user fonts directory path, calling ensureUserFontsDir each time the value text is
     * requested.
     */
    private static final class FontFolderSetting extends ReadOnlySetting {
        private FontFolderSetting(String tabId, String translationKey) {
            super(tabId, translationKey, 12);
        }

        @Override
        public class_2561 valueText(TranslationResolver tr, SimpleGuiDefinition definition, boolean capturingKey) {
            return class_2561.method_43470(FontStorage.ensureUserFontsDir().toString());
        }
    }

    /**
     * Used as the only fonts-tab row when no profiles exist; it shows the fonts directory so the
     * user knows where to put files.
     */
    private static final class EmptyFontsSetting extends ReadOnlySetting {
        private EmptyFontsSetting(String tabId, String translationKey) {
            super(tabId, translationKey);
        }

        @Override
        public class_2561 valueText(TranslationResolver tr, SimpleGuiDefinition definition, boolean capturingKey) {
            return class_2561.method_43470(FontStorage.ensureUserFontsDir().toString());
        }
    }

    /**
     * One row per profile. It resolves the profile by id on every use, so it reports deleted once
     * the id is gone from the current draft.
     */
    private static final class FontSelectSetting extends SimpleGuiDefinition.SettingEntry {
        private final UiState uiState;
        private final String profileId;

        private FontSelectSetting(String tabId, String translationKey, UiState uiState, String profileId) {
            super(tabId, translationKey);
            this.uiState = uiState;
            this.profileId = profileId;
        }

        @Override
        public class_2561 valueText(TranslationResolver tr, SimpleGuiDefinition definition, boolean capturingKey) {
            FontProfile profile = profile();
            if (profile == null) {
                return tr.tr("value.font.deleted");
            }
            if (!profile.isValid()) {
                return tr.tr("value.font.invalid");
            }

            boolean selected = uiState.isSelected(profile.id);
            boolean pendingActive = uiState.isPendingActive(profile.id);
            boolean committedActive = uiState.isCommittedActive(profile.id);

            // Checks run in this order, so pending outranks committed. For example, the committed
            // font's row reads active after the user selects another font, and the newly selected
            // row reads pending, because selecting also sets the pending id.
            if (selected && pendingActive && committedActive) {
                return tr.tr("value.font.active_selected");
            }
            if (pendingActive) {
                return tr.tr("value.font.pending");
            }
            if (committedActive) {
                return tr.tr("value.font.active");
            }
            if (selected) {
                return tr.tr("value.font.selected");
            }
            return tr.tr("value.font.select");
        }

        /**
         * Selecting a row also sets it as the draft's active profile (see selectProfile). A
         * missing profile is ignored.
         */
        @Override
        public void increment(boolean largeStep) {
            FontProfile profile = profile();
            if (profile == null) {
                return;
            }
            uiState.selectProfile(profile.id);
        }

        /**
         * Both directions do the same thing, so any activation of the row selects it.
         */
        @Override
        public void decrement(boolean largeStep) {
            increment(largeStep);
        }

        private FontProfile profile() {
            return uiState.findProfile(profileId);
        }
    }

    /**
     * The three ids are kept apart. selectedProfileId is the row the size and weight controls
     * edit. draftConfig.activeProfileId is the pending choice. committedActiveProfileId is what
     * was last applied to the runtime.
     */
    private static final class UiState {
        private FontConfig draftConfig;
        private String committedActiveProfileId;
        private String selectedProfileId;
        private boolean previewEnabled = true;
        /**
         * Defaults to a no-op so markPreviewDirty can always be called, even before a screen
         * installs its overlay's listener.
         */
        private Runnable previewDirtyListener = () -> {
        };

        /**
         * The listener is not copied; the constructor of the next screen installs its own
         * overlay's listener through createDefinition.
         */
        private UiState copy() {
            UiState copy = new UiState();
            copy.draftConfig = copyConfig(draftConfig);
            copy.committedActiveProfileId = committedActiveProfileId;
            copy.selectedProfileId = selectedProfileId;
            copy.previewEnabled = previewEnabled;
            return copy;
        }

        private void ensureDraft(FontConfig actualConfig) {
            if (draftConfig == null) {
                loadFrom(actualConfig);
                return;
            }
            ensureSelection();
        }

        /**
         * Throws away every draft edit and resets the selection to the committed active profile.
         */
        private void resetDraft() {
            loadFrom(FontRuntime.getConfig());
        }

        private void setPreviewDirtyListener(Runnable previewDirtyListener) {
            this.previewDirtyListener = previewDirtyListener == null ? () -> {
            } : previewDirtyListener;
        }

        private void markPreviewDirty() {
            previewDirtyListener.run();
        }

        /**
         * A null config produces a default draft and clears both the committed id and the
         * selection; ensureSelection may then pick a fallback row.
         */
        private void loadFrom(FontConfig actualConfig) {
            draftConfig = copyConfig(actualConfig);
            committedActiveProfileId = actualConfig == null ? null : actualConfig.activeProfileId;
            selectedProfileId = committedActiveProfileId;
            ensureSelection();
            markPreviewDirty();
        }

        private void commitDraft() {
            applyDraftToRuntime();
        }

        /**
         * Makes the selected profile pending and applies it at once, instead of waiting for the
         * commit callback.
         */
        private void loadSelectedNow() {
            FontProfile selected = selectedProfile();
            if (selected == null || draftConfig == null) {
                return;
            }

            draftConfig.activeProfileId = selected.id;
            applyDraftToRuntime();
        }

        /**
         * Writes the whole draft into the live config, then either applies the new active profile
         * or disables the font. Afterwards the committed and draft active ids match the runtime.
         */
        private void applyDraftToRuntime() {
            if (draftConfig == null) {
                return;
            }

            FontConfig actualConfig = FontRuntime.getConfig();
            // Saved before copyInto overwrites it, so a failed switch can restore the earlier
            // active id.
            String previousActiveProfileId = actualConfig.activeProfileId;
            copyInto(actualConfig, draftConfig);

            FontProfile pending = actualConfig.findById(actualConfig.activeProfileId);
            // A profile that is missing or fails isValid is never applied. Control falls through
            // to the disable path instead.
            if (pending != null && pending.isValid()) {
                FontRuntime.applyProfile(pending);
                committedActiveProfileId = actualConfig.activeProfileId;
                return;
            }

            // With nothing active before or after, there is nothing to apply or disable, so the
            // copied settings are only saved.
            if (committedActiveProfileId == null && actualConfig.activeProfileId == null) {
                FontRuntime.saveConfig();
            } else {
                // Example: the draft points at an invalid profile "a" while the runtime had "b";
                // the id is restored to "b" before disableProfile runs, falling back to the
                // committed id when no previous id existed.
                actualConfig.activeProfileId = previousActiveProfileId == null ? committedActiveProfileId : previousActiveProfileId;
                FontRuntime.disableProfile();
            }

            // Re-read after disableProfile so the committed and draft ids reflect whatever the
            // runtime config holds after that call.
            committedActiveProfileId = FontRuntime.getConfig().activeProfileId;
            draftConfig.activeProfileId = committedActiveProfileId;
        }

        /**
         * Fallback order: keep a selection that still resolves, else take the pending active
         * profile, else the first profile by display name. With no profiles the selection is null.
         */
        private void ensureSelection() {
            if (draftConfig == null || draftConfig.profiles == null || draftConfig.profiles.isEmpty()) {
                selectedProfileId = null;
                return;
            }

            if (findProfile(selectedProfileId) != null) {
                return;
            }

            FontProfile pending = pendingActiveProfile();
            if (pending != null) {
                selectedProfileId = pending.id;
                return;
            }

            List<FontProfile> profiles = sortedProfiles(draftConfig);
            selectedProfileId = profiles.isEmpty() ? null : profiles.getFirst().id;
        }

        private FontProfile findProfile(String profileId) {
            if (draftConfig == null) {
                return null;
            }
            return draftConfig.findById(profileId);
        }

        /**
         * Revalidates first, so callers never get a stale id even after profiles were removed by a
         * resync.
         */
        private FontProfile selectedProfile() {
            ensureSelection();
            return findProfile(selectedProfileId);
        }

        private FontProfile pendingActiveProfile() {
            if (draftConfig == null) {
                return null;
            }
            return draftConfig.findById(draftConfig.activeProfileId);
        }

        private FontProfile committedActiveProfile() {
            if (draftConfig == null) {
                return null;
            }
            return draftConfig.findById(committedActiveProfileId);
        }

        private void selectProfile(String profileId) {
            FontProfile profile = findProfile(profileId);
            if (profile == null) {
                return;
            }
            selectedProfileId = profile.id;
            draftConfig.activeProfileId = profile.id;
            markPreviewDirty();
        }

        /**
         * Matches by normalized path strings, so a profile whose stored file path differs only in
         * form from the imported path still matches. The first match wins; an unresolvable path
         * does nothing.
         */
        private void selectProfileByPath(Path fontPath) {
            if (draftConfig == null || draftConfig.profiles == null) {
                return;
            }

            String normalizedPath = FontStorage.normalizePath(fontPath);
            if (normalizedPath == null) {
                return;
            }

            for (FontProfile profile : draftConfig.profiles) {
                if (profile == null) {
                    continue;
                }

                String profilePath = FontStorage.normalizePathString(profile.file);
                if (normalizedPath.equals(profilePath)) {
                    selectProfile(profile.id);
                    return;
                }
            }
        }

        private boolean hasSelectedProfile() {
            return selectedProfile() != null;
        }

        /**
         * Enables the disable button only while a pending active id exists, so disabling twice in
         * a row is not offered.
         */
        private boolean canDisablePendingActive() {
            return draftConfig != null && draftConfig.activeProfileId != null;
        }

        /**
         * Only clears the pending choice; the runtime keeps its font until commit applies the
         * disable.
         */
        private void disablePendingActive() {
            if (draftConfig == null) {
                return;
            }
            draftConfig.activeProfileId = null;
            markPreviewDirty();
        }

        /**
         * Flips between 1 and 0, so a stored weight of 2 becomes 0 and then 1.
         */
        private void toggleSelectedWeight() {
            FontProfile profile = selectedProfile();
            if (profile == null) {
                return;
            }
            profile.weight = profile.weight > 0 ? 0 : 1;
            markPreviewDirty();
        }

        /**
         * Only the draft changes; the runtime picks up the new mode on commit.
         */
        private void cycleRenderMode() {
            if (draftConfig == null) {
                return;
            }
            draftConfig.renderMode = FontRenderMode.nextId(draftConfig.renderMode);
            markPreviewDirty();
        }

        private void cycleAntialiasing() {
            if (draftConfig == null) {
                return;
            }
            draftConfig.antialiasing = FontAntialiasingMode.nextId(draftConfig.antialiasing);
            markPreviewDirty();
        }

        private void toggleShadow() {
            if (draftConfig == null) {
                return;
            }
            draftConfig.disableShadow = !draftConfig.disableShadow;
            markPreviewDirty();
        }

        /**
         * Falls back to FontStorage.DEFAULT_SIZE when the id does not resolve, so the slider still
         * has a value to show.
         */
        private double profileSize(String profileId) {
            FontProfile profile = findProfile(profileId);
            if (profile == null) {
                return FontStorage.DEFAULT_SIZE;
            }
            return profile.size;
        }

        private double selectedSize() {
            return profileSize(selectedProfileId);
        }

        /**
         * The value is clamped and snapped before storing. If nothing is pending active, resizing
         * a profile also makes it the selected and pending profile, so the change shows once
         * committed.
         */
        private void setProfileSize(String profileId, double value) {
            FontProfile profile = findProfile(profileId);
            if (profile == null) {
                return;
            }
            profile.size = clampAndSnapSize(value);
            if (draftConfig != null && draftConfig.activeProfileId == null) {
                selectedProfileId = profile.id;
                draftConfig.activeProfileId = profile.id;
            }
            markPreviewDirty();
        }

        private void setSelectedSize(double value) {
            setProfileSize(selectedProfileId, value);
        }

        /**
         * Null ids never match, even when selectedProfileId is also null.
         */
        private boolean isSelected(String profileId) {
            return profileId != null && profileId.equals(selectedProfileId);
        }

        private boolean isPendingActive(String profileId) {
            return draftConfig != null && profileId != null && profileId.equals(draftConfig.activeProfileId);
        }

        private boolean isCommittedActive(String profileId) {
            return profileId != null && profileId.equals(committedActiveProfileId);
        }

        private boolean isPreviewEnabled() {
            return previewEnabled;
        }

        private void togglePreview() {
            previewEnabled = !previewEnabled;
            markPreviewDirty();
        }

        /**
         * Returns an empty string rather than null when nothing is selected.
         */
        private String selectedFileLabel() {
            FontProfile profile = selectedProfile();
            return profile == null ? "" : profileDisplayName(profile);
        }

        private class_2561 previewToggleLabel() {
            return class_2561.method_43469("button.font.preview_value", class_2561.method_43471(previewEnabled ? "simpleguiapi.value.on" : "simpleguiapi.value.off"));
        }

        /**
         * Example: a selected size of 12.5 shows as "12.5px"; without a selection the label reads
         * the none text.
         */
        private class_2561 sizeSliderLabel() {
            if (!hasSelectedProfile()) {
                return class_2561.method_43471("value.font.none");
            }
            return class_2561.method_43470(formatSize(selectedSize()) + "px");
        }

        /**
         * Four cases: nothing before or after (current disabled), a pending disable, an unchanged
         * active font (current summary), or a switch waiting for commit (pending summary).
         */
        private class_2561 pendingSummaryLabel() {
            FontProfile pending = pendingActiveProfile();
            if (pending == null) {
                if (committedActiveProfileId == null) {
                    return class_2561.method_43471("label.font.current_disabled");
                }
                return class_2561.method_43471("label.font.pending_disable");
            }

            if (Objects.equals(draftConfig.activeProfileId, committedActiveProfileId)) {
                return class_2561.method_43469("label.font.current_summary", profileDisplayName(pending));
            }
            return class_2561.method_43469("label.font.pending_summary", profileDisplayName(pending));
        }

        private class_2561 weightButtonLabel() {
            FontProfile profile = selectedProfile();
            if (profile == null) {
                return class_2561.method_43471("button.font.weight");
            }
            return class_2561.method_43469("button.font.weight_value", class_2561.method_43471(weightTranslationKey(profile)));
        }

        /**
         * Without a draft the label shows the DEFAULT mode; otherwise the stored id is resolved
         * through fromId.
         */
        private class_2561 renderModeButtonLabel() {
            FontRenderMode mode = draftConfig == null ? FontRenderMode.DEFAULT : FontRenderMode.fromId(draftConfig.renderMode);
            return class_2561.method_43469("button.font.render_mode_value", class_2561.method_43471(mode.translationKey()));
        }

        private class_2561 antialiasingButtonLabel() {
            FontAntialiasingMode mode = draftConfig == null ? FontAntialiasingMode.DEFAULT : FontAntialiasingMode.fromId(draftConfig.antialiasing);
            return class_2561.method_43469("button.font.antialiasing_value", class_2561.method_43471(mode.translationKey()));
        }

        /**
         * The config stores the inverse flag, so shadow reads on when disableShadow is false or
         * there is no draft.
         */
        private class_2561 shadowButtonLabel() {
            boolean shadowEnabled = draftConfig == null || !draftConfig.disableShadow;
            return class_2561.method_43469("button.font.shadow_value", class_2561.method_43471(shadowEnabled ? "simpleguiapi.value.on" : "simpleguiapi.value.off"));
        }
    }
}
