package net.minecraft;

/** Stand-in for Minecraft's Tooltip (class_7919). */
public final class class_7919 {
    /**
     * Never shown here; Minecraft shows it on hover.
     */
    private final class_2561 message;

    private class_7919(class_2561 message) {
        this.message = message;
    }

    /** create(Component) */
    public static class_7919 method_47407(class_2561 message) {
        return new class_7919(message);
    }
}
