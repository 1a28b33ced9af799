/*
 * Rewrites the first boolean argument of four text-drawing methods at their start, so that it
 * becomes false while FontRuntime.isShadowDisabled() is true. Two hooks name their methods by bare
 * name. The other two give full descriptors with remap = false, one for a String and one for a
 * class_5481 input. Because require = 0, any method that does not exist is skipped.
 */
package JP.BrileTec.font.mixin;

import JP.BrileTec.font.client.FontRuntime;

import net.minecraft.class_327;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_327.class)
public class FontMixin {
    @ModifyVariable(method = "method_71796", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0)
    private boolean font$disableShadowForString(boolean shadow) {
        // A false flag stays false; a true flag turns false only when shadows are disabled: true
        // && !true gives false, true && !false gives true.
        return shadow && !FontRuntime.isShadowDisabled();
    }

    @ModifyVariable(method = "method_71795", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0)
    private boolean font$disableShadowForFormatted(boolean shadow) {
        return shadow && !FontRuntime.isShadowDisabled();
    }

    /**
     * ordinal = 0 selects the Z right after FFI in the descriptor, not the trailing Z.
     */
    @ModifyVariable(
            method = "method_27529(Ljava/lang/String;FFIZLorg/joml/Matrix4f;Lnet/minecraft/class_4597;Lnet/minecraft/class_327$class_6415;IIZ)I",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            require = 0,
            remap = false
    )
    private boolean font$disableShadowForLegacyString(boolean shadow) {
        return shadow && !FontRuntime.isShadowDisabled();
    }

    @ModifyVariable(
            method = "method_1723(Lnet/minecraft/class_5481;FFIZLorg/joml/Matrix4f;Lnet/minecraft/class_4597;Lnet/minecraft/class_327$class_6415;IIZ)I",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            require = 0,
            remap = false
    )
    private boolean font$disableShadowForLegacyFormatted(boolean shadow) {
        return shadow && !FontRuntime.isShadowDisabled();
    }
}
