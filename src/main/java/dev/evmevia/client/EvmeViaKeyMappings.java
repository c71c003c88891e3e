/*
 * Declares the key mapping that opens the config screen, bound to F8 by default, with translation
 * keys for its name and category.
 */
package dev.evmevia.client;

import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

public final class EvmeViaKeyMappings {
    public static final class_304 OPEN_CONFIG = new class_304(
            "key.evmevia.open_config",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_F8,
            "category.evmevia"
    );

    private EvmeViaKeyMappings() {
    }
}
