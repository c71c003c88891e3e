package net.minecraft;

/** Stand-in for Minecraft's InputConstants (class_3675). */
public final class class_3675 {
    private class_3675() {
    }

    /** InputConstants.Type */
    public enum class_307 {
        /** KEYSYM */
        field_1668
    }
}
