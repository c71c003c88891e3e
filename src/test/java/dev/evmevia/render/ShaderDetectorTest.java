/*
 * Checks ShaderDetector.refresh against packs selected through the Iris config. Each select
 * creates the pack folder, sets the pack name and enabled flag, reloads Iris and refreshes the
 * detector, returning the state it reports. The patcher status is reset before each test, because
 * a source patched earlier overrides the guess from the name.
 */
package dev.evmevia.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evmevia.config.EvmeViaConfig.ShaderProfile;

import java.nio.file.Files;
import java.nio.file.Path;

import net.irisshaders.iris.Iris;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The pack's name and profile as the detector reads them from Iris. */
class ShaderDetectorTest {
    @TempDir
    Path directory;

    @BeforeEach
    void start() {
        World.start(directory);
        ShaderSourcePatcher.resetStatus();
    }

    private ShaderDetector.ShaderState select(String pack) throws Exception {
        if (pack != null) {
            // Only a real pack gets a folder, and null stands for no pack selected.
            Files.createDirectories(directory.resolve("shaderpacks").resolve(pack).resolve("shaders"));
        }
        Iris.getIrisConfig().setShaderPackName(pack);
        // Shaders count as enabled exactly when a name was given.
        Iris.getIrisConfig().setShadersEnabled(pack != null);
        Iris.reload();
        return ShaderDetector.refresh();
    }

    @Test
    void packNamesGiveTheirFamilies() throws Exception {
        assertEquals(new ShaderDetector.ShaderState(true, "BSL_v8.2", ShaderProfile.BSL), select("BSL_v8.2"));
        assertEquals(ShaderProfile.COMPLEMENTARY, select("ComplementaryReimagined_r5").suggestedProfile());
        // A name without the family word is still mapped, here to COMPLEMENTARY.
        assertEquals(ShaderProfile.COMPLEMENTARY, select("EuphoriaPatches").suggestedProfile());
        // Bliss wins over the BSL in the same name.
        assertEquals(ShaderProfile.BLISS, select("Bliss-BSL-edit").suggestedProfile());
        // Unknown names fall back to UNIVERSAL.
        assertEquals(ShaderProfile.UNIVERSAL, select("SEUS").suggestedProfile());
    }

    @Test
    void noPackOrAnOffNameIsInactive() throws Exception {
        // No pack reports inactive, with the name None and the profile UNIVERSAL.
        assertEquals(new ShaderDetector.ShaderState(false, "None", ShaderProfile.UNIVERSAL), select(null));
        assertFalse(select("(off)").active());
        // Surrounding spaces and letter case are ignored, but the whole name must read off.
        assertTrue(ShaderDetector.isOffName(" OFF "));
        assertFalse(ShaderDetector.isOffName("offset"));
    }

    @Test
    void thePatchedFamilyOverridesTheName() throws Exception {
        select("SEUS");
        // Patching a source that carries the BSL signature records BSL as the active family.
        ShaderSourcePatcher.patch("#version 120\n// BSL Shaders v10 Series by Capt Tatsu\n\treturn fog;\n");
        assertEquals(ShaderProfile.BSL, ShaderDetector.refresh().suggestedProfile());
    }
}
