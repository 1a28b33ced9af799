/*
 * Exposes a generated setter for field_1839 of class_315, and @Mutable lets it assign that field
 * even if it is declared final.
 */
package JP.BrileTec.font.mixin;

import net.minecraft.class_304;
import net.minecraft.class_315;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_315.class)
public interface OptionsAccessor {
	@Accessor("field_1839")
	@Mutable
	void font$setKeyMappings(class_304[] keyMappings);
}
