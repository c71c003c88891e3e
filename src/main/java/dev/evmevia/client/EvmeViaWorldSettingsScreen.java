/*
 * Advanced screen with sliders and toggles for block-light protection, night tint, shader strength
 * and profile, per-dimension darkening, the shader source bridge, automatic balance and dimension
 * fog. Every edit goes through the toggle or slider helper, which writes the config field, sets
 * settingsChanged and requests a lightmap refresh. Cycling the shader profile saves and reloads at
 * once and clears the flag. Closing always saves, reloads shaders only while the flag is set, and
 * then shows the parent screen.
 */
package dev.evmevia.client;

import dev.evmevia.config.EvmeViaConfig;
import dev.evmevia.render.RenderRefresh;

import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5676;
import net.minecraft.class_7919;

public final class EvmeViaWorldSettingsScreen extends class_437 {
    private final class_437 parent;
    private final EvmeViaConfig config = EvmeViaConfig.get();
    /**
     * Kept so cycleProfile can relabel this button in place without rebuilding the screen.
     */
    private class_4185 profileButton;
    /**
     * True when an edit happened after the last save-and-reload; close uses it to decide whether
     * shaders reload.
     */
    private boolean settingsChanged;

    public EvmeViaWorldSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("Velvet Night - Advanced & World"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int center = this.field_22789 / 2;
        int left = center - 155;
        int right = center + 5;
        // Never starts above y 42, which keeps the rows below the title (y 12) and subtitle (y
        // 26). A height of 240 gives 42; a height of 300 gives 72.
        int row = Math.max(42, this.field_22790 / 2 - 78);

        this.method_37063(slider(left, row, "Protect block light", 0.0, 1.0,
                () -> config.preserveHighlights, value -> config.preserveHighlights = value));
        // The range tops out at 0.5, so this label reads at most 50%.
        this.method_37063(slider(right, row, "Cool night tint", 0.0, 0.5,
                () -> config.coolNightTint, value -> config.coolNightTint = value));

        row += 23;
        this.method_37063(slider(left, row, "Shader strength", 0.0, 1.25,
                () -> config.shaderStrength, value -> config.shaderStrength = value));
        // Keeps the added button so its label can change when the profile cycles.
        profileButton = this.method_37063(class_4185.method_46430(profileLabel(),
                        button -> cycleProfile())
                .method_46434(right, row, 150, 20).method_46431());

        row += 23;
        this.method_37063(toggle(left, row, "Overworld",
                config.darkenOverworld, value -> config.darkenOverworld = value));
        this.method_37063(toggle(right, row, "Nether",
                config.darkenNether, value -> config.darkenNether = value));

        row += 23;
        this.method_37063(toggle(left, row, "End",
                config.darkenEnd, value -> config.darkenEnd = value));
        this.method_37063(toggle(right, row, "Modded dimensions",
                config.darkenModdedDimensions,
                value -> config.darkenModdedDimensions = value));

        row += 23;
        this.method_37063(toggle(left, row, "Shader source bridge",
                config.shaderSourceBridge, value -> config.shaderSourceBridge = value));
        // Keeps the added toggle so a tooltip can be attached to it.
        class_5676<Boolean> automaticBalance = this.method_37063(toggle(
                right, row, "Auto shader balance", config.automaticShaderCompensation,
                value -> config.automaticShaderCompensation = value));
        automaticBalance.method_47400(class_7919.method_47407(class_2561.method_43470(
                "Balances recognized shader families without changing your preset.")));

        row += 23;
        // The lower bound is 0.05, so fog sliders cannot reach zero; at the left end they read 5%.
        this.method_37063(slider(left, row, "Nether fog", 0.05, 1.0,
                () -> config.netherFogMultiplier,
                value -> config.netherFogMultiplier = value));
        this.method_37063(slider(right, row, "End fog", 0.05, 1.0,
                () -> config.endFogMultiplier,
                value -> config.endFogMultiplier = value));

        row += 29;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(center - 75, row, 150, 20).method_46431());
    }

    /**
     * Every toggle is 150 wide. Its state starts from the value passed in at creation, and each
     * flip writes through the setter and marks the screen changed.
     */
    private class_5676<Boolean> toggle(int x, int y, String label, boolean current,
                                       Consumer<Boolean> setter) {
        return class_5676.method_32613(current)
                .method_32617(x, y, 150, 20, class_2561.method_43470(label), (button, value) -> {
                    setter.accept(value);
                    changed();
                });
    }

    /**
     * All sliders on this screen are 150 wide and 20 tall; the setter is wrapped so each move also
     * calls changed().
     */
    private WorldSettingSlider slider(int x, int y, String label,
                                      double minimum, double maximum,
                                      DoubleSupplier getter,
                                      DoubleConsumer setter) {
        return new WorldSettingSlider(x, y, 150, 20, label, minimum, maximum,
                getter, value -> {
                    setter.accept(value);
                    changed();
                });
    }

    /**
     * Stores the next profile's enum name as a string. It then saves and reloads at once, which
     * also covers any earlier slider or toggle edits, so the dirty flag is cleared.
     */
    private void cycleProfile() {
        EvmeViaConfig.ShaderProfile next = config.profile().next();
        config.shaderProfile = next.name();
        profileButton.method_25355(profileLabel());
        changed();
        EvmeViaConfig.save();
        RenderRefresh.reloadShadersIfActive();
        settingsChanged = false;
    }

    /**
     * Label text comes from config.profile(), so it follows the stored shaderProfile string.
     */
    private class_2561 profileLabel() {
        return class_2561.method_43470("Shader: " + config.profile().label());
    }

    private void changed() {
        settingsChanged = true;
        RenderRefresh.requestLightmap();
    }

    /**
     * Unlike the main screen, closing here does not set setupComplete.
     */
    @Override
    public void method_25419() {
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
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 12, 0xE7E9FF);
        graphics.method_25300(
                this.field_22793,
                "Fine-tune light, automatic shader balance, dimensions, and dimension fog.",
                this.field_22789 / 2,
                26,
                0x9EA8C9
        );
        // The footer hint only appears when the height is at least 250; it is drawn at y
        // height-12.
        if (this.field_22790 >= 250) {
            graphics.method_25300(
                    this.field_22793,
                    "Saved in config/evmevia.json - ready to include in modpacks.",
                    this.field_22789 / 2,
                    this.field_22790 - 12,
                    0x8B91A8
            );
        }
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Same mapping as the other screens' sliders: the 0..1 position maps to [minimum, maximum],
     * and the label shows the mapped value as a percentage.
     */
    private static final class WorldSettingSlider extends class_357 {
        private final String label;
        private final double minimum;
        private final double maximum;
        private final DoubleConsumer setter;

        private WorldSettingSlider(int x, int y, int width, int height, String label,
                                   double minimum, double maximum,
                                   DoubleSupplier getter, DoubleConsumer setter) {
            super(x, y, width, height, class_2561.method_43473(),
                    normalize(getter.getAsDouble(), minimum, maximum));
            this.label = label;
            this.minimum = minimum;
            this.maximum = maximum;
            this.setter = setter;
            method_25346();
        }

        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43470(label + ": " + Math.round(actualValue() * 100.0) + '%'));
        }

        @Override
        protected void method_25344() {
            setter.accept(actualValue());
        }

        /**
         * Example: for Nether fog (0.05 to 1.0) at position 0.2, the result is 0.05 + 0.2 × 0.95 =
         * 0.24, labelled "24%".
         */
        private double actualValue() {
            return minimum + field_22753 * (maximum - minimum);
        }

        /**
         * A stored fog value of 0.02 gives (0.02 - 0.05) / 0.95, which is below zero and clamps to
         * 0. The slider then shows 5% while the config keeps 0.02 until the slider is moved.
         */
        private static double normalize(double value, double minimum, double maximum) {
            return Math.max(0.0, Math.min(1.0, (value - minimum) / (maximum - minimum)));
        }
    }
}
