/*
 * Hooks font set creation so that, for minecraft:default only, a glyph provider from FontRuntime
 * is inserted at the front of the provider list before the set is built. Other font ids, and a
 * null provider from FontRuntime, leave the list untouched. Both outcomes for the default font are
 * logged.
 */
package JP.BrileTec.font.mixin;

import JP.BrileTec.font.client.FontRuntime;

import com.mojang.blaze3d.font.GlyphProvider;

import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.font.FontOption;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FontManager.class)
public class FontManagerMixin {
    private static final Logger FONT_LOGGER = LoggerFactory.getLogger("font-manager-mixin");
    private static final Identifier DEFAULT_FONT_ID = Identifier.fromNamespaceAndPath("minecraft", "default");

    /**
     * Running at HEAD lets the list be changed before createFontSet reads it; require = 0 means a
     * missing target is not an error, and then no override happens.
     */
    @Inject(method = "createFontSet", at = @At("HEAD"), require = 0)
    private void font$prependDefaultRuntimeProvider(
            Identifier fontId,
            List<GlyphProvider.Conditional> providers,
            Set<FontOption> options,
            CallbackInfoReturnable<FontSet> cir
    ) {
        if (!DEFAULT_FONT_ID.equals(fontId)) {
            return;
        }

        GlyphProvider.Conditional runtimeProvider = FontRuntime.createRuntimeProviderForDefault();
        // A null result is logged as meaning there is no active valid profile, so the vanilla
        // providers are used unchanged.
        if (runtimeProvider == null) {
            FONT_LOGGER.info("Default font set created without runtime override (no active valid profile)");
            return;
        }

        // Index 0 places the runtime provider ahead of every existing provider in the list the set
        // is built from.
        providers.add(0, runtimeProvider);
        FONT_LOGGER.info("Runtime font override applied to minecraft:default");
    }
}
