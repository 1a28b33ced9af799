package JP.BrileTec.font.mixin;

import JP.BrileTec.font.client.FontRuntime;

import net.minecraft.class_2583;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2583.class)
public class StyleMixin {
    // Reports text as bold when the runtime font is active and the style uses no font or the default font
    @Inject(method = "method_10984", at = @At("HEAD"), cancellable = true)
    private void font$forceBold(CallbackInfoReturnable<Boolean> cir) {
        // Both flags must hold, or the original getter runs unchanged.
        if (!FontRuntime.isBoldEnabled() || !FontRuntime.shouldUseRuntimeFont()) {
            return;
        }

        class_2960 font = ((class_2583) (Object) this).method_27708();
        // Both null and the default font mean default rendering. Styles with any other font keep
        // their own bold value.
        if (font == null || class_2583.field_24359.equals(font)) {
            cir.setReturnValue(true);
        }
    }
}
