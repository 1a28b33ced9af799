/*
 * After method_1601 of class_312 finishes, opens the screen through FontClient. This happens only
 * when the action is 1, FontKeyBindings allows opening, and OPEN_SCREEN matches the button through
 * method_1433.
 */
package JP.BrileTec.font.mixin;

import JP.BrileTec.font.client.FontClient;
import JP.BrileTec.font.client.FontKeyBindings;

import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public class MouseHandlerMixin {
	@Inject(method = "method_1601", at = @At("TAIL"))
	private void font$openSimpleGuiScreen(long windowPointer, class_11910 buttonInfo, int action, CallbackInfo ci) {
		if (action != 1) {
			return;
		}
		if (!FontKeyBindings.shouldOpenManager()) {
			return;
		}
		// Both doubles in the class_11909 are 0.0, so only buttonInfo carries real data into the
		// match.
		if (!FontKeyBindings.OPEN_SCREEN.method_1433(new class_11909(0.0D, 0.0D, buttonInfo))) {
			return;
		}

		FontClient.openScreen();
	}
}
