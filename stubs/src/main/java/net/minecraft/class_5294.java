package net.minecraft;

/** Stand-in for Minecraft's DimensionSpecialEffects (class_5294) with its End and Nether kinds. */
public abstract class class_5294 {
    public abstract class_243 getBrightnessDependentFogColor(class_243 color, float brightness);

    /** EndEffects: the fog is a dim copy of the sky colour. */
    public static class class_5295 extends class_5294 {
        @Override
        public class_243 getBrightnessDependentFogColor(class_243 color, float brightness) {
            return new class_243(color.field_1352 * 0.15, color.field_1351 * 0.15, color.field_1350 * 0.15);
        }
    }

    /** NetherEffects: the biome's fog colour as it is. */
    public static class class_5296 extends class_5294 {
        @Override
        public class_243 getBrightnessDependentFogColor(class_243 color, float brightness) {
            return color;
        }
    }
}
