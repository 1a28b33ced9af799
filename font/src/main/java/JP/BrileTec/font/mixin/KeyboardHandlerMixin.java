/*
 * Opens the font manager screen from keyboard input by injecting at the end of both signatures of
 * class_309's method_1466, one taking an event object and one taking a raw key code and scan code.
 * require = 0 lets whichever signature is absent be skipped without failing.
 */
package JP.BrileTec.font.mixin;

import JP.BrileTec.font.client.FontClient;
import JP.BrileTec.font.client.FontKeyBindings;

import net.minecraft.class_309;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_309.class)
public class KeyboardHandlerMixin {
    @Inject(method = "method_1466(JILnet/minecraft/class_11908;)V", at = @At("TAIL"), require = 0, remap = false)
    private void font$openSimpleGuiScreenModern(long windowPointer, int action, @Coerce Object event, CallbackInfo ci) {
        // Only the press action counts, so releases and repeats never open the screen.
        if (action != GLFW.GLFW_PRESS) {
            return;
        }

        if (!FontKeyBindings.shouldOpenManager()) {
            return;
        }

        if (!FontKeyBindings.matchesModernKey(event)) {
            return;
        }

        FontClient.openScreen();
    }

    @Inject(method = "method_1466(JIIII)V", at = @At("TAIL"), require = 0, remap = false)
    private void font$openSimpleGuiScreenLegacy(long windowPointer, int keyCode, int scanCode, int action, int modifiers, CallbackInfo ci) {
        if (action != GLFW.GLFW_PRESS) {
            return;
        }

        if (!FontKeyBindings.shouldOpenManager()) {
            return;
        }

        // This path matches on the raw key code and scan code, while the modern one hands the
        // whole coerced event object to FontKeyBindings.
        if (!FontKeyBindings.matchesLegacyKey(keyCode, scanCode)) {
            return;
        }

        FontClient.openScreen();
    }
}
