package net.minecraft;

/** Stand-in for Minecraft's Holder (class_6880). */
public interface class_6880<T> {
    /** value() */
    T comp_349();
}
