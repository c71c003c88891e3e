package net.minecraft;

/** Stand-in for Minecraft's Font (class_327): the console prints text, so nothing is measured. */
public final class class_327 {
}
