/*
 * Makes method_10984 return true when FontRuntime reports bold enabled, runtime font use is
 * active, and this style's font resolves to minecraft:default. The font and its id are read by
 * reflection, so no compiled accessor is needed. If any check fails, the original method runs
 * unchanged.
 */
package JP.BrileTec.font.mixin;

import JP.BrileTec.font.client.FontRuntime;

import java.lang.reflect.Method;

import net.minecraft.class_2583;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2583.class)
public class StyleMixin {
    @Inject(method = "method_10984", at = @At("HEAD"), cancellable = true)
    private void font$forceBold(CallbackInfoReturnable<Boolean> cir) {
        if (!FontRuntime.isBoldEnabled()) {
            return;
        }

        if (!FontRuntime.shouldUseRuntimeFont()) {
            return;
        }

        if (!font$usesDefaultFont()) {
            return;
        }

        // Setting a return value on the cancellable callback skips the original method body.
        cir.setReturnValue(true);
    }

    @Unique
    private boolean font$usesDefaultFont() {
        Object font = font$invokeNoArg(this, "method_27708", "getFont");
        if (font == null) {
            // If the getter is missing or returns null, the style counts as using the default
            // font, so bold is still forced.
            return true;
        }

        Object fontId = font$invokeNoArg(font, "comp_4590", "id");
        // If no id accessor answers, the font object's own toString is matched instead.
        String value = (fontId != null ? fontId : font).toString();
        // equals catches the exact id; contains also accepts longer strings that embed it, such as
        // a wrapper's toString.
        return "minecraft:default".equals(value) || value.contains("minecraft:default");
    }

    // Tries each method name in turn, so both intermediary and named runtimes are covered.
    @Unique
    private static Object font$invokeNoArg(Object target, String... methodNames) {
        for (String methodName : methodNames) {
            try {
                // getMethod finds only public methods, inherited ones included. A missing name or
                // a failed call is caught, and the loop moves to the next name.
                Method method = target.getClass().getMethod(methodName);
                return method.invoke(target);
            } catch (ReflectiveOperationException ignored) {
            }
        }

        // Returned when no name worked; a getter that itself returns null gives the same result.
        return null;
    }
}
