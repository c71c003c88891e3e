/*
 * Hooks the End's fog-colour method and swaps its returned colour for the graded one from
 * FogGrader.end, which applies the End fog multiplier and the visibility floor whenever grading is
 * active.
 */
package dev.evmevia.mixin;

import dev.evmevia.render.FogGrader;

import net.minecraft.class_243;
import net.minecraft.class_5294;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Grades the End's brightness-dependent fog colour. */
@Mixin(class_5294.class_5295.class)
public abstract class EndFogMixin {
    @Inject(method = "getBrightnessDependentFogColor", at = @At("RETURN"), cancellable = true)
    private void evmevia$gradeEndFog(CallbackInfoReturnable<class_243> callback) {
        // Injected at RETURN, so vanilla has already computed the colour and only its result is
        // reshaped; cancellable is what permits setReturnValue.
        callback.setReturnValue(FogGrader.end(callback.getReturnValue()));
    }
}
