/*
 * Mouse counterpart of the keyboard hook. After the game handles a button press, it opens the font
 * screen if that button is bound to the open-screen mapping.
 */
package JP.BrileTec.font.mixin;

import JP.BrileTec.font.client.FontClient;
import JP.BrileTec.font.client.FontKeyBindings;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public class MouseHandlerMixin {
    @Inject(method = "onButton", at = @At("TAIL"))
    private void font$openSimpleGuiScreen(long windowPointer, MouseButtonInfo buttonInfo, int action, CallbackInfo ci) {
        // Only presses (GLFW action 1) continue; releases are ignored.
        if (action != 1) {
            return;
        }
        if (!FontKeyBindings.shouldOpenManager()) {
            return;
        }
        // matchesMouse takes a full event, so the pressed button info is wrapped in one at
        // coordinates 0,0.
        if (!FontKeyBindings.OPEN_SCREEN.matchesMouse(new MouseButtonEvent(0.0, 0.0, buttonInfo))) {
            return;
        }
        FontClient.openScreen();
    }
}
