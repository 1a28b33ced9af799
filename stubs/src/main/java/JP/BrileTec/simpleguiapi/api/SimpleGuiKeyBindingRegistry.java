// Stand-in for SimpleGuiAPI's SimpleGuiKeyBindingRegistry: adds key bindings to the game's key list.
package JP.BrileTec.simpleguiapi.api;

import java.util.Arrays;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;

public final class SimpleGuiKeyBindingRegistry {
    private SimpleGuiKeyBindingRegistry() {
    }

    public static void registerAll(class_304... bindings) {
        class_315 options = class_310.method_1551().field_1690;
        class_304[] keys = Arrays.copyOf(options.field_1839, options.field_1839.length + bindings.length);
        System.arraycopy(bindings, 0, keys, options.field_1839.length, bindings.length);
        options.field_1839 = keys;
    }
}
