/*
 * Hooks the start of method_2004 on class_377 and, only for the minecraft:default font, inserts
 * the runtime font provider at index 0 of the provider list. Each call builds a new provider from
 * the current config.
 */
package JP.BrileTec.font.mixin;

import JP.BrileTec.font.client.FontRuntime;

import java.util.List;
import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_377;
import net.minecraft.class_390;
import net.minecraft.class_9243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_377.class)
public class FontStorageMixin {
    private static final class_2960 DEFAULT_FONT = class_2960.method_60655("minecraft", "default");

    @Inject(method = "method_2004", at = @At("HEAD"))
    private void font$prependRuntimeProvider(List<class_390.class_9241> providers, Set<class_9243> enabledFlags, CallbackInfo ci) {
        class_377 storage = (class_377) (Object) this;
        // Other font ids leave the list unchanged, and so does a null provider caused by a missing
        // profile or a failed load.
        if (!DEFAULT_FONT.equals(storage.method_57034())) return;

        class_390 provider = FontRuntime.createRuntimeProvider();
        if (provider != null) {
            // The provider is wrapped with class_9243.class_9244.field_49118 before it is inserted
            // at the front.
            providers.add(0, new class_390.class_9241(provider, class_9243.class_9244.field_49118));
        }
    }
}
