/*
 * Runs the mod end to end: each test starts a fresh client process on its own temporary game
 * directory through Client.run, types a console script, and checks the printed output and the
 * config file the run left behind. Tests share nothing. Where one test calls Client.run several
 * times on the same directory, each later run reads the config the earlier runs saved. The
 * expected numbers come from the default darkness of 0.60 and from the presets named in the
 * scripts.
 */
package dev.evmevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 to 8, each through the launcher, the woven mixins and the stand-in client's console. */
class JobsTest {
    /**
     * Each test gets a new directory, so every run starts with no config file and the mod writes
     * its defaults.
     */
    @TempDir
    Path game;

    @Test
    void startInitialisesTheModAndWritesItsConfig() throws Exception {
        String output = Client.run(game, "screen");
        assertTrue(output.contains("Velvet Night 2.3.0 initialized; press F8 in-game to configure it."), output);
        // Version 6 is what a fresh install writes.
        assertEquals(6, Client.config(game).get("configVersion").getAsInt());
    }

    @Test
    void anOldHandEditedConfigIsMigratedAndRewrittenClean() throws Exception {
        Files.createDirectories(game.resolve("config"));
        // This is a version-5 file with an out-of-range value, a non-finite value, padded, empty
        // and duplicate biome entries, and a profile name the mod does not know.
        Files.writeString(game.resolve("config/evmevia.json"), "{\"configVersion\": 5, \"setupComplete\": true,"
                + " \"darknessLevel\": 1.7, \"minimumLuminance\": NaN, \"automaticShaderCompensation\": false,"
                + " \"biomeExclusions\": [\" minecraft:swamp \", \"\", \"minecraft:swamp\"], \"shaderProfile\": \"FANCY\"}");
        // No commands are needed, because starting and quitting is enough for the file to be
        // migrated and rewritten.
        Client.run(game);
        JsonObject config = Client.config(game);
        assertEquals(6, config.get("configVersion").getAsInt());
        // The value 1.7 is clamped to the top of the range, 1.0.
        assertEquals(1.0, config.get("darknessLevel").getAsDouble());
        // NaN is replaced by the default floor, 0.026.
        assertEquals(0.026, config.get("minimumLuminance").getAsDouble());
        // Files older than version 6 have automatic shader balance forced on, whatever they said.
        assertTrue(config.get("automaticShaderCompensation").getAsBoolean());
        // Entries are trimmed, blanks are dropped and duplicates are merged, which leaves one
        // entry.
        assertEquals("[\"minecraft:swamp\"]", config.get("biomeExclusions").toString());
        // FANCY is not a known profile, so it falls back to AUTO.
        assertEquals("AUTO", config.get("shaderProfile").getAsString());
        assertTrue(config.get("setupComplete").getAsBoolean());
    }

    @Test
    void setupOpensOnceARunOnTheTitleScreenAndSavesOnlyWhenConfirmed() throws Exception {
        // The screen is shown again after escape and a tick, to prove the welcome screen does not
        // reopen within the same run.
        String escaped = Client.run(game, "tick", "screen", "click True Dark", "key ESCAPE", "tick", "screen");
        // Splitting with limit -1 keeps a trailing empty piece, so the number of pieces minus one
        // counts every occurrence, even one at the very end of the output.
        assertEquals(1, escaped.split("Welcome to Velvet Night", -1).length - 1, escaped);
        // Escape discards the True Dark choice, so setup stays incomplete and darkness keeps the
        // 0.60 default.
        assertFalse(Client.config(game).get("setupComplete").getAsBoolean());
        assertEquals(0.60, Client.config(game).get("darknessLevel").getAsDouble());

        // This second run on the same directory gets the welcome screen again because setup was
        // never completed, and confirming Realistic saves 0.82.
        Client.run(game, "tick", "click Realistic", "click Use these settings");
        assertTrue(Client.config(game).get("setupComplete").getAsBoolean());
        assertEquals(0.82, Client.config(game).get("darknessLevel").getAsDouble());
        // On a third run, with setup complete, the welcome screen no longer appears.
        assertFalse(Client.run(game, "tick", "screen").contains("Welcome to Velvet Night"));
    }

