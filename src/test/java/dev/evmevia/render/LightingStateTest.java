/*
 * Checks LightingState.snapshot against worlds built by World: whether grading is active, and the
 * night, cave and sky values it reports. Each test gets a fresh client and default config in its
 * own directory, then sets config fields directly. Each snapshot reflects those changes with no
 * reload.
 */
package dev.evmevia.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evmevia.config.EvmeViaConfig;

import java.nio.file.Path;

import net.minecraft.class_1294;
import net.minecraft.class_1937;
import net.minecraft.class_2874;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_638;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The gates that turn grading off, and the night, moon, rain and dimension strengths. */
class LightingStateTest {
    /**
     * This is the time of day used as midnight, where a full day is 24 000.
     */
    private static final long MIDNIGHT = 18_000L;
    /**
     * Day 4 at midnight, where night strength reaches its full value.
     */
    private static final long NEW_MOON_MIDNIGHT = 4 * 24_000L + MIDNIGHT;

    @TempDir
    Path directory;
    private EvmeViaConfig config;

    @BeforeEach
    void start() {
        World.start(directory);
        config = EvmeViaConfig.get();
    }

    @Test
    void switchesDimensionsAndBiomeExclusionsTurnGradingOff() {
        assertTrue(World.at(MIDNIGHT).active());
        // Exclusions are compared against the swamp biome that World always uses.
        config.biomeExclusions = new String[] {"minecraft:swamp"};
        assertFalse(World.at(MIDNIGHT).active());
        // Matching is case-sensitive, so a capital S no longer excludes the biome.
        config.biomeExclusions = new String[] {"minecraft:Swamp"};
        assertTrue(World.at(MIDNIGHT).active());
        config.darkenNether = false;
        // With darkenNether off, field_25180 is inactive while field_25181 stays active.
        assertFalse(World.enter(class_1937.field_25180, MIDNIGHT, 0.0F, 0, 0.0F).active());
        assertTrue(World.enter(class_1937.field_25181, MIDNIGHT, 0.0F, 0, 0.0F).active());
        config.darkenModdedDimensions = false;
        // A dimension key outside the three built-in keys counts as modded.
        assertFalse(World.enter(class_5321.create("minecraft:dimension", "mod:mines"), MIDNIGHT, 0.0F, 0, 0.0F).active());
        // The built-in dimensions are unaffected by the modded switch.
        assertTrue(World.at(MIDNIGHT).active());
        config.darkenOverworld = false;
        assertFalse(World.at(MIDNIGHT).active());
        config.darkenOverworld = true;
        // Turning enabled off stops grading even with every dimension on.
        config.enabled = false;
        assertFalse(World.at(MIDNIGHT).active());
    }

    @Test
    void nightVisionCountsOnlyWhenRespected() {
        // With honorNightVision at its default, field_5925 turns grading off.
        assertFalse(World.at(MIDNIGHT, class_1294.field_5925).active());
        config.honorNightVision = false;
        assertTrue(World.at(MIDNIGHT, class_1294.field_5925).active());
    }

    @Test
    void darknessConduitVisionAndLightningAlwaysTurnGradingOff() {
        config.honorNightVision = false;
        // field_38092 turns grading off even when night vision is ignored.
        assertFalse(World.at(MIDNIGHT, class_1294.field_38092).active());
        // field_5927 turns grading off only together with water at 0.5; with water at 0, the
        // effect alone does nothing.
        assertFalse(World.enter(class_1937.field_25179, MIDNIGHT, 0.0F, 0, 0.5F, class_1294.field_5927).active());
        assertTrue(World.enter(class_1937.field_25179, MIDNIGHT, 0.0F, 0, 0.0F, class_1294.field_5927).active());
        // A flash value of 2 turns grading off.
        assertFalse(World.enter(class_1937.field_25179, MIDNIGHT, 0.0F, 2, 0.0F).active());
    }

    @Test
    void nightFollowsTheDayEnvelopeTheMoonAndTheRain() {
        // The default darkness of 0.60 times the default night value of 0.88 gives 0.528.
        double full = 0.60 * 0.88;
        // Time 6000 lies outside the night envelope.
        assertEquals(0.0, World.at(6_000L).nightStrength());
        // Times 12 750 and 23 250 are the half points on either side of midnight, at 0.264.
        assertEquals(full / 2, World.at(4 * 24_000L + 12_750L).nightStrength(), 1e-9);
        assertEquals(full, World.at(NEW_MOON_MIDNIGHT).nightStrength(), 1e-9);
        assertEquals(full / 2, World.at(4 * 24_000L + 23_250L).nightStrength(), 1e-9);
        // Day-0 midnight keeps a moon lift of 0.35 × 0.75, so 0.528 × 0.7375 ≈ 0.389.
        assertEquals(full * (1 - 0.35 * 0.75), World.at(MIDNIGHT).nightStrength(), 1e-9);
        // Day 1 cuts the lift by two more factors of 0.75.
        assertEquals(full * (1 - 0.35 * 0.75 * 0.75 * 0.75), World.at(24_000L + MIDNIGHT).nightStrength(), 1e-6);
        // Full rain keeps 15 % of that lift: 0.528 × (1 − 0.039375) ≈ 0.507.
        assertEquals(full * (1 - 0.35 * 0.75 * 0.15),
                World.enter(class_1937.field_25179, MIDNIGHT, 1.0F, 0, 0.0F).nightStrength(), 1e-6);
    }

    @Test
    void skylessDimensionsHaveNoNightAndScaledCaves() {
        LightingState.Snapshot nether = World.enter(class_1937.field_25180, MIDNIGHT, 0.0F, 0, 0.0F);
        assertEquals(0.0, nether.nightStrength());
        assertFalse(nether.hasSkyLight());
        // Cave strength is darkness 0.60 × cave 0.80 = 0.48. It is scaled by 0.78 in field_25180
        // (≈0.374) and by 0.66 in field_25181 (≈0.317).
        assertEquals(0.60 * 0.80 * 0.78, nether.caveStrength(), 1e-9);
        assertEquals(0.60 * 0.80 * 0.66, World.enter(class_1937.field_25181, MIDNIGHT, 0.0F, 0, 0.0F).caveStrength(), 1e-9);
        assertEquals(0.60 * 0.80, World.at(MIDNIGHT).caveStrength(), 1e-9);
        // A modded world whose class_2874 has its first flag true and its second false.
        class_310.method_1551().field_1687 = new class_638(class_5321.create("minecraft:dimension", "mod:mines"),
                new class_2874(true, false), MIDNIGHT, 0.0F, new class_2960("minecraft:swamp"), 0);
        LightingState.Snapshot unnatural = LightingState.snapshot();
        assertEquals(0.0, unnatural.nightStrength());
        // The second flag being false is enough for no sky light and no night.
        assertFalse(unnatural.hasSkyLight());
    }
}
