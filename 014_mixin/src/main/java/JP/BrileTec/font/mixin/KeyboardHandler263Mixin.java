/*
 * Adds a hook to the end of the client keyboard handler's key-press processing that opens the font
 * screen when a press matches the font key binding and the binding class allows the manager to
 * open.
 */
package JP.BrileTec.font.mixin;

import JP.BrileTec.font.client.FontClient;
import JP.BrileTec.font.client.FontKeyBindings;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens the font screen from the client keyboard handler when its key binding is pressed.
 */
@Mixin(KeyboardHandler.class)
public class KeyboardHandler263Mixin {
    @Inject(method = "keyPress", at = @At("TAIL"))
    private void font$openSimpleGuiScreen(long windowPointer, int action, KeyEvent event, CallbackInfo ci) {
        // Release and repeat actions return here, so holding the key opens the screen once.
        if (action != GLFW.GLFW_PRESS) {
            return;
        }
        if (!FontKeyBindings.shouldOpenManager()) {
            return;
        }
        // Checked last, after the cheaper action test and the gate.
        if (FontKeyBindings.OPEN_SCREEN.matches(event)) {
            FontClient.openScreen();
        }
    }
}
