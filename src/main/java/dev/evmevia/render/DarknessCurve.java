/*
 * Pure math behind the lightmap grading, with every input clamped to 0–1. Darkness is the larger
 * of a sky-weighted night mask and a cave mask that grows as sky light falls. Block light then
 * shields part of that darkness, and the result blends the original luminance toward the
 * visibility floor. Moon relief and a strength-bending helper adjust strengths before they reach
 * this blend.
 */
package dev.evmevia.render;

/** Java-side night, cave, and protected-light grading response. */
public final class DarknessCurve {
    private DarknessCurve() {
    }

    public static double targetLuminance(double original, int blockLight, int skyLight,
                                         double nightStrength, double caveStrength,
                                         double visibilityFloor, double blockLightProtection,
                                         boolean hasSkyLight) {
        original = clamp01(original);
        double block = clamp01(blockLight / 15.0);
        double sky = clamp01(skyLight / 15.0);

        // Under open sky (sky 15) with night 0.8 the mask is 0.8; the 0.35 exponent keeps it high
        // even at partial sky light. Dimensions without sky light get no night darkening.
        double nightMask = hasSkyLight ? clamp01(nightStrength) * Math.pow(sky, 0.35) : 0.0;
        // At sky 15 the cave mask is 0, and at sky 0 it is 1; without sky light it is always 1, so
        // cave strength applies fully.
        double caveMask = hasSkyLight ? Math.pow(1.0 - sky, 1.25) : 1.0;
        double darkness = Math.max(nightMask, clamp01(caveStrength) * caveMask);

        double protection = clamp01(blockLightProtection);
        // Full protection (1) uses exponent 1.2 and scale 1.0, so block 15 cancels all darkness;
        // zero protection uses 2.6 and 0.45, so block 15 still keeps 55% of it.
        double protectionExponent = mix(2.6, 1.2, protection);
        double blockContribution = Math.pow(block, protectionExponent) * mix(0.45, 1.0, protection);
        double appliedDarkness = darkness * (1.0 - clamp01(blockContribution));
        // Example: original 0.5, floor 0.02, applied 0.8 gives 0.5 + (0.02 − 0.5) × 0.8 = 0.116.
        return clamp01(mix(original, clamp01(visibilityFloor), appliedDarkness));
    }

    public static double applyMoonVariation(double nightStrength, double moonInfluence,
                                            double moonVisibility) {
        // Full influence and visibility remove up to 35%: night 0.8 becomes 0.8 × 0.65 = 0.52.
        double moonRelief = 0.35 * clamp01(moonInfluence) * clamp01(moonVisibility);
        return clamp01(nightStrength) * (1.0 - moonRelief);
    }

    /** Bends the strength curve non-linearly while keeping it monotonic. */
    public static double boostStrength(double strength, double maximumBend) {
        double input = clamp01(strength);
        double bend = Math.max(0.0, Math.min(1.25, maximumBend));
        // Bend is clamped to 0–1.25; values above 1 raise mid strengths, e.g. 0.5 with bend 1.25
        // gives 1 − 0.5^1.25 ≈ 0.58, while values below 1 lower them.
        return 1.0 - Math.pow(1.0 - input, bend);
    }

    private static double mix(double start, double stop, double amount) {
        return start + (stop - start) * clamp01(amount);
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
