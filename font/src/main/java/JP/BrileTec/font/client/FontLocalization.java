/*
 * Merges this mod's bundled JSON translations over the current class_2477 instance by handing a
 * wrapper to class_2477.method_29427. Keys are looked up in the overlay first and then in the
 * wrapped instance. A reinstall is skipped while the installed wrapper sits on the same base
 * object for the same language code.
 */
package JP.BrileTec.font.client;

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

import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5348;
import net.minecraft.class_5481;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FontLocalization {
    private static final Logger LOGGER = LoggerFactory.getLogger("font-client");
    private static final String FALLBACK_LANGUAGE = "en_us";
    private static String appliedLanguageCode;
    /**
     * The identity hash of the wrapped base, used to detect when a new base object has replaced
     * it.
     */
    private static int appliedBaseIdentity;

    private FontLocalization() {
    }

    public static class_2561 tr(String key) {
        return class_2561.method_43471(key);
    }

    public static void applyGlobalTranslations(class_310 client) {
        if (client == null || client.field_1690 == null) {
            return;
        }

        // The language code comes from client.field_1690.field_1883; a null or blank value falls
        // back to en_us, and any other value is lowercased, so "EN_US" becomes "en_us".
        String languageCode = normalizeLanguageCode(client.field_1690.field_1883);
        class_2477 current = class_2477.method_10517();
        // Unwrapping keeps wrappers from nesting: applying twice wraps the base again, not the
        // previous overlay.
        class_2477 base = unwrap(current);
        int baseIdentity = System.identityHashCode(base);
        // Skip when our overlay is already installed on top of the same base language.
        if (current instanceof OverlayLanguage && languageCode.equals(appliedLanguageCode) && baseIdentity == appliedBaseIdentity) {
            return;
        }

        Map<String, String> overlay = new HashMap<>();
        // English is loaded first, and the selected language overwrites the keys it defines, so
        // keys that file lacks keep their English text.
        loadLanguageFile(FALLBACK_LANGUAGE, overlay);
        if (!FALLBACK_LANGUAGE.equals(languageCode)) {
            loadLanguageFile(languageCode, overlay);
        }

        if (overlay.isEmpty()) {
            // With no translations found, nothing is installed and the recorded language and base
            // stay as they were.
            return;
        }

        class_2477.method_29427(new OverlayLanguage(base, overlay));
        appliedLanguageCode = languageCode;
        appliedBaseIdentity = baseIdentity;
    }

    private static String normalizeLanguageCode(String languageCode) {
        if (languageCode == null || languageCode.isBlank()) {
            return FALLBACK_LANGUAGE;
        }
        return languageCode.toLowerCase(Locale.ROOT);
    }

    private static class_2477 unwrap(class_2477 language) {
        if (language instanceof OverlayLanguage overlayLanguage) {
            return overlayLanguage.delegate;
        }
        return language;
    }

    private static void loadLanguageFile(String languageCode, Map<String, String> target) {
        // A resource that does not exist is skipped silently, while I/O or parse errors are logged
        // and leave the map without this file's entries.
        String path = "/assets/font/lang/" + languageCode + ".json";
        try (InputStream stream = FontLocalization.class.getResourceAsStream(path)) {
            if (stream == null) {
                return;
            }
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    JsonElement value = entry.getValue();
                    // Only primitive values are taken, so numbers and booleans are stored as their
                    // string form, and objects and arrays are skipped.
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
     * Wraps a base class_2477 and answers its two key lookups from an immutable copy of the
     * overlay map, forwarding method_29428 and method_30934 unchanged.
     */
    private static final class OverlayLanguage extends class_2477 {
        private final class_2477 delegate;
        private final Map<String, String> overlay;

        private OverlayLanguage(class_2477 delegate, Map<String, String> overlay) {
            this.delegate = delegate;
            this.overlay = Map.copyOf(overlay);
        }

        @Override
        public String method_4679(String key, String defaultValue) {
            String value = overlay.get(key);
            if (value != null) {
                return value;
            }
            return delegate.method_4679(key, defaultValue);
        }

        @Override
        public boolean method_4678(String key) {
            // True when either the overlay or the wrapped instance has the key.
            return overlay.containsKey(key) || delegate.method_4678(key);
        }

        @Override
        public boolean method_29428() {
            return delegate.method_29428();
        }

        @Override
        public class_5481 method_30934(class_5348 text) {
            return delegate.method_30934(text);
        }
    }
}
