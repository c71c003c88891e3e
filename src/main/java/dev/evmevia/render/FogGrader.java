/*
 * Fog grading reads the shared LightingState snapshot and the config multiplier on every call.
 * When grading is inactive, the original vector is returned as is, so fog stays vanilla.
 */
package dev.evmevia.render;

import dev.evmevia.config.EvmeViaConfig;

import net.minecraft.class_243;

/** Scales Nether and End fog by their configured multipliers, never below the visibility floor. */
public final class FogGrader {
    private FogGrader() {
    }

    public static class_243 nether(class_243 original) {
        return grade(original, EvmeViaConfig.get().netherFogMultiplier);
    }

    public static class_243 end(class_243 original) {
        return grade(original, EvmeViaConfig.get().endFogMultiplier);
    }

    private static class_243 grade(class_243 original, double multiplier) {
        LightingState.Snapshot state = LightingState.snapshot();
        if (!state.active()) {
            return original;
        }

        // Each of the three components is multiplied, then raised to at least the floor; for
        // example, with floor 0.018 and multiplier 0.5, 0.1 becomes 0.05 and 0.02 becomes 0.018.
        double floor = state.visibilityFloor();
        return new class_243(Math.max(floor, original.field_1352 * multiplier),
                             Math.max(floor, original.field_1351 * multiplier),
                             Math.max(floor, original.field_1350 * multiplier));
    }
}
