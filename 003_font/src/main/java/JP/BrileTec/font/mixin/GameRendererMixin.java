/*
 * Hooks the frame-render method at its start, right after its inner world-render call and at its
 * end, and wraps the return of the projection-matrix method. Each hook passes straight to
 * FontScreenAntialiasing, which gives it one fixed place in every frame.
 */
package JP.BrileTec.font.mixin;

import JP.BrileTec.font.client.FontScreenAntialiasing;

import net.minecraft.class_310;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_757.class)
public final class GameRendererMixin {
    @Inject(method = "method_3192(Lnet/minecraft/class_9779;Z)V", at = @At("HEAD"))
    private void font$prepareScreenAntialiasing(class_9779 deltaTracker, boolean tick, CallbackInfo ci) {
        // Runs before anything else in the frame, so the antialiasing state is prepared before the
        // projection hook or the world pass use it.
        FontScreenAntialiasing.beforeFrame(class_310.method_1551());
    }

    /**
     * With require = 0, a missing target does not stop the mixin from loading; the projection is
     * then just left without jitter.
     */
    @Inject(method = "method_22973(D)Lorg/joml/Matrix4f;", at = @At("RETURN"), cancellable = true, require = 0)
    private void font$jitterDlaaProjection(double fov, CallbackInfoReturnable<Matrix4f> callback) {
        callback.setReturnValue(FontScreenAntialiasing.jitterProjection(callback.getReturnValue()));
    }

    @Inject(method = "method_3192(Lnet/minecraft/class_9779;Z)V", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_757;method_3188(Lnet/minecraft/class_9779;)V", shift = At.Shift.AFTER))
    private void font$applyWorldAntialiasing(class_9779 deltaTracker, boolean tick, CallbackInfo ci) {
        // Shift AFTER places this after the inner call returns, so the world has been drawn but
        // the rest of the frame has not.
        FontScreenAntialiasing.afterWorld(class_310.method_1551());
    }

    @Inject(method = "method_3192(Lnet/minecraft/class_9779;Z)V", at = @At("TAIL"))
    private void font$applyScreenAntialiasing(class_9779 deltaTracker, boolean tick, CallbackInfo ci) {
        // Runs at the end of the frame, after the screen has been drawn.
        FontScreenAntialiasing.afterFrame(class_310.method_1551());
    }
}
