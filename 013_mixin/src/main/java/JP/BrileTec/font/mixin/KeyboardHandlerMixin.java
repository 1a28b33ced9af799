/*
 * After method_1466 of class_309 finishes, opens the screen through FontClient. This happens only
 * when the action is 1, FontKeyBindings allows opening, and OPEN_SCREEN matches the event through
 * method_1417.
 */
package JP.BrileTec.font.mixin;

import JP.BrileTec.font.client.FontClient;
import JP.BrileTec.font.client.FontKeyBindings;

import net.minecraft.class_11908;
import net.minecraft.class_309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_309.class)
public class KeyboardHandlerMixin {
	@Inject(method = "method_1466", at = @At("TAIL"))
	private void font$openSimpleGuiScreen(long windowPointer, int action, class_11908 event, CallbackInfo ci) {
		// Any action value other than 1 returns early.
		if (action != 1) {
			return;
		}
		if (!FontKeyBindings.shouldOpenManager()) {
			return;
		}
		// This match is tried only after both earlier checks pass.
		if (!FontKeyBindings.OPEN_SCREEN.method_1417(event)) {
			return;
		}

		FontClient.openScreen();
	}
}
