/*
 * When called with the game instance, opens a new config screen with no parent if the open-config
 * key mapping fires and no screen is currently showing.
 */
package dev.evmevia.client;

import net.minecraft.class_310;

public final class ConfigKeyController {
    private ConfigKeyController() {
    }

    public static void tick(class_310 minecraft) {
        if (EvmeViaKeyMappings.OPEN_CONFIG.method_1436() && minecraft.field_1755 == null) {
            minecraft.method_1507(new EvmeViaConfigScreen(null));
        }
    }
}
