/*
 * Builds a settings screen that edits a private draft copy of the font configuration rather than
 * the live one. One UiState owns that draft, and every control, every per-font entry and the apply
 * and reset callbacks read and change that same instance. Apply copies the draft into the live
 * config object, saves it and requests a reload, while reset replaces the draft with a fresh copy
 * of the live config. The refresh button builds a new screen from a copy of the current state
 * after re-syncing profiles with the fonts folder, so edits that were never applied carry over.
 */
package JP.BrileTec.font.fabric.client;

import JP.BrileTec.font.client.FontAntialiasingMode;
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

public final class FontSimpleGuiScreen extends SimpleGuiConfigScreen {
    /**
     * These bounds serve as the slider range and as the clamp in setSelectedSize, so a value typed
     * or dragged outside them is pulled back to 6 or 60.
     */
    private static final double MIN_SIZE = 6.0;
    private static final double MAX_SIZE = 60.0;

    private final class_437 parentScreen;
    private final UiState uiState;

    public FontSimpleGuiScreen(class_437 parent) {
        // Snapshots the live config into a new draft, so nothing changes in the live config until
        // apply runs.
        this(parent, new UiState(FontRuntime.getConfig()));
    }

    private FontSimpleGuiScreen(class_437 parent, UiState uiState) {
        // The definition is built before the fields are assigned, so the state is passed in
        // directly; every closure in it binds to the same UiState that is then stored in the
        // field.
        super(parent, createDefinition(uiState), class_2561::method_43471);
        this.parentScreen = parent;
        this.uiState = uiState;
    }

    private static SimpleGuiDefinition createDefinition(UiState state) {
        // Syncing first makes the per-font entries built below reflect the folder's current files,
        // sorted by display name.
        state.syncProfiles();
        // The three callbacks are apply, reset and a no-op, and the reload button rebuilds the
        // screen through refreshCurrentScreen.
        SimpleGuiDefinition.Builder builder = SimpleGuiDefinition.builder("screen.font.api_config")
            .addTab(SimpleGuiTab.allTab("all", "screen.font.all", 4))
            .addTab(SimpleGuiTab.of("fonts", "screen.font.fonts", 4))
            .addTab(SimpleGuiTab.of("keys", "screen.font.keys", 4))
            .addEntry(new SimpleGuiDefinition.KeyBindSetting("keys", "key.font.open_screen",
                FontKeyBindings.OPEN_SCREEN, 12))
            .callbacks(SimpleGuiCallbacks.of(state::apply, state::reset, () -> {
            }))
            .reloadButton("button.font.refresh", FontSimpleGuiScreen::refreshCurrentScreen);
        // The same controls go on both tabs and share one state, so a change made on one tab shows
        // on the other.
        addControls(builder, "all", state);
        addControls(builder, "fonts", state);

        // With no profiles, a single placeholder entry appears that shows the fonts folder path
        // instead.
        if (state.draft.profiles.isEmpty()) {
            builder.addEntry(new EmptyFontsSetting("fonts", "label.font.no_fonts"));
        } else {
            for (FontProfile profile : state.draft.profiles) {
                // Entries keep the profile id rather than the object, because reset swaps the
                // whole draft and old profile objects would go stale.
                builder.addEntry(new FontSelectSetting("fonts", state, profile.id));
            }
        }
        return builder.build();
    }

    private static void addControls(SimpleGuiDefinition.Builder builder, String tabId, UiState state) {
        // Disable needs only a non-null active id, while load, size and weight need that id to
        // resolve to a profile, so an id with no matching profile leaves only disable enabled.
        builder
            .addControl(new SimpleGuiDefinition.ButtonControl(tabId, "disable", 3, () -> class_2561.method_43471("button.font.disable"), state::disable, state::hasActiveProfile))
            .addControl(new SimpleGuiDefinition.ButtonControl(tabId, "load", 3, () -> class_2561.method_43471("button.font.load"), state::loadSelectedNow, state::hasSelectedProfile))
            .addControl(new SimpleGuiDefinition.SliderControl(tabId, "font_size", 6, state::sizeLabel, state::selectedSize,
                state::setSelectedSize, MIN_SIZE, MAX_SIZE, state::hasSelectedProfile))
            .addControl(new SimpleGuiDefinition.ButtonControl(tabId, "weight", 3, state::weightLabel, state::toggleWeight, state::hasSelectedProfile))
            .addControl(new SimpleGuiDefinition.ButtonControl(tabId, "render_mode", 3, state::renderModeLabel, state::cycleRenderMode))
            .addControl(new SimpleGuiDefinition.ButtonControl(tabId, "shadow", 3, state::shadowLabel, state::toggleShadow))
            .addControl(new SimpleGuiDefinition.ButtonControl(tabId, "open_folder", 3, () -> class_2561.method_43471("button.font.add"), FontStorage::openUserFontsDir))
            .addControl(new SimpleGuiDefinition.ButtonControl(tabId, "antialiasing", 6, state::antialiasingLabel, state::cycleAntialiasing));
    }

