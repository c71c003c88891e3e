/*
 * Builds the main settings screen, whose toggles and sliders write straight into the EvmeViaConfig
 * object. Each edit sets settingsChanged and asks RenderRefresh for a lightmap update, so changes
 * show live in a world. Preset buttons apply a preset, save, reload shaders at once and re-create
 * the widgets so they show the preset's values. Closing marks setup complete, saves, reloads
 * shaders only if something changed since the last reload, then shows the parent again. Rendering
 * adds status lines built from ShaderDetector, ShaderSourcePatcher, RuntimeDiagnostics,
 * ShaderCompensation and LightingState.
 */
package dev.evmevia.client;

import dev.evmevia.EvmeVia;
import dev.evmevia.config.EvmeViaConfig;
import dev.evmevia.render.LightingState;
import dev.evmevia.render.RenderRefresh;
import dev.evmevia.render.RuntimeDiagnostics;
import dev.evmevia.render.ShaderCompensation;
import dev.evmevia.render.ShaderDetector;
import dev.evmevia.render.ShaderSourcePatcher;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5676;
import net.minecraft.class_7919;

public final class EvmeViaConfigScreen extends class_437 {
    /**
     * Screen handed back on close; it is null when ConfigKeyController opens this screen.
     */
    private final class_437 parent;
    /**
     * Config object from EvmeViaConfig.get(); every widget reads and writes its fields directly.
     */
    private final EvmeViaConfig config = EvmeViaConfig.get();
    /**
     * True when an edit happened after the last shader reload; closing reloads shaders only while
     * it is set.
     */
    private boolean settingsChanged;

