/*
 * Opens the font screen when the open-screen key is pressed, checked after the game has finished
 * its own key handling.
 */
package JP.BrileTec.font.mixin;

import JP.BrileTec.font.client.FontClient;
import JP.BrileTec.font.client.FontKeyBindings;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public class KeyboardHandlerMixin {
    @Inject(method = "keyPress", at = @At("TAIL"))
    private void font$openSimpleGuiScreen(long windowPointer, int action, KeyEvent event, CallbackInfo ci) {
        // GLFW action 1 is a press. Releases (0) and repeats (2) are ignored, so holding the key
        // opens the screen once.
        if (action != 1) {
            return;
        }
        if (!FontKeyBindings.shouldOpenManager()) {
            return;
        }
        if (!FontKeyBindings.OPEN_SCREEN.matches(event)) {
            return;
        }
        FontClient.openScreen();
    }
}
