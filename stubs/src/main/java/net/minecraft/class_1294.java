package net.minecraft;

/** Stand-in for Minecraft's MobEffects (class_1294): the three effects the lighting reads. */
public final class class_1294 {
    /** NIGHT_VISION */
    public static final class_1291 field_5925 = new class_1291("night_vision");
    /** DARKNESS */
    public static final class_1291 field_38092 = new class_1291("darkness");
    /** CONDUIT_POWER */
    public static final class_1291 field_5927 = new class_1291("conduit_power");

    private class_1294() {
    }
}