    /**
     * Does nothing unless the current screen is a FontSimpleGuiScreen; otherwise it swaps in a
     * rebuilt screen that keeps the view state and the unapplied edits.
     */
    private static void refreshCurrentScreen() {
        class_310 client = class_310.method_1551();
        if (!(client.field_1755 instanceof FontSimpleGuiScreen screen)) {
            return;
        }
        // copy() goes through copyConfig, so the new screen's draft shares no profile objects or
        // list with the old one.
        UiState nextState = screen.uiState.copy();
        nextState.syncProfiles();
        FontSimpleGuiScreen nextScreen = new FontSimpleGuiScreen(screen.parentScreen, nextState);
        nextScreen.inheritViewState(screen);
        client.method_1507(nextScreen);
    }

    private static final class UiState {
        /**
         * Never the live config object; reset replaces this reference rather than mutating it.
         */
        private FontConfig draft;

        private UiState(FontConfig source) {
            this.draft = copyConfig(source);
        }

        private UiState copy() {
            return new UiState(this.draft);
        }

        /**
         * Copies into the existing live object instead of replacing it, then saves and reloads in
         * that order, so the saved file and the reload both see the edits.
         */
        private void apply() {
            FontConfig actual = FontRuntime.getConfig();
            copyInto(actual, this.draft);
            FontStorage.saveConfig(actual);
            FontRuntime.requestReload();
        }

        /**
         * Applies only when the active id resolves to a profile in the draft.
         */
        private void loadSelectedNow() {
            if (hasSelectedProfile()) {
                apply();
            }
        }

        private void reset() {
            this.draft = copyConfig(FontRuntime.getConfig());
        }

        /**
         * The sort ignores case, so for example "arial.ttf" comes before "Zen Gothic".
         */
        private void syncProfiles() {
            FontStorage.syncProfilesWithFolder(this.draft);
            this.draft.profiles.sort(Comparator.comparing(FontSimpleGuiScreen::profileName, String.CASE_INSENSITIVE_ORDER));
        }

        private boolean hasSelectedProfile() {
            return selectedProfile() != null;
        }

        private boolean hasActiveProfile() {
            return this.draft.activeProfileId != null;
        }

        private FontProfile selectedProfile() {
            return findProfile(this.draft.activeProfileId);
        }

        private FontProfile findProfile(String id) {
            return this.draft.findById(id);
        }

        /**
         * Unknown ids are ignored, so select never points the active id at a profile that is not
         * in the draft.
         */
        private void select(String id) {
            if (findProfile(id) != null) {
                this.draft.activeProfileId = id;
            }
        }

        /**
         * An active id that is not found leaves index at -1, which picks the first profile; with 3
         * profiles and the active one at index 2, (2+1)%3 wraps to 0.
         */
        private void cycleProfile() {
            if (this.draft.profiles.isEmpty()) {
                this.draft.activeProfileId = null;
                return;
            }
            int index = -1;
            for (int i = 0; i < this.draft.profiles.size(); i++) {
                if (this.draft.profiles.get(i).id.equals(this.draft.activeProfileId)) {
                    index = i;
                    break;
                }
            }
            this.draft.activeProfileId = this.draft.profiles.get((index + 1) % this.draft.profiles.size()).id;
        }

        private void disable() {
            this.draft.activeProfileId = null;
        }

        /**
         * The 25.0 fallback only feeds the slider display; setSelectedSize ignores input when
         * nothing is selected.
         */
        private double selectedSize() {
            FontProfile profile = selectedProfile();
            return profile == null ? 25.0 : profile.size;
        }

        /**
         * Worked example: 12.37 gives 49.48 after multiplying by 4, which rounds to 49 and yields
         * 12.25; 80 is clamped to 60 first.
         */
        private void setSelectedSize(double value) {
            FontProfile profile = selectedProfile();
            if (profile != null) {
                // Clamp to the slider range and snap to quarter-pixel steps
                profile.size = Math.round(Math.max(MIN_SIZE, Math.min(MAX_SIZE, value)) * 4.0) / 4.0;
            }
        }

        private void cycleRenderMode() {
            FontRenderMode current = FontRenderMode.fromId(this.draft.renderMode);
            FontRenderMode[] modes = FontRenderMode.values();
            // The modulo wraps from the last render mode back to the first.
            this.draft.renderMode = modes[(current.ordinal() + 1) % modes.length].id;
        }

        private void cycleAntialiasing() {
            this.draft.antialiasing = FontAntialiasingMode.nextId(this.draft.antialiasing);
        }

        private void toggleWeight() {
            FontProfile profile = selectedProfile();
            if (profile != null) {
                // Any positive weight counts as bold and toggles to 0, and 0 or a negative weight
                // becomes 1.
                profile.weight = profile.weight > 0 ? 0 : 1;
            }
        }

        private void toggleShadow() {
            // The field stores that shadow is disabled, so the label shows off when it is true.
            this.draft.disableShadow = !this.draft.disableShadow;
        }

