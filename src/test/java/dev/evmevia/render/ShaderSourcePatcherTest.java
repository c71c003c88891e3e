/*
 * Checks how ShaderSourcePatcher.patch sorts a source into a family and whether it rewrites it.
 * The patched helper asserts that a new string came back and reads activeProfile; the untouched
 * helper asserts that the very same instance came back. Status is reset before each test, and
 * beginPack supplies the pack-name hint that some cases need. Sources are built with a #version
 * line first, since a source without one is left unpatched.
 */
package dev.evmevia.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.evmevia.config.EvmeViaConfig;
import dev.evmevia.render.ShaderSourcePatcher.Profile;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How a source is classified, when it is patched, and when it is left as it came. */
class ShaderSourcePatcherTest {
    /**
     * Signatures name a family outright, while the scene, fog and minimum lines are the anchors
     * that evidence is counted from.
     */
    private static final String BSL_SIGNATURE = "// BSL Shaders v10 Series by Capt Tatsu";
    private static final String COMPLEMENTARY_SIGNATURE = "// Complementary Shaders by EminGT";
    private static final String BSL_SCENE = "vec3 sceneLighting = mix(ambientCol * lightmap.y, lightCol, fullShadow * shadowMult);";
    private static final String BSL_FOG = "\treturn fog;";
    private static final String COMPLEMENTARY_SCENE = "vec3 sceneLighting = lightColorM * shadowLightMult + ambientColorM * ambientMult;";
    private static final String COMPLEMENTARY_MINIMUM = "vec3 minLighting = GetMinimumLighting(lightmapYM);";

    @TempDir
    Path directory;

    @BeforeEach
    void start() {
        EvmeViaConfig.initialize(directory);
        ShaderSourcePatcher.resetStatus();
    }

    private static String source(String... lines) {
        // The #version line comes first, then each given line, then a trailing newline.
        return "#version 330\n" + String.join("\n", lines) + "\n";
    }

    private static Profile patched(String source) {
        // This checks identity, not equality, so patch must return a new instance whenever it
        // changes the source.
        assertNotSame(source, ShaderSourcePatcher.patch(source));
        return ShaderSourcePatcher.activeProfile();
    }

    private static void untouched(String source) {
        // The input instance itself must come back when nothing is done.
        assertSame(source, ShaderSourcePatcher.patch(source));
    }

    @Test
    void oneSignatureDecidesAndBothFallBackToTheAnchors() {
        // One signature plus an anchor of its family is enough.
        assertEquals(Profile.BSL, patched(source(BSL_SIGNATURE, BSL_FOG)));
        ShaderSourcePatcher.resetStatus();
        // With both signatures present, the Complementary anchors decide.
        assertEquals(Profile.COMPLEMENTARY, patched(source(BSL_SIGNATURE, COMPLEMENTARY_SIGNATURE,
                COMPLEMENTARY_SCENE, COMPLEMENTARY_MINIMUM)));
    }

    @Test
    void aSingleAnchorOrATieNeedsThePackHint() {
        // A single anchor without a hint is not enough, and neither is one anchor from each
        // family.
        untouched(source(BSL_SCENE));
        untouched(source(BSL_SCENE, COMPLEMENTARY_SCENE));
        ShaderSourcePatcher.beginPack("BSL v8.2");
        // The pack name breaks the tie toward BSL.
        assertEquals(Profile.BSL, patched(source(BSL_SCENE, COMPLEMENTARY_SCENE)));
    }

    @Test
    void strongEvidenceAgainstThePackIsPinnedUntilThePackChanges() {
        ShaderSourcePatcher.beginPack("BSL v8.2");
        // A Complementary signature with its anchor outweighs the BSL hint.
        assertEquals(Profile.COMPLEMENTARY, patched(source(COMPLEMENTARY_SIGNATURE, COMPLEMENTARY_SCENE)));
        // Once that family is pinned, BSL sources are left alone, even signed ones.
        untouched(source(BSL_SCENE));
        untouched(source(BSL_SIGNATURE, BSL_SCENE));
        // A new pack name clears the pin, and then one BSL anchor with the hint is enough.
        ShaderSourcePatcher.beginPack("BSL v9");
        assertEquals(Profile.BSL, patched(source(BSL_SCENE)));
    }

    @Test
    void aBlissFarFogPairAloneIsBliss() {
        // These two far-fog lines alone identify BLISS.
        assertEquals(Profile.BLISS, patched(source("color *= vl.a*cloudAlpha ;", "color += vl.rgb;")));
        // Coverage has three positions, and this pair fills only the middle one, A.
        assertEquals("-A-", ShaderSourcePatcher.coverage());
    }

    @Test
    void aChosenProfileNeedsNoEvidence() {
        EvmeViaConfig.get().shaderProfile = "BSL";
        // A profile set in the config skips classification, so one anchor is enough.
        assertEquals(Profile.BSL, patched(source(BSL_SCENE)));
    }

    @Test
    void patchingTwiceChangesNothingAndCoverageIsPerFamily() {
        String once = ShaderSourcePatcher.patch(source(BSL_SIGNATURE, BSL_SCENE, BSL_FOG));
        // The BSL source fills the first two positions.
        assertEquals("LA-", ShaderSourcePatcher.coverage());
        // A second pass on already-patched text returns the same instance.
        assertSame(once, ShaderSourcePatcher.patch(once));
        // Switching family resets coverage, so the Complementary source reports only L.
        assertEquals(Profile.COMPLEMENTARY, patched(source(COMPLEMENTARY_SIGNATURE, COMPLEMENTARY_MINIMUM)));
        assertEquals("L--", ShaderSourcePatcher.coverage());
    }

    @Test
    void sourcesAreLeftAloneWithoutVersionOrWhenSwitchedOff() {
        // Without a #version line there is no patch.
        untouched(BSL_SIGNATURE + "\n" + BSL_SCENE);
        EvmeViaConfig config = EvmeViaConfig.get();
        // The DISABLED profile, and later grading turned off, both leave sources as they came.
        config.shaderProfile = "DISABLED";
        untouched(source(BSL_SIGNATURE, BSL_SCENE));
        config.shaderProfile = "AUTO";
        config.enabled = false;
        untouched(source(BSL_SIGNATURE, BSL_SCENE));
        config.enabled = true;
        assertEquals(Profile.BSL, patched(source(BSL_SIGNATURE, BSL_SCENE)));
        config.shaderProfile = "UNIVERSAL";
        // A UNIVERSAL profile also leaves these sources untouched and reports NONE as the active
        // profile.
        untouched(source(BSL_SIGNATURE, BSL_SCENE));
        assertEquals(Profile.NONE, ShaderSourcePatcher.activeProfile());
    }
}
