/*
 * Runs after each call of class_310's method_1574: it ticks FontRuntime, applies global
 * translations to this client, then polls the OPEN_SCREEN binding.
 */
package JP.BrileTec.font.mixin;

import JP.BrileTec.font.client.FontClient;
import JP.BrileTec.font.client.FontKeyBindings;
import JP.BrileTec.font.client.FontLocalization;
import JP.BrileTec.font.client.FontRuntime;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public class MinecraftMixin {
    @Inject(method = "method_1574", at = @At("TAIL"))
    private void font$clientTick(CallbackInfo ci) {
        FontRuntime.clientTick();
        FontLocalization.applyGlobalTranslations((class_310) (Object) this);

        // The && short-circuits, so method_1436 is not called at all while shouldOpenManager is
        // false.
        if (FontKeyBindings.shouldOpenManager() && FontKeyBindings.OPEN_SCREEN.method_1436()) {
            FontClient.openScreen();
        }
    }
}
