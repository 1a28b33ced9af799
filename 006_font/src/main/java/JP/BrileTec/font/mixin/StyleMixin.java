/*
 * Forces Style.isBold to return true when FontRuntime reports both bold and the runtime font as
 * enabled, and the style's font resolves to minecraft:default. The font and its id are read by
 * reflection. Each accessor is tried first by its intermediary name and then by its named form,
 * and the id's string is then compared.
 */
package JP.BrileTec.font.mixin;

import JP.BrileTec.font.client.FontRuntime;

import java.lang.reflect.Method;

import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Style.class)
public class StyleMixin {
    @Inject(method = "isBold", at = @At("HEAD"), cancellable = true)
    private void font$forceBold(CallbackInfoReturnable<Boolean> cir) {
        // The flag checks come first, so the reflective font lookup runs only when both runtime
        // flags are set.
        if (!FontRuntime.isBoldEnabled() || !FontRuntime.shouldUseRuntimeFont() || !font$usesDefaultFont()) {
            return;
        }
        cir.setReturnValue(true);
    }

    @Unique
    private boolean font$usesDefaultFont() {
        Object font = font$invokeNoArg(this, "method_27708", "getFont");
        // A style whose font cannot be read is treated as using the default font, so bold still
        // applies.
        if (font == null) {
            return true;
        }

        Object fontId = font$invokeNoArg(font, "comp_4590", "id");
        // When no id accessor answers, the font object's own string form is compared instead.
        Object comparable = fontId == null ? font : fontId;
        String value = comparable.toString();
        // The contains check also accepts strings that wrap the id, such as a toString that
        // includes other text around minecraft:default.
        return "minecraft:default".equals(value) || value.contains("minecraft:default");
    }

    // Tries the intermediary method name first, then the named one; null if neither can be invoked.
    @Unique
    private static Object font$invokeNoArg(Object target, String intermediaryName, String namedName) {
        for (String methodName : new String[]{intermediaryName, namedName}) {
            try {
                Method method = target.getClass().getMethod(methodName);
                return method.invoke(target);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }
}
