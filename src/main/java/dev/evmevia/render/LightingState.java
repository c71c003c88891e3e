/*
 * Decides whether darkening applies and with what strengths, recomputing at most once per level
 * instance and player tick value. The result is cached as an immutable Snapshot that the lightmap
 * and fog graders share. snapshot() drops to INACTIVE and clears the cache keys when no level or
 * player exists. It recomputes when either key changes and otherwise returns the cached value.
 * invalidate() clears the keys so the next snapshot() recomputes, which RenderRefresh uses after
 * settings change.
 */
package dev.evmevia.render;

import dev.evmevia.config.EvmeViaConfig;

import java.util.Arrays;

import net.minecraft.class_1294;
import net.minecraft.class_1937;
import net.minecraft.class_2874;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7924;

/** Tick-cached lighting decision shared by the lightmap and fog graders. */
public final class LightingState {
    /**
     * Returned whenever grading is off; its null dimensionType also makes LightmapGrader skip
     * grading.
     */
    private static final Snapshot INACTIVE =
            new Snapshot(false, 0.0, 0.0, 0.018, 0.0, 1.0, null, false);

    private static class_638 lastLevel;
    /**
     * MIN_VALUE serves as "no tick seen", so the first real tick value always differs and forces a
     * compute.
     */
    private static int lastPlayerTick = Integer.MIN_VALUE;
    private static Snapshot cached = INACTIVE;

    private LightingState() {
    }

    public static Snapshot snapshot() {
        class_310 minecraft = class_310.method_1551();
        class_638 level = minecraft.field_1687;
        class_746 player = minecraft.field_1724;
        if (level == null || player == null) {
            cached = INACTIVE;
            lastLevel = null;
            lastPlayerTick = Integer.MIN_VALUE;
            return cached;
        }

        // Level is compared by identity, so a new level object recomputes even when the tick value
        // matches.
        if (lastLevel == level && lastPlayerTick == player.field_6012) {
            return cached;
        }

        lastLevel = level;
        lastPlayerTick = player.field_6012;
        cached = compute(level, player);
        return cached;
    }

    public static void invalidate() {
        lastLevel = null;
        lastPlayerTick = Integer.MIN_VALUE;
    }

    private static Snapshot compute(class_638 level, class_746 player) {
        EvmeViaConfig config = EvmeViaConfig.get();
        // Global switch, then the per-dimension switch, then biome exclusion; any of them failing
        // turns grading off.
        if (!config.enabled || !dimensionEnabled(level, config) || isExcludedBiome(level, player, config)) {
            return INACTIVE;
        }

        // This effect cancels grading only when honorNightVision is set.
        if (config.honorNightVision && player.method_6059(class_1294.field_5925)) {
            return INACTIVE;
        }

        // Unconditional opt-outs: one effect, a second effect combined with a positive player
        // value, or a positive level value.
        if (player.method_6059(class_1294.field_38092)
            || player.method_6059(class_1294.field_5927) && player.method_3140() > 0.0F
            || level.method_23789() > 0) {
            return INACTIVE;
        }

        // Night darkening needs both dimension-type flags; without them night strength is 0 and
        // DarknessCurve treats every spot as having no sky.
        boolean hasSkyLight = level.method_8597().comp_642() && level.method_8597().comp_645();
        // Squaring weights phase toward its top end: 0.5 contributes 0.25.
        double phase = Math.pow(clamp01(level.method_30272()), 2.0);
        // At a full rain value only 15% of phase survives (1 − 0.85).
        double rainTransparency = 1.0 - 0.85 * clamp01(level.method_8430(1.0F));
        double phaseStrength = phase * rainTransparency;

        // Example: darknessLevel 1, nightDarkness 0.8, envelope 1, moonInfluence 1 and
        // phaseStrength 1 give 0.8 × (1 − 0.35) = 0.52.
        double nightBase = hasSkyLight
                ? DarknessCurve.applyMoonVariation(
                        config.darknessLevel * config.nightDarkness * nightEnvelope(level.method_8532()),
                        config.moonInfluence,
                        phaseStrength)
                : 0.0;

        // Cave strength is 78% in the dimension gated by darkenNether, 66% in the one gated by
        // darkenEnd, and 100% elsewhere.
        double dimensionScale = level.method_27983() == class_1937.field_25180 ? 0.78
                                : level.method_27983() == class_1937.field_25181 ? 0.66
                                : 1.0;
        double caveStrength = config.darknessLevel * config.caveDarkness * dimensionScale;

        return new Snapshot(
                true,
                clamp01(nightBase),
                clamp01(caveStrength),
                config.minimumLuminance,
                config.coolNightTint,
                config.preserveHighlights,
                level.method_8597(),
                hasSkyLight);
    }

    private static boolean dimensionEnabled(class_638 level, EvmeViaConfig config) {
        if (level.method_27983() == class_1937.field_25179) {
            return config.darkenOverworld;
        }
        if (level.method_27983() == class_1937.field_25180) {
            return config.darkenNether;
        }
        if (level.method_27983() == class_1937.field_25181) {
            return config.darkenEnd;
        }
        // Any dimension key not matched above is treated as modded.
        return config.darkenModdedDimensions;
    }

    private static boolean isExcludedBiome(class_638 level, class_746 player, EvmeViaConfig config) {
        // Skips the registry lookup entirely when no exclusions are configured.
        if (config.biomeExclusions.length == 0) {
            return false;
        }

        class_2960 biome = level.method_30349()
                .method_30530(class_7924.field_41236)
                .method_10221(level.method_23753(player.method_24515()).comp_349());
        // An exclusion must equal the biome id's full string form exactly; a null id never
        // matches.
        return biome != null && Arrays.stream(config.biomeExclusions).anyMatch(biome.toString()::equals);
    }

    /**
     * Night weight over the day cycle: 0 until 12000, a smooth rise to 1 by 13500, 1 until 22500,
     * then a smooth fall to 0 at 24000. floorMod wraps negative or multi-day times, e.g. 36750 →
     * 12750 → x = 0.5 → weight 0.5.
     */
    private static double nightEnvelope(long dayTime) {
        long time = Math.floorMod(dayTime, 24_000L);
        if (time < 12_000L) {
            return 0.0;
        }
        if (time < 13_500L) {
            return smoothstep(12_000.0, 13_500.0, time);
        }
        if (time < 22_500L) {
            return 1.0;
        }
        return 1.0 - smoothstep(22_500.0, 24_000.0, time);
    }

    private static double smoothstep(double from, double to, double value) {
        // Cubic ease 3x² − 2x³ with zero slope at both ends; inputs outside the range clamp to 0
        // or 1.
        double x = clamp01((value - from) / (to - from));
        return x * x * (3.0 - 2.0 * x);
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Immutable, so one instance can be shared between calls within the same tick.
     */
    public record Snapshot(boolean active, double nightStrength, double caveStrength,
                           double visibilityFloor, double coolTint, double blockLightProtection,
                           class_2874 dimensionType, boolean hasSkyLight) {
    }
}
