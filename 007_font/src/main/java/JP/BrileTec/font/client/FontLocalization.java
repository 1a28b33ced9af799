/*
 * Layers this mod's own language file entries over the game's active Language, so the mod's keys
 * resolve even without the usual resource loading. English entries are loaded first and the
 * selected language overwrites them, then an overlay wrapping the underlying Language is injected.
 * The language code and the identity of the wrapped Language are kept in static fields, so
 * repeated calls skip the rebuild unless either has changed.
 */
package JP.BrileTec.font.client;

import JP.BrileTec.font.Font;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FontLocalization {
    private static final Logger LOGGER = LoggerFactory.getLogger("font-client");
    private static final String FALLBACK_LANGUAGE = "en_us";

    /**
     * The language code and base identity of the last injected overlay, compared on each call to
     * detect a change.
     */
    private static String appliedLanguageCode;
    private static int appliedBaseIdentity;

    private FontLocalization() {
    }

    public static Component tr(String key) {
        return Component.translatable(key);
    }

    public static void applyGlobalTranslations(Minecraft client) {
        if (client == null || client.options == null) {
            return;
        }

        String languageCode = normalizeLanguageCode(client.options.languageCode);
        Language current = Language.getInstance();
        // Unwrapping means a rebuild wraps the original Language and not an older overlay, so
        // overlays never stack.
        Language base = unwrap(current);
        int baseIdentity = System.identityHashCode(base);
        // Rebuilds are skipped only when an overlay is active and both the language and the
        // wrapped Language are unchanged; a reloaded game Language has a new identity and triggers
        // a rebuild.
        if (current instanceof OverlayLanguage && languageCode.equals(appliedLanguageCode)
                && baseIdentity == appliedBaseIdentity) {
            return;
        }

        Map<String, String> overlay = new HashMap<>();
        // Loading en_us first makes it the fallback: if en_us has keys A and B and ja_jp has only
        // A, the overlay gets A from ja_jp and B from en_us.
        loadLanguageFile(FALLBACK_LANGUAGE, overlay);
        if (!FALLBACK_LANGUAGE.equals(languageCode)) {
            loadLanguageFile(languageCode, overlay);
        }
        // With no entries found, the current Language is left as it is and the stored state is not
        // updated.
        if (overlay.isEmpty()) {
            return;
        }

        Language.inject(new OverlayLanguage(base, overlay));
        appliedLanguageCode = languageCode;
        appliedBaseIdentity = baseIdentity;
    }

    /**
     * Lowercases with Locale.ROOT so the resource path does not depend on the default locale; null
     * or blank gives en_us.
     */
    private static String normalizeLanguageCode(String languageCode) {
        if (languageCode == null || languageCode.isBlank()) {
            return FALLBACK_LANGUAGE;
        }
        return languageCode.toLowerCase(Locale.ROOT);
    }

    private static Language unwrap(Language language) {
        return language instanceof OverlayLanguage overlayLanguage ? overlayLanguage.delegate : language;
    }

    /**
     * Reads a JSON object from the classpath into target, later calls overwriting earlier keys. A
     * missing file is silently skipped; nested objects and arrays are ignored, and parse errors or
     * a non-object root are logged and the file is skipped.
     */
    private static void loadLanguageFile(String languageCode, Map<String, String> target) {
        String path = "/assets/" + Font.MOD_ID + "/lang/" + languageCode + ".json";
        try (InputStream stream = FontLocalization.class.getResourceAsStream(path)) {
            if (stream == null) {
                return;
            }
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    JsonElement value = entry.getValue();
                    if (value != null && value.isJsonPrimitive()) {
                        target.put(entry.getKey(), value.getAsString());
                    }
                }
            }
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Failed to load Font language file {}", path, exception);
        }
    }

    /**
     * Answers from the mod entries first and delegates everything else, including text direction
     * and visual ordering, to the wrapped Language.
     */
    private static final class OverlayLanguage extends Language {
        private final Language delegate;
        private final Map<String, String> overlay;

        private OverlayLanguage(Language delegate, Map<String, String> overlay) {
            this.delegate = delegate;
            // Map.copyOf stores an immutable copy, so later changes to the caller's map do not
            // affect lookups.
            this.overlay = Map.copyOf(overlay);
        }

        @Override
        public String getOrDefault(String key, String defaultValue) {
            String value = overlay.get(key);
            if (value != null) {
                return value;
            }
            return delegate.getOrDefault(key, defaultValue);
        }

        @Override
        public boolean has(String key) {
            return overlay.containsKey(key) || delegate.has(key);
        }

        @Override
        public boolean isDefaultRightToLeft() {
            return delegate.isDefaultRightToLeft();
        }

        @Override
        public FormattedCharSequence getVisualOrder(FormattedText text) {
            return delegate.getVisualOrder(text);
        }
    }
}