    @Test
    void f8InAWorldOpensTheSettingsScreen() throws Exception {
        String output = Client.run(game, "world overworld", "key F8", "tick", "screen");
        assertTrue(output.contains("[Apply & done]"), output);
    }

    @Test
    void settingsScreenAppliesPresetsAndSavesItsControls() throws Exception {
        // Deep sets darkness to 0.72. Moving the cave slider off the preset value then makes the
        // screen report Custom, and Apply & done saves and closes the screen.
        String output = Client.run(game, "world overworld", "key F8", "tick", "click Deep", "click Enabled",
                "slide Cave strength 0.25", "screen", "click Apply & done", "screen");
        // With the AUTO profile and no shader pack, the balance reads neutral.
        assertTrue(output.contains("Preset: Custom | balance neutral"), output);
        assertTrue(output.contains("No screen open"), output);
        JsonObject config = Client.config(game);
        assertEquals(0.72, config.get("darknessLevel").getAsDouble());
        assertFalse(config.get("enabled").getAsBoolean());
        assertEquals(0.25, config.get("caveDarkness").getAsDouble());
        // Saving from the settings screen also marks setup complete.
        assertTrue(config.get("setupComplete").getAsBoolean());
    }

    @Test
    void advancedScreenSavesTogglesProfileAndFog() throws Exception {
        // After one Nether click and one Shader click, the Nether is off and the profile reads
        // UNIVERSAL. Done returns to the main settings screen.
        String output = Client.run(game, "world overworld", "key F8", "tick", "click Advanced & world",
                "click Nether", "click Shader", "slide End fog 0", "click Done", "screen");
        assertTrue(output.contains("[Apply & done]"), output);
        JsonObject config = Client.config(game);
        assertFalse(config.get("darkenNether").getAsBoolean());
        assertEquals("UNIVERSAL", config.get("shaderProfile").getAsString());
        // The End fog slider at 0 saves as 0.05.
        assertEquals(0.05, config.get("endFogMultiplier").getAsDouble());
    }

    @Test
    void lightmapIsGradedAtNightAndRefreshedBySettings() throws Exception {
        // The lightmap is dumped once while graded at midnight. Clicking Enabled then turns
        // grading off, so the second dump shows the vanilla colours.
        String output = Client.run(game, "world overworld time=18000", "tick", "lightmap", "key F8", "tick", "screen",
                "click Enabled", "lightmap");
        // Group 1 is the first colour on a sky-15 row, and group 2, through the greedy .*, is the
        // last. The test treats them as the unlit and the lit ends of the row.
        Matcher rows = Pattern.compile("sky 15: (\\w{6}) .* (\\w{6})").matcher(output);
        assertTrue(rows.find(), output);
        // Only the first two hex digits are compared, which is one channel of each colour.
        int gradedUnlit = Integer.parseInt(rows.group(1).substring(0, 2), 16);
        int gradedLit = Integer.parseInt(rows.group(2).substring(0, 2), 16);
        // The next sky-15 row comes from the dump taken after grading was switched off.
        assertTrue(rows.find(), output);
        int vanillaUnlit = Integer.parseInt(rows.group(1).substring(0, 2), 16);
        // The graded unlit colour must be darker than vanilla, and block light must still brighten
        // the graded row.
        assertTrue(gradedUnlit < vanillaUnlit && gradedUnlit < gradedLit, output);
        assertTrue(output.contains("Lightmap hook: active") && output.contains("L:graded"), output);
    }

    @Test
    void netherAndEndFogFollowTheirMultipliers() throws Exception {
        String output = Client.run(game, "world overworld", "fog nether 0.5 0.5 0.5", "fog end 1 1 1");
        // Nether fog of 0.5 per channel comes back as 0.35, a factor of 0.7.
        assertTrue(output.contains("0.3500 0.3500 0.3500"), output);
        // End fog of 1.0 per channel comes back as 0.0870.
        assertTrue(output.contains("0.0870 0.0870 0.0870"), output);
    }
}
