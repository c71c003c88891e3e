package net.minecraft;

/** Stand-in for Minecraft's Component (class_2561): plain text only. */
public final class class_2561 {
    private final String text;

    private class_2561(String text) {
        this.text = text;
    }

    /** literal(String) */
    public static class_2561 method_43470(String text) {
        return new class_2561(text);
    }

    /** empty() */
    public static class_2561 method_43473() {
        return new class_2561("");
    }

    public String getString() {
        return text;
    }
}
