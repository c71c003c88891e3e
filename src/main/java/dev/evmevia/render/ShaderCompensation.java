/*
 * Turns a 0..1 darkness demand into a profile-adjusted value. balance picks a per-profile pair of
 * exponents, scene and atmosphere apply one of them through calibrate, and status formats the same
 * pair for display. Disabled balancing, a null profile and NONE all resolve to factor 1.0, which
 * returns the clamped demand unchanged.
 */
package dev.evmevia.render;

/**
 * Profile-owned shader balance applied on top of the global Shader Strength for BSL, Complementary and Bliss.
 * The neutral fallback leaves the incoming demand unchanged.
 */
public final class ShaderCompensation {
    private static final Balance NEUTRAL = new Balance(1.00D, 1.00D);

    private static final Balance COMPLEMENTARY = new Balance(1.00D, 1.00D);
    private static final Balance BSL = new Balance(1.12D, 1.18D);

    /** Factors below 1.0 keep the compensated result under the incoming demand. */
    private static final Balance BLISS = new Balance(0.88D, 0.82D);

    private ShaderCompensation() {
    }

    public static double scene(double demand, ShaderSourcePatcher.Profile profile, boolean enabled) {
        return calibrate(demand, balance(profile, enabled).sceneFactor());
    }

    public static double atmosphere(double demand, ShaderSourcePatcher.Profile profile, boolean enabled) {
        return calibrate(demand, balance(profile, enabled).atmosphereFactor());
    }

    public static Balance balance(ShaderSourcePatcher.Profile profile, boolean enabled) {
        if (!enabled || profile == null) {
            return NEUTRAL;
        }
        return switch (profile) {
            case BSL -> BSL;
            case COMPLEMENTARY -> COMPLEMENTARY;
            case BLISS -> BLISS;
            case NONE -> NEUTRAL;
        };
    }

    public static String status(ShaderSourcePatcher.Profile profile, boolean enabled) {
        if (!enabled) {
            return "balance off";
        }
        Balance balance = balance(profile, true);
        if (profile == null || profile == ShaderSourcePatcher.Profile.NONE) {
            return "balance neutral";
        }
        // Percentages are the factors times 100, rounded, so BSL shows 112%/118%.
        return "balance " + profile + " "
                + Math.round(balance.sceneFactor() * 100.0D) + "%/"
                + Math.round(balance.atmosphereFactor() * 100.0D) + "%";
    }

    /**
     * Applies the curve 1 - (1 - demand)^factor, so 0 and 1 stay fixed and factors above 1 lift
     * the middle. With demand 0.5, BSL's 1.12 gives about 0.54 and Bliss's 0.88 about 0.46.
     * Non-finite demand counts as 0, and a non-finite factor counts as 1.
     */
    static double calibrate(double demand, double factor) {
        double safeDemand = Double.isFinite(demand) ? clamp(demand, 0.0D, 1.0D) : 0.0D;
        double safeFactor = Double.isFinite(factor) ? clamp(factor, 0.70D, 1.35D) : 1.0D;
        return 1.0D - Math.pow(1.0D - safeDemand, safeFactor);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record Balance(double sceneFactor, double atmosphereFactor) {
    }
}
