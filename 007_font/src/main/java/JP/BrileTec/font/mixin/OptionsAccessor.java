/*
 * Exposes a setter for the game options' key mapping array.
 */
package JP.BrileTec.font.mixin;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Options.class)
public interface OptionsAccessor {
    @Accessor("keyMappings")
    @Mutable
    void font$setKeyMappings(KeyMapping[] keyMappings);
}
