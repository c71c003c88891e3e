/*
 * Once per session, when the config still records setup as incomplete and the title screen is
 * showing, opens the welcome screen with the title screen as its parent.
 */
package dev.evmevia.client;

import dev.evmevia.config.EvmeViaConfig;

import net.minecraft.class_310;
import net.minecraft.class_442;

public final class FirstLaunchController {
    private static boolean opened;

    private FirstLaunchController() {
    }

    public static void tick(class_310 minecraft) {
        if (!opened
                && !EvmeViaConfig.get().setupComplete
                && minecraft.field_1755 instanceof class_442) {
            opened = true;
            minecraft.method_1507(new EvmeViaSetupScreen(minecraft.field_1755));
        }
    }
}
