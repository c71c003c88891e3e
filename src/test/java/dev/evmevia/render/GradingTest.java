/*
 * Unit checks on the grading math and on the pixel and fog graders, with client state set up
 * through World. DarknessCurve and ShaderCompensation are called with literal arguments.
 * LightmapGrader and FogGrader read the current world and config, so those tests first set the
 * world to null to check that input passes through, then place the player at midnight.
 */
package dev.evmevia.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evmevia.config.EvmeViaConfig;

import java.nio.file.Path;

import net.minecraft.class_243;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The darkness curve, the lightmap pixel grading, the fog floor and the shader balance. */
class GradingTest {
    @TempDir
    Path directory;

    @Test
    void darknessCurveTakesTheStrongerMaskAndSparesBlockLight() {
        // At sky 15, with sky light present and a full night strength of 1.0, the result drops to
        // the 0.1 floor.
        assertEquals(0.1, DarknessCurve.targetLuminance(0.5, 0, 15, 1.0, 0.3, 0.1, 0.0, true), 1e-9);
        // At sky 0, the cave strength of 0.3 applies instead: the gap of 0.5 − 0.1 = 0.4 shrinks
        // by 0.3, giving 0.38.
        assertEquals(0.5 - 0.4 * 0.3, DarknessCurve.targetLuminance(0.5, 0, 0, 1.0, 0.3, 0.1, 0.0, true), 1e-9);
        // With the last flag false, sky 15 is ignored and the cave value of 0.38 applies, as in
        // the sky-0 case.
        assertEquals(0.5 - 0.4 * 0.3, DarknessCurve.targetLuminance(0.5, 0, 15, 1.0, 0.3, 0.1, 0.0, false), 1e-9);
        // Block light 15 with the last strength argument at 1.0 leaves the base of 0.5 untouched.
        assertEquals(0.5, DarknessCurve.targetLuminance(0.5, 15, 15, 1.0, 1.0, 0.1, 1.0, true), 1e-9);
        // At block light 8, raising that argument to 0.95 brightens the result.
        assertTrue(DarknessCurve.targetLuminance(0.5, 8, 15, 1.0, 0.0, 0.0, 0.95, true)
                > DarknessCurve.targetLuminance(0.5, 8, 15, 1.0, 0.0, 0.0, 0.0, true));
        // With all three arguments at 1.0 the result is 0.65, a lift of 0.35.
        assertEquals(0.65, DarknessCurve.applyMoonVariation(1.0, 1.0, 1.0), 1e-9);
        assertEquals(0.3, DarknessCurve.boostStrength(0.3, 1.0), 1e-9);
        assertEquals(0.0, DarknessCurve.boostStrength(0.7, 0.0));
        // With a factor of 2.0, a strength of 0.5 maps to 1 − 0.5^1.25 ≈ 0.580. A factor of 0
        // gives 0, and a factor of 1 returns the input.
        assertEquals(1 - Math.pow(0.5, 1.25), DarknessCurve.boostStrength(0.5, 2.0), 1e-9);
    }

    @Test
    void lightmapPixelsDarkenWithACoolTintAndLiftNearBlackToGrey() {
        World.start(directory);
        // With the world set to null, the grader returns the pixel unchanged.
        class_310.method_1551().field_1687 = null;
        assertEquals(0x80404040, LightmapGrader.grade(0x80404040, 0, 15));

        EvmeViaConfig.get().coolNightTint = 0.5;
        // New-moon midnight, where night strength is at its full value, with the cool tint raised
        // to 0.5.
        LightingState.Snapshot night = World.at(4 * 24_000L + 18_000L);
        int graded = LightmapGrader.grade(0x80FFFFFF, 0, 15);
        // Alpha is kept. The colour is ABGR, so blue sits in bits 16 to 23 and red in the low
        // byte.
        assertEquals(0x80, graded >>> 24);
        int red = graded & 0xFF;
        int blue = graded >>> 16 & 0xFF;
        // White darkens below half, and the tint keeps blue more than 4 steps above red.
        assertTrue(red < 0x80 && blue > red + 4, Integer.toHexString(graded));

        int black = LightmapGrader.grade(0xFF000000, 0, 0);
        // A black pixel with no light is lifted to grey at the visibility floor times the cave
        // strength, scaled to 0..255 and rounded.
        int target = (int) Math.round(night.visibilityFloor() * night.caveStrength() * 255.0);
        assertEquals(0xFF000000 | target << 16 | target << 8 | target, black);
    }

    @Test
    void fogIsScaledButNeverBelowTheFloorAndLeftAloneWhenInactive() {
        World.start(directory);
        class_243 original = new class_243(0.01, 0.5, 1.0);
        class_310.method_1551().field_1687 = null;
        // With no world, the very same instance comes back.
        assertSame(original, FogGrader.nether(original));
        World.at(18_000L);
        class_243 graded = FogGrader.nether(original);
        // 0.01 × 0.7 = 0.007 is below the 0.026 floor, so the floor is used.
        assertEquals(0.026, graded.field_1352, 1e-9);
        // 0.5 × 0.7 = 0.35, and 1.0 × 0.7 = 0.70.
        assertEquals(0.35, graded.field_1351, 1e-9);
        assertEquals(0.70, graded.field_1350, 1e-9);
    }

    @Test
    void shaderBalanceFollowsTheFamilyUnlessSwitchedOff() {
        // The exponents depend on the family: the BSL atmosphere uses 1.18 and the BLISS scene
        // uses 0.88.
        assertEquals(1 - Math.pow(0.5, 1.18), ShaderCompensation.atmosphere(0.5, ShaderSourcePatcher.Profile.BSL, true), 1e-9);
        assertEquals(1 - Math.pow(0.5, 0.88), ShaderCompensation.scene(0.5, ShaderSourcePatcher.Profile.BLISS, true), 1e-9);
        // With balance off the strength passes through unchanged, while NaN becomes 0.
        assertEquals(0.5, ShaderCompensation.scene(0.5, ShaderSourcePatcher.Profile.BSL, false), 1e-9);
        assertEquals(0.0, ShaderCompensation.scene(Double.NaN, ShaderSourcePatcher.Profile.BSL, true));
        // Calibrating with 9.0 yields an exponent of 1.35.
        assertEquals(1 - Math.pow(0.5, 1.35), ShaderCompensation.calibrate(0.5, 9.0), 1e-9);
        // The status percentages are the BLISS exponents, 0.88 and 0.82.
        assertEquals("balance BLISS 88%/82%", ShaderCompensation.status(ShaderSourcePatcher.Profile.BLISS, true));
        assertEquals("balance neutral", ShaderCompensation.status(ShaderSourcePatcher.Profile.NONE, true));
        assertEquals("balance off", ShaderCompensation.status(ShaderSourcePatcher.Profile.BSL, false));
    }
}
