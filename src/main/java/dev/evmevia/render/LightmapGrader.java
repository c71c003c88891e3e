/*
 * Unpacks an ABGR pixel and computes its Rec. 709 luminance, then asks DarknessCurve for a target
 * under the current snapshot. The colour is rescaled to that target, given a cool tint that grows
 * with how much the pixel darkened, and repacked with its original alpha. Each call records in
 * RuntimeDiagnostics that the hook ran and whether the pixel changed.
 */
package dev.evmevia.render;

/** Java-side grading of the vanilla lightmap texture pixels. */
public final class LightmapGrader {
    private LightmapGrader() {
    }

    /** Grades one ABGR lightmap pixel toward the target luminance, with an optional cool tint. */
    public static int grade(int abgr, int blockLight, int skyLight) {
        RuntimeDiagnostics.markLightmapHook();
        LightingState.Snapshot state = LightingState.snapshot();
        if (!state.active() || state.dimensionType() == null) {
            return abgr;
        }

        // In this ABGR layout red is the low byte and blue sits in bits 16–23.
        double r = (abgr & 0xFF) / 255.0;
        double g = ((abgr >>> 8) & 0xFF) / 255.0;
        double b = ((abgr >>> 16) & 0xFF) / 255.0;
        double original = r * 0.2126 + g * 0.7152 + b * 0.0722;
        double target = DarknessCurve.targetLuminance(original, blockLight, skyLight,
                state.nightStrength(), state.caveStrength(),
                state.visibilityFloor(), state.blockLightProtection(),
                state.hasSkyLight());

        // Near-black pixels cannot be rescaled by a ratio, so they become grey at the target
        // instead of dividing by almost zero.
        if (original > 0.0001) {
            double scale = target / original;
            r *= scale;
            g *= scale;
            b *= scale;
        } else {
            r = target;
            g = target;
            b = target;
        }

        // The fraction of luminance removed, e.g. 0.5 → 0.2 gives 0.6; a brightened or near-black
        // pixel yields 0.
        double darkened = original > 0.0001 ? clamp01(1.0 - target / original) : 0.0;
        double tint = state.coolTint() * state.nightStrength() * darkened;
        // At tint 1, red drops 18%, green drops 4% and blue rises 20%; toByte later clamps any
        // overflow to 255.
        r *= 1.0 - tint * 0.18;
        g *= 1.0 - tint * 0.04;
        b *= 1.0 + tint * 0.20;

        // Alpha is carried over untouched; only the colour bytes are regraded.
        int alpha = (abgr >>> 24) & 0xFF;
        int graded = alpha << 24
                | toByte(b) << 16
                | toByte(g) << 8
                | toByte(r);
        // Compares the packed result, so rounding back to the same bytes counts as unchanged.
        RuntimeDiagnostics.markLightmapResult(graded != abgr);
        return graded;
    }

    private static int toByte(double value) {
        return (int) Math.round(clamp01(value) * 255.0);
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
