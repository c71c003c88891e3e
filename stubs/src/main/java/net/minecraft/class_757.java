package net.minecraft;

/** Stand-in for Minecraft's GameRenderer (class_757): holds the lightmap texture. */
public class class_757 {
    private final class_765 lightTexture = new class_765();

    /** lightTexture() */
    public class_765 method_22974() {
        return lightTexture;
    }
}
