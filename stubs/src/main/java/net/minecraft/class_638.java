package net.minecraft;

/** Stand-in for Minecraft's ClientLevel (class_638): one dimension, its time, weather and one biome. */
public class class_638 extends class_1937 {
    private static final float[] MOON_BRIGHTNESS = {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};

    private final class_5321<class_1937> dimension;
    private final class_2874 dimensionType;
    private final class_5455 registryAccess = new class_5455();
    private final class_1959 biome;
    private final float rain;
    private long dayTime;
    private int skyFlashTime;

    public class_638(class_5321<class_1937> dimension, class_2874 dimensionType, long dayTime, float rain,
                     class_2960 biome, int skyFlashTime) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.dayTime = dayTime;
        this.rain = rain;
        this.biome = registryAccess.method_30530(class_7924.field_41236).register(biome, new class_1959());
        this.skyFlashTime = skyFlashTime;
    }

    /** dimensionType() */
    public class_2874 method_8597() {
        return dimensionType;
    }

    /** getMoonBrightness(): from the moon phase, one phase a day. */
    public float method_30272() {
        return MOON_BRIGHTNESS[(int) Math.floorMod(dayTime / 24_000L, 8L)];
    }

    /** getRainLevel(float) */
    public float method_8430(float partialTick) {
        return rain;
    }

    /** getDayTime() */
    public long method_8532() {
        return dayTime;
    }

    /** dimension() */
    public class_5321<class_1937> method_27983() {
        return dimension;
    }

    /** getSkyFlashTime(): ticks left of a lightning flash. */
    public int method_23789() {
        return skyFlashTime;
    }

    /** registryAccess() */
    public class_5455 method_30349() {
        return registryAccess;
    }

    /** getBiome(BlockPos): the whole level is one biome. */
    public class_6880<class_1959> method_23753(class_2338 position) {
        return () -> biome;
    }

    void tick() {
        dayTime++;
        if (skyFlashTime > 0) {
            skyFlashTime--;
        }
    }
}
