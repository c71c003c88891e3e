/*
 * Runs one scripted client session on a small pack whose only file carries a BSL-style signature
 * and scene line, then checks that session's output in several tests. The script loads the pack at
 * night and dumps the patched source and the live uniforms with grading on. It then turns grading
 * off and dumps the uniforms again, switches to the Deep preset, dumps the source again and
 * unloads the pack.
 */
package dev.evmevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 9 to 12: a BSL pack loaded by the Iris stand-in, detected, patched, fed and reloaded. */
class ShaderJobsTest {
    @TempDir
    static Path game;
    static String output;

    @BeforeAll
    static void run() throws Exception {
        Path shaders = Files.createDirectories(game.resolve("shaderpacks/BSL_Test/shaders"));
        Files.writeString(shaders.resolve("gbuffers_terrain.fsh"), "#version 120\n#extension GL_EXT_gpu_shader4 : enable\n"
                + "// BSL Shaders v10 Series by Capt Tatsu\nvoid main() {\n"
                + "    vec3 sceneLighting = mix(ambientCol * lightmap.y, lightCol, fullShadow * shadowMult);\n}\n");
        // The Deep click between the two source dumps is what makes the baked fallback constants
        // differ.
        output = Client.run(game, "world overworld time=18000", "tick", "shaderpack BSL_Test", "tick 12", "key F8", "tick",
                "screen", "shader gbuffers_terrain.fsh", "uniforms", "click Enabled", "uniforms", "click Deep",
                "shader gbuffers_terrain.fsh", "shaderpack off", "tick 12", "screen");
    }

    @Test
    void theSelectedPackIsDetectedByNameAndProfile() {
        assertTrue(output.contains("detected shader pack BSL_Test as BSL"), output);
        assertTrue(output.contains("Shader: BSL_Test | bridge: BSL/L-- | hooks SU"), output);
        assertTrue(output.contains("Vanilla renderer"), output);
    }

    @Test
    void thePreprocessedSourceIsPatchedAfterVersionAndExtensions() {
        assertTrue(output.contains("#extension GL_EXT_gpu_shader4 : enable\n// evmevia:shader-bridge-2.3.0\n"
                + "uniform float evmeViaNight;"), output);
        // The scene line is found by its text and multiplied in place, using lightmap.x from the
        // same source.
        assertTrue(output.contains("sceneLighting *= evmeViaTransmission(evmeViaSceneDemand, lightmap.x);"), output);
    }

    @Test
    void liveUniformsFollowTheNightAndTheSwitch() {
        List<String> nights = values("evmeViaNight");
        // There is one value per uniforms dump: the first with grading on at midnight, the second
        // after Enabled was clicked.
        assertEquals(2, nights.size(), output);
        assertTrue(Double.parseDouble(nights.get(0)) > 0.3, output);
        assertEquals("0.0000", nights.get(1));
        // This counts uniform lines that start a new line, across both dumps together.
        assertEquals(14, output.split("\nevmeVia\\w+ = ").length - 1, output);
    }

    @Test
    void aPresetReloadsThePipelineWithItsValues() {
        assertTrue(output.contains("reloaded the Iris/Oculus shader pipeline"), output);
        List<String> fallbacks = values("const float evmeViaFallbackNight");
        assertEquals(2, fallbacks.size(), output);
        // The Deep preset, applied between the two source dumps, changes the baked fallback value.
        assertNotEquals(fallbacks.get(0), fallbacks.get(1));
    }

    private static List<String> values(String name) {
        List<String> values = new ArrayList<>();
        // The name goes into the pattern unescaped, and [0-9.]+ stops at the first character that
        // is neither a digit nor a dot.
        Matcher matcher = Pattern.compile(name + " = ([0-9.]+)").matcher(output);
        while (matcher.find()) {
            values.add(matcher.group(1));
        }
        return values;
    }
}
