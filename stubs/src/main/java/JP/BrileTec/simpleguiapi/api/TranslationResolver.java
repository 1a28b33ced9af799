// Stand-in for SimpleGuiAPI's TranslationResolver: turns a translation key into text.
package JP.BrileTec.simpleguiapi.api;

import net.minecraft.class_2561;

@FunctionalInterface
public interface TranslationResolver {
    class_2561 tr(String key);
}
