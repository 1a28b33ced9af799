/*
 * Makes method_10984 of class_2583 return true and skip the original. This needs FontRuntime to
 * have bold enabled and the runtime font in use, and the shadowed field_24361 to be null or
 * class_11719.field_61972.
 */
package JP.BrileTec.font.mixin;

import JP.BrileTec.font.client.FontRuntime;

import net.minecraft.class_11719;
import net.minecraft.class_2583;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2583.class)
public class StyleMixin {
	@Shadow
	@Final
	private class_11719 field_24361;

	@Inject(method = "method_10984", at = @At("HEAD"), cancellable = true)
	private void font$forceBold(CallbackInfoReturnable<Boolean> cir) {
		// If either runtime flag is off, the original method decides the result.
		if (!FontRuntime.isBoldEnabled() || !FontRuntime.shouldUseRuntimeFont()) {
			return;
		}
		// Any other field_24361 value also falls through to the original.
		if (this.field_24361 == null || this.field_24361 == class_11719.field_61972) {
			cir.setReturnValue(true);
		}
	}
}