        private class_2561 activeProfileLabel() {
            FontProfile profile = selectedProfile();
            return profile == null ? class_2561.method_43471("label.font.current_disabled")
                : class_2561.method_43469("label.font.current_summary", profileName(profile));
        }

        private class_2561 sizeLabel() {
            // Locale.ROOT keeps a dot as the decimal separator in every locale, so 12.25 shows as
            // "12.25px".
            return class_2561.method_43470(String.format(Locale.ROOT, "%.2fpx", selectedSize()));
        }

        private class_2561 renderModeLabel() {
            FontRenderMode mode = FontRenderMode.fromId(this.draft.renderMode);
            return class_2561.method_43469("button.font.render_mode_value", class_2561.method_43471("font.render_mode." + mode.id));
        }

        private class_2561 antialiasingLabel() {
            // Shows the effective mode, which can differ from the stored id.
            FontAntialiasingMode mode = FontAntialiasingMode.effective(FontAntialiasingMode.fromId(this.draft.antialiasing));
            return class_2561.method_43469("button.font.antialiasing_value", class_2561.method_43471(mode.translationKey()));
        }

        private class_2561 weightLabel() {
            FontProfile profile = selectedProfile();
            // Shows normal when no profile is selected.
            String key = profile != null && profile.weight > 0 ? "font.weight.bold" : "font.weight.normal";
            return class_2561.method_43469("button.font.weight_value", class_2561.method_43471(key));
        }

        private class_2561 shadowLabel() {
            return class_2561.method_43469("button.font.shadow_value",
                class_2561.method_43471(this.draft.disableShadow ? "simpleguiapi.value.off" : "simpleguiapi.value.on"));
        }
    }

    /**
     * The entry label is fixed at construction from the profile name, while valueText looks the
     * profile up again by id on every call.
     */
    private static final class FontSelectSetting extends SimpleGuiDefinition.SettingEntry {
        private final UiState state;
        private final String profileId;

        private FontSelectSetting(String tabId, UiState state, String profileId) {
            super(tabId, profileName(state.findProfile(profileId)), 12);
            this.state = state;
            this.profileId = profileId;
        }

        @Override
        public class_2561 valueText(TranslationResolver tr, SimpleGuiDefinition definition, boolean capturingKey) {
            FontProfile profile = state.findProfile(this.profileId);
            // Shows the deleted text once the id is no longer in the draft, for example after
            // reset restores a config that lacks it.
            if (profile == null) {
                return tr.tr("value.font.deleted");
            }
            return tr.tr(this.profileId.equals(state.draft.activeProfileId) ? "value.font.active_selected" : "value.font.select");
        }

        @Override
        public void increment(boolean largeStep) {
            // Increment and decrement both just make this font active; neither steps through the
            // list.
            state.select(profileId);
        }

        @Override
        public void decrement(boolean largeStep) {
            state.select(profileId);
        }
    }

    /**
     * A placeholder whose value shows the user fonts directory path; its increment and decrement
     * do nothing.
     */
    private static final class EmptyFontsSetting extends SimpleGuiDefinition.SettingEntry {
        private EmptyFontsSetting(String tabId, String translationKey) {
            super(tabId, translationKey, 12);
        }

        @Override
        public class_2561 valueText(TranslationResolver tr, SimpleGuiDefinition definition, boolean capturingKey) {
            return class_2561.method_43470(FontStorage.ensureUserFontsDir().toString());
        }

        @Override
        public void increment(boolean largeStep) {
        }

        @Override
        public void decrement(boolean largeStep) {
        }
    }

    /**
     * Falls back from a non-blank name, to the file name, to "(Unnamed)"; a null profile gives
     * "(Unknown)".
     */
    private static String profileName(FontProfile profile) {
        if (profile == null) {
            return "(Unknown)";
        }
        if (profile.name != null && !profile.name.isBlank()) {
            return profile.name;
        }
        if (profile.filePath() != null && profile.filePath().getFileName() != null) {
            return profile.filePath().getFileName().toString();
        }
        return "(Unnamed)";
    }

    private static FontConfig copyConfig(FontConfig source) {
        FontConfig copy = new FontConfig();
        copyInto(copy, source);
        return copy;
    }

    /**
     * Each non-null profile becomes a new FontProfile and null profiles are skipped.
     */
    private static void copyInto(FontConfig target, FontConfig source) {
        target.version = source.version;
        target.activeProfileId = source.activeProfileId;
        target.renderMode = source.renderMode;
        target.antialiasing = source.antialiasing;
        target.disableShadow = source.disableShadow;
        // A fresh list is assigned before the null check, so target.profiles is never null and
        // never shares a list with source.
        target.profiles = new ArrayList<>();
        if (source.profiles == null) {
            return;
        }

        for (FontProfile profile : source.profiles) {
            if (profile == null) {
                continue;
            }
            FontProfile copy = new FontProfile();
            copy.id = profile.id;
            copy.name = profile.name;
            copy.file = profile.file;
            copy.size = profile.size;
            copy.weight = profile.weight;
            target.profiles.add(copy);
        }
    }
}
