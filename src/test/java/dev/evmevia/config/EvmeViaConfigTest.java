/*
 * Checks config loading against hand-written JSON. Each test writes evmevia.json, runs
 * EvmeViaConfig.initialize on the directory again and reads the result from get(), so what comes
 * back reflects whichever migrations apply to the written configVersion. The values 0.60 and 0.88
 * are the Velvet defaults that reset values fall back to.
 */
package dev.evmevia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The migrations by version, their guards, and preset matching. */
class EvmeViaConfigTest {
    @TempDir
    Path directory;

    /**
     * Each call overwrites the same file, so one test can load several versions in a row.
     */
    private EvmeViaConfig load(String json) throws Exception {
        Files.writeString(directory.resolve("evmevia.json"), json);
        EvmeViaConfig.initialize(directory);
        return EvmeViaConfig.get();
    }

    @Test
    void anUnversionedFileIsResetToVelvetKeepingItsTwoChoices() throws Exception {
        // With no configVersion at all, the tuning is reset. The enabled and honorNightVision
        // choices survive, and setupComplete is cleared.
        EvmeViaConfig config = load("{\"setupComplete\": true, \"enabled\": false, \"honorNightVision\": false,"
                + " \"darknessLevel\": 0.35, \"nightDarkness\": 0.99}");
        assertEquals(0.60, config.darknessLevel);
        assertEquals(0.88, config.nightDarkness);
        assertFalse(config.enabled);
        assertFalse(config.honorNightVision);
        assertFalse(config.setupComplete);
    }

    @Test
    void weakPreVersion3ValuesAreResetButKeepAUsableOverallDarkness() throws Exception {
        // A version-2 file keeps its darkness of 0.35, but its night value of 0.5 is reset to
        // 0.88.
        assertEquals(0.35, load("{\"configVersion\": 2, \"darknessLevel\": 0.35, \"nightDarkness\": 0.5,"
                + " \"caveDarkness\": 0.3}").darknessLevel);
        assertEquals(0.88, EvmeViaConfig.get().nightDarkness);
        // A darkness of 0.10 is reset to 0.60.
        assertEquals(0.60, load("{\"configVersion\": 2, \"darknessLevel\": 0.10, \"nightDarkness\": 0.5,"
                + " \"caveDarkness\": 0.3}").darknessLevel);
        // A night value of 0.70 is kept, so the reset threshold lies above 0.5 and at or below
        // 0.70.
        assertEquals(0.70, load("{\"configVersion\": 2, \"nightDarkness\": 0.70, \"caveDarkness\": 0.3}").nightDarkness);
    }

    @Test
    void allDimensionsOffAreSwitchedBackOnOnlyBeforeVersion3() throws Exception {
        String dimensionsOff = "\"darkenOverworld\": false, \"darkenNether\": false, \"darkenEnd\": false,"
                + " \"darkenModdedDimensions\": false}";
        EvmeViaConfig old = load("{\"configVersion\": 2, \"nightDarkness\": 0.9, " + dimensionsOff);
        // A version-2 file with every dimension off has all of them switched back on.
        assertTrue(old.darkenOverworld && old.darkenNether && old.darkenEnd && old.darkenModdedDimensions);
        // From version 3 on, the same choice is kept.
        assertFalse(load("{\"configVersion\": 3, " + dimensionsOff).darkenOverworld);
    }

    @Test
    void preVersion4ConfigsGetTheAtmospherePassAndTrueDarkLosesTheMoon() throws Exception {
        // Every strength at 1.0 with a floor of 0.0 is the True Dark shape. Such a file gets the
        // atmosphere pass at 1.25 and has its moon influence forced to 0.
        EvmeViaConfig trueDark = load("{\"configVersion\": 3, \"darknessLevel\": 1.0, \"nightDarkness\": 1.0,"
                + " \"caveDarkness\": 1.0, \"minimumLuminance\": 0.0, \"moonInfluence\": 0.5}");
        assertEquals(1.25, trueDark.shaderAtmosphereStrength);
        assertEquals(0.0, trueDark.moonInfluence);
        // Any other version-3 file gets an atmosphere strength of 1.00 and keeps its moon setting.
        EvmeViaConfig other = load("{\"configVersion\": 3, \"darknessLevel\": 0.9, \"moonInfluence\": 0.5}");
        assertEquals(1.00, other.shaderAtmosphereStrength);
        assertEquals(0.5, other.moonInfluence);
        // Version 4 already has this field, so its value stays.
        assertEquals(0.26, load("{\"configVersion\": 4, \"shaderAtmosphereStrength\": 0.26}").shaderAtmosphereStrength);
    }

    @Test
    void onlyExactVersion4StockPresetsAreRebalanced() throws Exception {
        // These are the exact Gentle values of version 4, saved with grading off.
        String gentleV4 = "\"darknessLevel\": 0.48, \"nightDarkness\": 0.86, \"caveDarkness\": 0.72, \"minimumLuminance\": 0.040,"
                + " \"moonInfluence\": 0.85, \"preserveHighlights\": 0.96, \"coolNightTint\": 0.060, \"shaderStrength\": 0.82,"
                + " \"shaderAtmosphereStrength\": 0.55, \"enabled\": false}";
        EvmeViaConfig stock = load("{\"configVersion\": 4, " + gentleV4);
        // The rebalanced values still match the current Gentle preset, and enabled is left as it
        // was.
        assertEquals(EvmeViaConfig.Preset.GENTLE, stock.matchingPreset());
        assertFalse(stock.enabled);
        // Version 5 is past this migration, so 0.86 stays.
        assertEquals(0.86, load("{\"configVersion\": 5, " + gentleV4).nightDarkness);
        // With one value off the stock preset, the file is left alone.
        assertEquals(0.87, load("{\"configVersion\": 4, " + gentleV4.replace("0.86", "0.87")).nightDarkness);
    }

    @Test
    void automaticShaderBalanceIsForcedOnBeforeVersion6Only() throws Exception {
        assertTrue(load("{\"configVersion\": 5, \"automaticShaderCompensation\": false}").automaticShaderCompensation);
        assertFalse(load("{\"configVersion\": 6, \"automaticShaderCompensation\": false}").automaticShaderCompensation);
    }

    @Test
    void unreadableFilesFallBackToDefaults() throws Exception {
        // Truncated JSON cannot be parsed, so the defaults are used and stamped with the current
        // version, 6.
        EvmeViaConfig config = load("{\"configVersion\": 6, \"darknessLevel\": ");
        assertEquals(EvmeViaConfig.Preset.VELVET, config.matchingPreset());
        assertEquals(6, config.configVersion);
    }

    @Test
    void presetsMatchWithinTheirToleranceOnly() {
        // This uses whatever config the last initialize in this JVM left behind.
        EvmeViaConfig config = EvmeViaConfig.get();
        config.applyPreset(EvmeViaConfig.Preset.DEEP);
        // An offset of 5e-7 is inside the matching tolerance.
        config.darknessLevel += 5.0E-7;
        assertEquals(EvmeViaConfig.Preset.DEEP, config.matchingPreset());
        // A further 1e-5, making 1.05e-5 in all, is outside the tolerance, so no preset matches.
        config.darknessLevel += 1.0E-5;
        assertNull(config.matchingPreset());
    }
}
