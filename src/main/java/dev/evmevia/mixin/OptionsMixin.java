/*
 * Once the options object finishes construction, appends the mod's config key to the key-mapping
 * array held by the options, so the key appears among the built-in controls.
 */
package dev.evmevia.mixin;

import dev.evmevia.client.EvmeViaKeyMappings;

import java.io.File;
import java.util.Arrays;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds Velvet Night's key mapping to Minecraft's own controls list. */
@Mixin(class_315.class)
public abstract class OptionsMixin {
    /**
     * Shadowed as mutable so this final array field can be replaced with a longer copy.
     */
    @Shadow
    @Final
    @Mutable
    public class_304[] field_1839;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void evmevia$registerKey(class_310 minecraft, File directory, CallbackInfo callback) {
        // Identity check returns early if the key is already in the array, so it is never added
        // twice.
        if (Arrays.stream(field_1839).anyMatch(key -> key == EvmeViaKeyMappings.OPEN_CONFIG)) {
            return;
        }

        // Arrays cannot grow, so a copy one slot longer is made; for example, 40 mappings become
        // 41, with the config key in the last slot.
        class_304[] expanded = Arrays.copyOf(field_1839, field_1839.length + 1);
        expanded[expanded.length - 1] = EvmeViaKeyMappings.OPEN_CONFIG;
        field_1839 = expanded;
    }
}
