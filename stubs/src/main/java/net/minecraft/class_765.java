package net.minecraft;

/**
 * Stand-in for Minecraft's LightTexture (class_765): 16x16 pixels, block level across and sky level
 * down, recomputed only while updateLightTexture is set.
 */
public class class_765 {
    private final class_1011 lightPixels = new class_1011(16, 16);
    private boolean updateLightTexture;

    /** tick(): the game asks for a new lightmap every tick. */
    public void tick() {
        updateLightTexture = true;
    }

    public void updateLightTexture(float partialTicks) {
        if (!updateLightTexture) {
            return;
        }
        updateLightTexture = false;
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) {
            return;
        }
        // Full daylight at noon, a fifth of it at midnight.
        double angle = Math.floorMod(level.method_8532(), 24_000L) / 24_000.0 - 0.25;
        double daylight = 0.2 + 0.8 * Math.max(0.0, Math.min(1.0, Math.cos(angle * 2.0 * Math.PI) * 2.0 + 0.5));
        boolean skyLight = level.method_8597().comp_642();
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                double skyBrightness = skyLight ? brightness(sky) * daylight : 0.0;
                double value = 0.03 + 0.96 * Math.max(skyBrightness, brightness(block));
                int channel = (int) Math.round(Math.min(1.0, value) * 255.0);
                lightPixels.method_4305(block, sky, 0xFF000000 | channel << 16 | channel << 8 | channel);
            }
        }
    }

    private static double brightness(int level) {
        double fraction = level / 15.0;
        return fraction / (4.0 - 3.0 * fraction);
    }

    public class_1011 pixels() {
        return lightPixels;
    }
}