    public EvmeViaConfigScreen(class_437 parent) {
        super(class_2561.method_43470(EvmeVia.NAME + ' ' + EvmeVia.VERSION));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Two 150-wide columns with a 10-pixel gap, centred: the left one spans center-155 to
        // center-5 and the right one center+5 to center+155. Full-width controls use 310.
        int center = this.field_22789 / 2;
        int left = center - 155;
        int right = center + 5;
        // Rows step by 23, which is a 20-pixel control plus a 3-pixel gap, giving y values 38, 61,
        // 84, 107 and 130 for the slider rows.
        int row = 38;

        this.method_37063(class_5676.method_32613(config.enabled)
                .method_32617(left, row, 150, 20, class_2561.method_43470("Enabled"),
                        (button, value) -> {
                            config.enabled = value;
                            changed();
                        }));
        this.method_37063(class_5676.method_32613(config.honorNightVision)
                .method_32617(right, row, 150, 20, class_2561.method_43470("Respect Night Vision"),
                        (button, value) -> {
                            config.honorNightVision = value;
                            changed();
                        }));

        row += 23;
        this.method_37063(slider(left, row, 310, "Overall darkness", 0.0, 1.0,
                () -> config.darknessLevel, value -> config.darknessLevel = value));

        row += 23;
        this.method_37063(slider(left, row, 150, "Outdoor strength", 0.0, 1.0,
                () -> config.nightDarkness, value -> config.nightDarkness = value));
        this.method_37063(slider(right, row, 150, "Cave strength", 0.0, 1.0,
                () -> config.caveDarkness, value -> config.caveDarkness = value));

        row += 23;
        // The range is 0 to 0.12 and the label shows the raw value as a percentage, so a slider at
        // its right end reads 12%.
        this.method_37063(slider(left, row, 150, "Visibility floor", 0.0, 0.12,
                () -> config.minimumLuminance, value -> config.minimumLuminance = value));
        this.method_37063(slider(right, row, 150, "Full-moon relief", 0.0, 1.0,
                () -> config.moonInfluence, value -> config.moonInfluence = value));

        row += 23;
        // The upper bound is 1.25, so this label can read up to 125%.
        this.method_37063(slider(left, row, 310, "Distance & sky darkness", 0.0, 1.25,
                () -> config.shaderAtmosphereStrength,
                value -> config.shaderAtmosphereStrength = value));

        // Extra gap leaves room for the preset status line drawn at y 152; presets start at y 164.
        row += 34;
        int presetWidth = 73;
        EvmeViaConfig.Preset[] presets = EvmeViaConfig.Preset.values();
        // Preset buttons are laid out four per row.
        for (int index = 0; index < presets.length; index++) {
            EvmeViaConfig.Preset preset = presets[index];
            // Four 73-wide buttons with 6-pixel gaps fill the same 310 width. Index 5 lands at x =
            // left + 79 and y = row + 23.
            int presetX = left + (index % 4) * (presetWidth + 6);
            int presetY = row + (index / 4) * 23;
            this.method_37063(class_4185.method_46430(class_2561.method_43470(preset.label()),
                            button -> rebuildPreset(preset))
                    .method_46436(class_7919.method_47407(class_2561.method_43470(preset.description())))
                    .method_46434(presetX, presetY, presetWidth, 20)
                    .method_46431());
        }

        // Skips enough height for two preset rows; the second row ends 43 pixels below the first
        // row's top.
        row += 50;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Advanced & world"),
                        button -> openWorldSettings())
                .method_46434(left, row, 150, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Apply & done"),
                        button -> method_25419())
                .method_46434(right, row, 150, 20).method_46431());
    }

    /**
     * Wraps the setter so every slider move also marks the screen changed and requests a lightmap
     * refresh.
     */
    private SettingSlider slider(int x, int y, int width, String label,
                                 double minimum, double maximum,
                                 DoubleSupplier getter, DoubleConsumer setter) {
        return new SettingSlider(x, y, width, 20, label, minimum, maximum, getter,
                value -> {
                    setter.accept(value);
                    changed();
                });
    }

    /**
     * Saves and reloads straight away, then clears settingsChanged because this reload already
     * covers the change. changed() still runs for its lightmap request. The last call is needed
     * because toggles and sliders read their starting values only when they are created.
     */
    private void rebuildPreset(EvmeViaConfig.Preset preset) {
        config.applyPreset(preset);
        changed();
        EvmeViaConfig.save();
        RenderRefresh.reloadShadersIfActive();
        settingsChanged = false;
        method_41843();
    }

    /**
     * Called by every edit path; it sets the dirty flag and requests a lightmap refresh without
     * saving.
     */
    private void changed() {
        settingsChanged = true;
        RenderRefresh.requestLightmap();
    }

    /**
     * Passes this screen as parent, so Done on the world screen returns here.
     */
    private void openWorldSettings() {
        if (field_22787 != null) {
            field_22787.method_1507(new EvmeViaWorldSettingsScreen(this));
        }
    }

    /**
     * Marks setup complete even when nothing was edited and always saves, so FirstLaunchController
     * sees a finished setup on later launches.
     */
    @Override
    public void method_25419() {
        config.setupComplete = true;
        EvmeViaConfig.save();
        if (settingsChanged) {
            RenderRefresh.reloadShadersIfActive();
        }
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        method_25420(graphics);
        // Title is drawn at y 9, and the detection line below it at y 23.
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 9, 0xE7E9FF);

        // One status line is built up: the shader name or the vanilla renderer, then the bridge
        // profile and coverage when a profile is active.
        ShaderDetector.ShaderState shader = ShaderDetector.state();
        String detected = shader.active() ? "Shader: " + shader.name() : "Vanilla renderer";
        if (ShaderSourcePatcher.activeProfile() != ShaderSourcePatcher.Profile.NONE) {
            detected += " | bridge: " + ShaderSourcePatcher.activeProfile()
                    + '/' + ShaderSourcePatcher.coverage();
        }
        if (shader.active()
                || ShaderSourcePatcher.activeProfile() != ShaderSourcePatcher.Profile.NONE
                || RuntimeDiagnostics.shaderPreprocessorHookSeen()
                || RuntimeDiagnostics.shaderUniformHookSeen()) {
            // Letters S, U and V appear when the preprocessor hook ran, when the uniform hook ran
            // and when a uniform was sampled, with '-' otherwise. For example, "SU-" means both
            // hooks ran but no uniform was sampled.
            detected += " | hooks "
                    + (RuntimeDiagnostics.shaderPreprocessorHookSeen() ? "S" : "-")
                    + (RuntimeDiagnostics.shaderUniformHookSeen() ? "U" : "-")
                    + (RuntimeDiagnostics.shaderUniformSampled() ? "V" : "-");
        }
        // The L: field reads wait until the lightmap hook runs, hook once it has, and graded once
        // it has changed a pixel.
        detected += " | L:" + (RuntimeDiagnostics.lightmapHookSeen()
                ? (RuntimeDiagnostics.lightmapChangedPixel() ? "graded" : "hook")
                : "wait");
        graphics.method_25300(this.field_22793, detected, this.field_22789 / 2, 23, 0x9EA8C9);
        // matchingPreset gives null when the current values match no preset, which shows as
        // Custom.
        EvmeViaConfig.Preset selectedPreset = config.matchingPreset();
        String presetStatus = selectedPreset == null
                ? "Preset: Custom"
                : "Preset: " + selectedPreset.label() + (selectedPreset == EvmeViaConfig.Preset.VELVET
                ? " (recommended)"
                : "");
        // Appends ShaderCompensation's text for the active bridge profile and the
        // automatic-compensation setting.
        presetStatus += " | " + ShaderCompensation.status(
                ShaderSourcePatcher.activeProfile(), config.automaticShaderCompensation);
        graphics.method_25300(this.field_22793, presetStatus,
                this.field_22789 / 2, 152, 0xB8BDE0);

        // Widgets are drawn after the text above; the footer lines drawn below this call sit on
        // top of them.
        super.method_25394(graphics, mouseX, mouseY, partialTick);

        // Strengths are shown as rounded percentages; for example, nightStrength 0.456 shows as
        // 46%.
        LightingState.Snapshot state = LightingState.snapshot();
        String lightmapStatus = RuntimeDiagnostics.lightmapHookSeen()
                ? "Lightmap hook: active"
                : "Lightmap hook: waiting";
        if (state.active()) {
            lightmapStatus += " | night " + Math.round(state.nightStrength() * 100.0)
                    + "% | cave " + Math.round(state.caveStrength() * 100.0) + '%';
        }
        // Footer lines only appear when the height is at least 270; at 270 the upper line sits at
        // y 245, below the bottom buttons, which end at y 234.
        if (this.field_22790 >= 270) {
            // Green once the lightmap hook has changed a pixel, amber otherwise.
            int statusColor = RuntimeDiagnostics.lightmapChangedPixel()
                    ? 0x8FE3A2
                    : 0xE6C77A;
            graphics.method_25300(this.field_22793, lightmapStatus,
                    this.field_22789 / 2, this.field_22790 - 25, statusColor);
            graphics.method_25300(this.field_22793, "Live preview in a world - F8 reopens this screen",
                    this.field_22789 / 2, this.field_22790 - 12, 0x8B91A8);
        }
    }

    /**
     * Maps the slider's 0..1 position onto [minimum, maximum], passes the mapped value to the
     * setter and labels it as a percentage.
     */
    private static final class SettingSlider extends class_357 {
        private final String label;
        private final double minimum;
        private final double maximum;
        private final DoubleConsumer setter;

        private SettingSlider(int x, int y, int width, int height, String label,
                              double minimum, double maximum, DoubleSupplier getter,
                              DoubleConsumer setter) {
            // The start position comes from the getter, clamped into 0..1. The label starts empty
            // and is filled in by the call at the end of the constructor.
            super(x, y, width, height, class_2561.method_43473(),
                    normalize(getter.getAsDouble(), minimum, maximum));
            this.label = label;
            this.minimum = minimum;
            this.maximum = maximum;
            this.setter = setter;
            this.method_25346();
        }

        /**
         * With a range of 0 to 1.25 and a position of 0.6, the mapped value is 0.75 and the label
         * reads "75%".
         */
        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43470(label + ": " + Math.round(actualValue() * 100.0) + '%'));
        }

        /**
         * The setter receives the mapped value, not the raw 0..1 position.
         */
        @Override
        protected void method_25344() {
            setter.accept(actualValue());
        }

        private double actualValue() {
            // Example: with range 0 to 0.12 and position 0.5, the result is 0.06.
            return minimum + field_22753 * (maximum - minimum);
        }

        private static double normalize(double value, double minimum, double maximum) {
            // Clamps stored values that fall outside the range; for example, 0.2 in a 0 to 0.12
            // range gives 1.67, which becomes 1.0.
            return Math.max(0.0, Math.min(1.0, (value - minimum) / (maximum - minimum)));
        }
    }
}
