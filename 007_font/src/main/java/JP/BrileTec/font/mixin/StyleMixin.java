/*
 * Makes text in the default font report bold while the runtime font and its bold option are both
 * on.
 */
package JP.BrileTec.font.mixin;

import JP.BrileTec.font.client.FontRuntime;

import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Style.class)
public class StyleMixin {
    @Shadow
    @Final
    private FontDescription font;

    @Inject(method = "isBold", at = @At("HEAD"), cancellable = true)
    private void font$forceBold(CallbackInfoReturnable<Boolean> cir) {
        // A null font, or the DEFAULT instance compared by identity, counts as the default font.
        // Styles with any other font keep their own bold flag, and all styles do when either
        // runtime flag is off.
        if (FontRuntime.isBoldEnabled() && FontRuntime.shouldUseRuntimeFont() && (this.font == null || this.font == FontDescription.DEFAULT)) {
            cir.setReturnValue(true);
        }
    }
}
