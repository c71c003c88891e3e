package net.minecraft;

/** Stand-in for Minecraft's Registries (class_7924). */
public final class class_7924 {
    /** BIOME */
    public static final class_5321<class_2378<class_1959>> field_41236 = class_5321.create("minecraft:root", "minecraft:worldgen/biome");

    private class_7924() {
    }
}
