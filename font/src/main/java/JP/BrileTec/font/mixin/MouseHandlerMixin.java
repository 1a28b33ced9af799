/*
 * Opens the font manager screen from mouse buttons, in the same way as the keyboard mixin: it
 * injects at the end of both signatures of class_312's method_1601, and each injection needs a
 * press, shouldOpenManager and a button match.
 */
package JP.BrileTec.font.mixin;

import JP.BrileTec.font.client.FontClient;
import JP.BrileTec.font.client.FontKeyBindings;

import net.minecraft.class_312;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public class MouseHandlerMixin {
    /**
     * remap = false with a full descriptor pins the exact overload, and require = 0 skips it
     * silently when that descriptor is absent.
     */
    @Inject(method = "method_1601(JLnet/minecraft/class_11910;I)V", at = @At("TAIL"), require = 0, remap = false)
    private void font$openSimpleGuiScreenModern(long windowPointer, @Coerce Object buttonInfo, int action, CallbackInfo ci) {
        if (action != GLFW.GLFW_PRESS) {
            return;
        }

        if (!FontKeyBindings.shouldOpenManager()) {
            return;
        }

        if (!FontKeyBindings.matchesModernMouse(buttonInfo)) {
            return;
        }

        FontClient.openScreen();
    }

    @Inject(method = "method_1601(JIII)V", at = @At("TAIL"), require = 0, remap = false)
    private void font$openSimpleGuiScreenLegacy(long windowPointer, int button, int action, int modifiers, CallbackInfo ci) {
        if (action != GLFW.GLFW_PRESS) {
            return;
        }

        if (!FontKeyBindings.shouldOpenManager()) {
            return;
        }

        // Only the raw button number is compared; the modifiers argument plays no part in the
        // match.
        if (!FontKeyBindings.matchesLegacyMouse(button)) {
            return;
        }

        FontClient.openScreen();
    }
}
