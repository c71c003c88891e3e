package net.minecraft;

/** Stand-in for Minecraft's MobEffect (class_1291). */
public record class_1291(String name) {
}
