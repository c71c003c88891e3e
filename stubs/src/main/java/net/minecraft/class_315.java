package net.minecraft;

import java.io.File;

import org.lwjgl.glfw.GLFW;

/** Stand-in for Minecraft's Options (class_315): the game's own key list. */
public class class_315 {
    /** keyMappings */
    public final class_304[] field_1839;

    /**
     * Both arguments are ignored here, unlike Minecraft, which reads options.txt from the
     * directory.
     */
    public class_315(class_310 minecraft, File directory) {
        field_1839 = new class_304[] {
            new class_304("key.inventory", class_3675.class_307.field_1668, GLFW.GLFW_KEY_E, "key.categories.inventory"),
            new class_304("key.chat", class_3675.class_307.field_1668, GLFW.GLFW_KEY_T, "key.categories.multiplayer"),
            new class_304("key.screenshot", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F2, "key.categories.misc")
        };
    }
}
