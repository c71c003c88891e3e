/*
 * First-run welcome screen with one darkness slider and four preset buttons that edit the shared
 * config live. Each edit sets settingsChanged and requests a lightmap refresh. Choosing a preset
 * also re-creates the widgets, so the slider shows the preset's darkness. "Use these settings"
 * marks setup complete, saves, reloads shaders if anything changed and returns to the parent.
 * Closing any other way returns without saving, so edits stay only in the in-memory config.
 */
package dev.evmevia.client;

import dev.evmevia.config.EvmeViaConfig;
import dev.evmevia.render.RenderRefresh;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

public final class EvmeViaSetupScreen extends class_437 {
    private final class_437 parent;
    private final EvmeViaConfig config = EvmeViaConfig.get();
    /**
     * Set by any slider move or preset choice. Only finish() reads it, to decide whether shaders
     * need a reload.
     */
    private boolean settingsChanged;

    public EvmeViaSetupScreen(class_437 parent) {
        super(class_2561.method_43470("Welcome to Velvet Night"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int center = this.field_22789 / 2;
        int left = center - 155;
        // Layout hangs off the vertical middle. With a height of 240 the slider sits at y 112, the
        // presets at 144 and the finish button at 180.
        int sliderY = this.field_22790 / 2 - 8;

        this.method_37063(new SetupSlider(left, sliderY, 310, 20,
                "Darkness level", 0.0, 1.0, () -> config.darknessLevel, value -> {
            config.darknessLevel = value;
            changed();
        }));

        // Four 73-wide buttons at offsets 0, 79, 158 and 237 span the slider's 310 width.
        int presetsY = sliderY + 32;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Moonlit"),
                        button -> choose(EvmeViaConfig.Preset.MOONLIT))
                .method_46436(class_7919.method_47407(class_2561.method_43470(EvmeViaConfig.Preset.MOONLIT.description())))
                .method_46434(left, presetsY, 73, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Velvet"),
                        button -> choose(EvmeViaConfig.Preset.VELVET))
                .method_46436(class_7919.method_47407(class_2561.method_43470(EvmeViaConfig.Preset.VELVET.description())))
                .method_46434(left + 79, presetsY, 73, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Realistic"),
                        button -> choose(EvmeViaConfig.Preset.REALISTIC))
                .method_46436(class_7919.method_47407(class_2561.method_43470(EvmeViaConfig.Preset.REALISTIC.description())))
                .method_46434(left + 158, presetsY, 73, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("True Dark"),
                        button -> choose(EvmeViaConfig.Preset.TRUE_DARK))
                .method_46436(class_7919.method_47407(class_2561.method_43470(EvmeViaConfig.Preset.TRUE_DARK.description())))
                .method_46434(left + 237, presetsY, 73, 20).method_46431());

        // The 180-wide button is centred by starting 90 pixels left of center.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Use these settings"),
                        button -> finish())
                .method_46434(center - 90, presetsY + 36, 180, 20).method_46431());
    }

    /**
     * Unlike the main config screen, nothing is saved or reloaded here; that waits for finish().
     * Re-creating the widgets moves the slider to the preset's darkness value.
     */
    private void choose(EvmeViaConfig.Preset preset) {
        config.applyPreset(preset);
        changed();
        method_41843();
    }

    private void changed() {
        settingsChanged = true;
        RenderRefresh.requestLightmap();
    }

    /**
     * The only path on this screen that records setup as complete and writes the config.
     */
    private void finish() {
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
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        method_25420(graphics);
        int center = this.field_22789 / 2;
        // The panel runs from panelTop-12 to panelTop+142 and is 340 wide around center. The
        // colour's 0xB0 alpha leaves it partly see-through over the background.
        int panelTop = this.field_22790 / 2 - 76;
        graphics.method_25294(center - 170, panelTop - 12, center + 170, panelTop + 142,
                0xB0101220);
        graphics.method_27534(this.field_22793, this.field_22785, center, panelTop,
                0xE7E9FF);
        graphics.method_25300(
                this.field_22793,
                "Moonlit keeps skies clear; Velvet is the recommended balance.",
                center,
                panelTop + 22,
                0xC8CCE6
        );
        graphics.method_25300(
                this.field_22793,
                "Realistic is very dark. True Dark can reach absolute black.",
                center,
                panelTop + 36,
                0x9EA8C9
        );
        graphics.method_25300(
                this.field_22793,
                "Shader balancing is automatic; press F8 later for detailed controls.",
                center,
                panelTop + 50,
                0x9EA8C9
        );
        // Drawn last, so the widgets sit on top of the panel and text.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Maps the slider's 0..1 position onto [minimum, maximum] and reports the mapped value. Its
     * only use has a 0 to 1 range, so position and value match.
     */
    private static final class SetupSlider extends class_357 {
        private final String label;
        private final double minimum;
        private final double maximum;
        private final DoubleConsumer setter;

        private SetupSlider(int x, int y, int width, int height, String label,
                            double minimum, double maximum, DoubleSupplier getter,
                            DoubleConsumer setter) {
            super(x, y, width, height, class_2561.method_43473(),
                    normalize(getter.getAsDouble(), minimum, maximum));
            this.label = label;
            this.minimum = minimum;
            this.maximum = maximum;
            this.setter = setter;
            this.method_25346();
        }

        /**
         * The label shows the mapped value as a percentage; at a position of 0.35 it reads "35%".
         */
        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43470(label + ": " + Math.round(actualValue() * 100.0) + '%'));
        }

        @Override
        protected void method_25344() {
            setter.accept(actualValue());
        }

        /**
         * Example: with range 0 to 1 and position 0.8, the result is 0.8.
         */
        private double actualValue() {
            return minimum + field_22753 * (maximum - minimum);
        }

        /**
         * Keeps stored values outside the range from placing the handle off the track.
         */
        private static double normalize(double value, double minimum, double maximum) {
            return Math.max(0.0, Math.min(1.0, (value - minimum) / (maximum - minimum)));
        }
    }
}
