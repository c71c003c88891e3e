/*
 * Hooks the Nether's fog-colour method and swaps its returned colour for FogGrader.nether's graded
 * version, applying the Nether multiplier and the visibility floor while grading is active.
 */
package dev.evmevia.mixin;

import dev.evmevia.render.FogGrader;

import net.minecraft.class_243;
import net.minecraft.class_5294;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Grades the Nether's brightness-dependent fog colour. */
@Mixin(class_5294.class_5296.class)
public abstract class NetherFogMixin {
    @Inject(method = "getBrightnessDependentFogColor", at = @At("RETURN"), cancellable = true)
    private void evmevia$gradeNetherFog(CallbackInfoReturnable<class_243> callback) {
        // At RETURN the vanilla colour already exists; cancellable lets the callback replace it.
        callback.setReturnValue(FogGrader.nether(callback.getReturnValue()));
    }
}
