/*
 * Hooks the head of class_378's method_72785 so that, when the font being built is
 * minecraft:default, a provider from FontRuntime goes to the front of the provider list before the
 * original method reads it; any other font id passes through untouched.
 */
package JP.BrileTec.font.mixin;

import JP.BrileTec.font.client.FontRuntime;
import JP.BrileTec.font.compat.MinecraftApiCompat;

import java.util.List;
import java.util.Set;

import net.minecraft.class_377;
import net.minecraft.class_378;
import net.minecraft.class_390;
import net.minecraft.class_9243;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_378.class)
public class FontManagerMixin {
    private static final Logger FONT_LOGGER = LoggerFactory.getLogger("font-manager-mixin");
    private static final Object DEFAULT_FONT_ID = MinecraftApiCompat.identifier("minecraft", "default");

    @Inject(method = "method_72785", at = @At("HEAD"), require = 0)
    private void font$prependDefaultRuntimeProvider(@Coerce Object fontId, List<class_390.class_9241> providers, Set<class_9243> options, CallbackInfoReturnable<class_377> cir) {
        // Because fontId is coerced to Object, matching rests entirely on equals against the
        // identifier built once in DEFAULT_FONT_ID.
        if (!DEFAULT_FONT_ID.equals(fontId)) {
            return;
        }

        class_390.class_9241 runtimeProvider = FontRuntime.createRuntimeProviderForDefault();
        if (runtimeProvider == null) {
            FONT_LOGGER.info("Default font set created without runtime override (no active valid profile)");
            return;
        }

        // Index 0 puts the runtime provider ahead of every provider already in the list; the list
        // must accept insertion, or this add throws.
        providers.add(0, runtimeProvider);
        FONT_LOGGER.info("Runtime font override applied to minecraft:default");
    }
}
