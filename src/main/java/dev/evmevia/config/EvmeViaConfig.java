/*
 * Holds the lighting settings as one shared static instance, reads them from a pretty-printed JSON
 * file with Gson and writes them back. initialize fixes the file path, then load replaces the
 * instance, upgrading older files by their stored configVersion and clamping every double through
 * sanitize, and save writes the clamped instance back through a temporary file. Presets bundle
 * nine of the lighting numbers: applyPreset copies them in, and matchingPreset finds the preset
 * the current numbers equal within a small tolerance. Callers read the current settings through
 * get, which returns whatever instance the last load installed.
 */
package dev.evmevia.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import dev.evmevia.EvmeVia;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.slf4j.Logger;

public final class EvmeViaConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "evmevia.json";

    /**
     * Starts as the defaults so get returns a usable object even before initialize runs; load
     * swaps in a new object rather than editing this one.
     */
    private static EvmeViaConfig instance = defaults();
    /**
     * Stays null until initialize runs; while it is null, load falls back to defaults and save
     * does nothing.
     */
    private static Path configFile;

    /**
     * Read from the raw JSON before any upgrade step decides what to change, and reset to 6 by
     * sanitize, so a file saved once skips every upgrade step on the next load.
     */
    public int configVersion = 6;
    /**
     * Every upgrade step in load sets this back to false.
     */
    public boolean setupComplete = false;

    public boolean enabled = true;
    public double darknessLevel = 0.60;

    public double nightDarkness = 0.88;

    public double caveDarkness = 0.80;

    public double minimumLuminance = 0.026;
    public double moonInfluence = 0.75;
    public double preserveHighlights = 0.95;
    public double coolNightTint = 0.09;

    public double shaderStrength = 0.88;
    public double shaderAtmosphereStrength = 0.26;

    public boolean honorNightVision = true;
    public boolean darkenOverworld = true;
    public boolean darkenNether = true;
    public boolean darkenEnd = true;
    public boolean darkenModdedDimensions = true;

    public boolean shaderSourceBridge = true;
    public boolean automaticShaderCompensation = true;
    public double netherFogMultiplier = 0.70;
    public double endFogMultiplier = 0.58;

    /**
     * Cleaned by sanitize: null becomes an empty array, blank entries are dropped, and the rest
     * are trimmed and deduplicated.
     */
    public String[] biomeExclusions = new String[0];
    /**
     * Stored as the enum's name so an unknown string in the file still parses; profile maps it to
     * a constant and sanitize rewrites it.
     */
    public String shaderProfile = ShaderProfile.AUTO.name();

    /**
     * load must follow the path assignment, since it treats a null path as no file. Saving
     * straight after loading writes back the clamped and upgraded values, and if the file could
     * not be read, it is overwritten with the defaults that load fell back to.
     */
    public static synchronized void initialize(Path configDirectory) {
        configFile = configDirectory.resolve(FILE_NAME);
        load();
        save();
        LOGGER.info("{} {} initialized; press F8 in-game to configure it.", EvmeVia.NAME, EvmeVia.VERSION);
    }

    public static EvmeViaConfig get() {
        return instance;
    }

    public static synchronized void load() {
        // A missing file, or initialize never having run, yields plain defaults with no upgrade
        // steps.
        if (configFile == null || !Files.isRegularFile(configFile)) {
            instance = defaults();
            return;
        }

        try {
            String json = Files.readString(configFile, StandardCharsets.UTF_8);
            // getAsJsonObject throws on a file whose top level is not a JSON object, and that
            // lands in the catch below as a RuntimeException.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // A file without the key counts as version 0, which gets the full preset reset below.
            int loadedVersion = root.has("configVersion") ? root.get("configVersion").getAsInt() : 0;
            // Gson builds the object through the no-argument constructor, so keys missing from the
            // file keep the field initializers.
            EvmeViaConfig loaded = GSON.fromJson(root, EvmeViaConfig.class);
            instance = loaded == null ? defaults() : loaded;

            // Example: a version 2 file with nightDarkness 0.55 and caveDarkness 0.35 qualifies
            // and so gets the VELVET preset.
            boolean weakLegacyValues = loadedVersion < 3
                    && instance.nightDarkness <= 0.60
                    && instance.caveDarkness <= 0.40;
            if (loadedVersion == 0 || weakLegacyValues) {
                boolean wasEnabled = instance.enabled;
                boolean respectedNightVision = instance.honorNightVision;
                double requestedOverallDarkness = instance.darknessLevel;
                instance.applyPreset(Preset.VELVET);
                // Only a versioned file keeps its own overall darkness, and only if it is at least
                // 0.20: version 2 with 0.50 keeps 0.50, while version 0, or a value of 0.15, stays
                // at the preset's 0.60.
                if (loadedVersion > 0 && requestedOverallDarkness >= 0.20) {
                    instance.darknessLevel = requestedOverallDarkness;
                }
                // applyPreset forces enabled and honorNightVision to true, so the values read from
                // the file are put back.
                instance.enabled = wasEnabled;
                instance.honorNightVision = respectedNightVision;
                instance.setupComplete = false;
                LOGGER.info("Upgraded a legacy Velvet Night config to the current lighting defaults.");
            }
            // An older file with all four dimensions switched off would darken nowhere, so all
            // four are turned back on.
            if (loadedVersion < 3 && !instance.darkenOverworld && !instance.darkenNether
                    && !instance.darkenEnd && !instance.darkenModdedDimensions) {
                instance.darkenOverworld = true;
                instance.darkenNether = true;
                instance.darkenEnd = true;
                instance.darkenModdedDimensions = true;
                instance.setupComplete = false;
                LOGGER.info("Re-enabled dimensions that were all disabled in an older Velvet Night config.");
            }
            // Runs after the VELVET reset above, so a version 0 file ends with atmosphere strength
            // 1.00 rather than the preset's 0.26; only numbers at the full-darkness extremes get
            // 1.25 and zero moon influence.
            if (loadedVersion < 4) {
                boolean legacyTrueDark = instance.darknessLevel >= 0.99
                        && instance.nightDarkness >= 0.99
                        && instance.caveDarkness >= 0.99
                        && instance.minimumLuminance <= 0.001;
                instance.shaderAtmosphereStrength = legacyTrueDark ? 1.25 : 1.00;
                if (legacyTrueDark) {
                    instance.moonInfluence = 0.0;
                }
                instance.setupComplete = false;
                LOGGER.info("Enabled Velvet Night's shader sky and distance-darkness pass for an older config.");
            }
            // Only a file from exactly version 4 whose nine numbers equal one of the old stock
            // sets is remapped; edited values are left alone.
            if (loadedVersion == 4 && migrateExactV4Preset(instance)) {
                LOGGER.info("Rebalanced a stock Velvet Night 2.1 preset for natural, readable shader skies.");
            }
            if (loadedVersion < 6) {
                instance.automaticShaderCompensation = true;
                LOGGER.info("Enabled automatic per-family shader balancing for an older config.");
            }

            // Runs last so that values set by the upgrades and any out-of-range numbers from the
            // file are clamped before use; it also stamps configVersion 6.
            instance.sanitize();
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Could not read {}; using safe defaults.", configFile, exception);
            // The unreadable file is left in place here; the save in initialize is what replaces
            // it.
            instance = defaults();
        }
    }

    public static synchronized void save() {
        if (configFile == null) {
            return;
        }

        // Writing to a sibling file first means a failed write leaves the previous config file
        // intact.
        Path temporary = configFile.resolveSibling(FILE_NAME + ".tmp");
        try {
            // Sanitizes the live instance, not a copy, so memory and disk hold the same clamped
            // values.
            instance.sanitize();
            Files.createDirectories(configFile.getParent());
            Files.writeString(temporary, GSON.toJson(instance), StandardCharsets.UTF_8);
            try {
                // An atomic replace is tried first; file systems that refuse it throw an
                // IOException, and the plain replace below is used instead.
                Files.move(temporary, configFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                Files.move(temporary, configFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException exception) {
            // Failures are only logged, and the in-memory settings stay in effect.
            LOGGER.error("Could not save {}.", configFile, exception);
        }
    }

    /**
     * valueOf is case-sensitive and rejects unknown names with IllegalArgumentException and null
     * with NullPointerException; both cases give AUTO, so "universal" in lower case reads as AUTO.
     */
    public ShaderProfile profile() {
        try {
            return ShaderProfile.valueOf(shaderProfile);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return ShaderProfile.AUTO;
        }
    }

    /**
     * Only the nine preset numbers plus enabled and honorNightVision change; dimension toggles,
     * fog multipliers, exclusions, shader profile and setupComplete keep their values.
     */
    public void applyPreset(Preset preset) {
        enabled = true;
        darknessLevel = preset.darknessLevel;
        nightDarkness = preset.nightDarkness;
        caveDarkness = preset.caveDarkness;
        minimumLuminance = preset.minimumLuminance;
        moonInfluence = preset.moonInfluence;
        preserveHighlights = preset.preserveHighlights;
        coolNightTint = preset.coolNightTint;
        shaderStrength = preset.shaderStrength;
        shaderAtmosphereStrength = preset.shaderAtmosphereStrength;
        honorNightVision = true;
    }

    /**
     * Returns the first preset in declaration order whose nine numbers are all within
     * MATCH_EPSILON of these, or null once any number is moved off a preset, such as darknessLevel
     * 0.61.
     */
    public Preset matchingPreset() {
        for (Preset preset : Preset.values()) {
            if (preset.matches(this)) {
                return preset;
            }
        }
        return null;
    }
    /**
     * Non-finite numbers fall back to the default given in each call, and finite ones are clamped:
     * darknessLevel 1.5 becomes 1.0, and NaN becomes 0.60.
     */
    private void sanitize() {
        configVersion = 6;
        darknessLevel = finiteClamp(darknessLevel, 0.00, 1.00, 0.60);
        nightDarkness = finiteClamp(nightDarkness, 0.00, 1.00, 0.88);
        caveDarkness = finiteClamp(caveDarkness, 0.00, 1.00, 0.80);
        minimumLuminance = finiteClamp(minimumLuminance, 0.00, 0.12, 0.026);
        moonInfluence = finiteClamp(moonInfluence, 0.00, 1.00, 0.75);
        preserveHighlights = finiteClamp(preserveHighlights, 0.00, 1.00, 0.95);
        coolNightTint = finiteClamp(coolNightTint, 0.00, 0.50, 0.09);
        shaderStrength = finiteClamp(shaderStrength, 0.00, 1.25, 0.88);
        shaderAtmosphereStrength = finiteClamp(shaderAtmosphereStrength, 0.00, 1.25, 0.26);
        netherFogMultiplier = finiteClamp(netherFogMultiplier, 0.05, 1.00, 0.70);
        endFogMultiplier = finiteClamp(endFogMultiplier, 0.05, 1.00, 0.58);
        if (biomeExclusions == null) {
            biomeExclusions = new String[0];
        } else {
            // The blank check runs before trimming and distinct runs after it, so " stone" and
            // "stone" collapse into one entry, in first-seen order.
            biomeExclusions = Arrays.stream(biomeExclusions)
                    .filter(value -> value != null && !value.isBlank())
                    .map(String::trim)
                    .distinct()
                    .toArray(String[]::new);
        }
        // Rewrites an unknown or differently cased name as AUTO.
        shaderProfile = profile().name();
    }

    /**
     * Math.min passes NaN through, so callers go through finiteClamp to keep NaN out of the
     * settings.
     */
    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double finiteClamp(double value, double minimum, double maximum, double fallback) {
        return Double.isFinite(value) ? clamp(value, minimum, maximum) : fallback;
    }

    /**
     * Keeps the user's enabled and night-vision choices, which applyPreset would otherwise force
     * to true.
     */
    private static boolean migrateExactV4Preset(EvmeViaConfig config) {
        Preset replacement = LegacyV4Preset.match(config);
        if (replacement == null) {
            return false;
        }
        boolean wasEnabled = config.enabled;
        boolean respectedNightVision = config.honorNightVision;
        config.applyPreset(replacement);
        config.enabled = wasEnabled;
        config.honorNightVision = respectedNightVision;
        return true;
    }

    /**
     * applyPreset sets the nine preset numbers from VELVET whatever the field initializers say,
     * and setupComplete keeps its initial false.
     */
    private static EvmeViaConfig defaults() {
        EvmeViaConfig config = new EvmeViaConfig();
        config.applyPreset(Preset.VELVET);
        config.shaderProfile = ShaderProfile.AUTO.name();
        config.automaticShaderCompensation = true;
        return config;
    }

    public enum ShaderProfile {
        AUTO("Auto-detect"),
        UNIVERSAL("Universal"),
        COMPLEMENTARY("Complementary"),
        BSL("BSL"),
        BLISS("Bliss"),
        DISABLED("Shader assist off");

        private final String label;

        ShaderProfile(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        /**
         * Wraps from the last constant to the first, so DISABLED steps to AUTO.
         */
        public ShaderProfile next() {
            ShaderProfile[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    public enum Preset {
                        /**
                         * Arguments follow the constructor order (darknessLevel, nightDarkness,
                         * caveDarkness, minimumLuminance, moonInfluence, preserveHighlights,
                         * coolNightTint, shaderStrength, shaderAtmosphereStrength), and matches
                         * and controlledValues use the same order.
                         */
                        SUBTLE("Subtle", "Small contrast boost; shader skies stay nearly unchanged.",
                                0.22, 0.65, 0.45, 0.065, 1.00, 0.99, 0.020, 0.60, 0.10),
                MOONLIT("Moonlit", "Readable terrain with bright, natural moonlit horizons.",
                0.34, 0.75, 0.58, 0.050, 0.95, 0.98, 0.040, 0.70, 0.14),
                        GENTLE("Gentle", "Noticeably darker ground with a clear sky.",
                        0.46, 0.82, 0.68, 0.038, 0.90, 0.97, 0.060, 0.78, 0.18),
                        VELVET("Velvet", "Balanced immersion: dark ground and a readable sky.",
                        0.60, 0.88, 0.80, 0.026, 0.75, 0.95, 0.090, 0.88, 0.26),
                        DEEP("Deep", "Strong rural-night darkness while the moon and sky remain visible.",
                        0.72, 0.93, 0.88, 0.016, 0.60, 0.94, 0.110, 0.96, 0.36),
                        REALISTIC("Realistic", "Very dark unlit terrain with a dim but readable sky.",
                        0.82, 0.97, 0.94, 0.010, 0.45, 0.92, 0.120, 1.02, 0.48),
                        NEAR_BLACK("Near Black", "Minimal visibility without forcing absolute black.",
                        0.92, 1.00, 0.99, 0.004, 0.20, 0.91, 0.110, 1.08, 0.70),
                        TRUE_DARK("True Dark", "Black unlit terrain, fog, and sky at every moon phase.",
                        1.00, 1.00, 1.00, 0.000, 0.00, 0.90, 0.100, 1.15, 1.25);

        /**
         * The tolerance lets numbers that went through JSON text and back still match the literals
         * here.
         */
        private static final double MATCH_EPSILON = 1.0E-6;

        private final String label;
        private final String description;
        private final double darknessLevel;
        private final double nightDarkness;
        private final double caveDarkness;
        private final double minimumLuminance;
        private final double moonInfluence;
        private final double preserveHighlights;
        private final double coolNightTint;
        private final double shaderStrength;
        private final double shaderAtmosphereStrength;

        Preset(String label, String description, double darknessLevel, double nightDarkness,
               double caveDarkness, double minimumLuminance, double moonInfluence,
               double preserveHighlights, double coolNightTint, double shaderStrength,
               double shaderAtmosphereStrength) {
            this.label = label;
            this.description = description;
            this.darknessLevel = darknessLevel;
            this.nightDarkness = nightDarkness;
            this.caveDarkness = caveDarkness;
            this.minimumLuminance = minimumLuminance;
            this.moonInfluence = moonInfluence;
            this.preserveHighlights = preserveHighlights;
            this.coolNightTint = coolNightTint;
            this.shaderStrength = shaderStrength;
            this.shaderAtmosphereStrength = shaderAtmosphereStrength;
        }

        public String label() {
            return label;
        }

        public String description() {
            return description;
        }

        /**
         * Builds a new array on every call, in constructor order, so callers cannot alter the
         * preset through it.
         */
        public double[] controlledValues() {
            return new double[] {darknessLevel, nightDarkness, caveDarkness, minimumLuminance,
                    moonInfluence, preserveHighlights, coolNightTint, shaderStrength,
                    shaderAtmosphereStrength};
        }

        private boolean matches(EvmeViaConfig config) {
            return close(config.darknessLevel, darknessLevel)
                    && close(config.nightDarkness, nightDarkness)
                    && close(config.caveDarkness, caveDarkness)
                    && close(config.minimumLuminance, minimumLuminance)
                    && close(config.moonInfluence, moonInfluence)
                    && close(config.preserveHighlights, preserveHighlights)
                    && close(config.coolNightTint, coolNightTint)
                    && close(config.shaderStrength, shaderStrength)
                    && close(config.shaderAtmosphereStrength, shaderAtmosphereStrength);
        }

        /**
         * Compares the absolute difference, so 0.6000005 matches 0.60 but 0.6001 does not.
         */
        private static boolean close(double first, double second) {
            return Math.abs(first - second) <= MATCH_EPSILON;
        }
    }

    // Exact stock values written by version 4 configs, mapped to their current presets.
    private enum LegacyV4Preset {
        GENTLE(Preset.GENTLE, 0.48, 0.86, 0.72, 0.040, 0.85, 0.96, 0.060, 0.82, 0.55),
        VELVET(Preset.VELVET, 0.76, 0.94, 0.88, 0.018, 0.65, 0.94, 0.110, 1.00, 0.82),
        REALISTIC(Preset.REALISTIC, 0.90, 1.00, 0.97, 0.008, 0.35, 0.92, 0.140, 1.08, 1.00),
        TRUE_DARK(Preset.TRUE_DARK, 1.00, 1.00, 1.00, 0.000, 0.00, 0.90, 0.100, 1.15, 1.25);

        private final Preset replacement;
        /**
         * Holds the nine numbers in the same order as Preset's constructor arguments.
         */
        private final double[] values;

        LegacyV4Preset(Preset replacement, double... values) {
            this.replacement = replacement;
            this.values = values;
        }

        /**
         * Arrays.equals compares doubles exactly, with no tolerance, so any hand-edited number
         * blocks the remap. TRUE_DARK's old numbers already equal the current preset, so remapping
         * it leaves the numbers unchanged, though load still logs it.
         */
        private static Preset match(EvmeViaConfig config) {
            double[] actual = {config.darknessLevel, config.nightDarkness, config.caveDarkness,
                    config.minimumLuminance, config.moonInfluence, config.preserveHighlights,
                    config.coolNightTint, config.shaderStrength, config.shaderAtmosphereStrength};
            for (LegacyV4Preset preset : values()) {
                if (Arrays.equals(actual, preset.values)) {
                    return preset.replacement;
                }
            }
            return null;
        }
    }
}
