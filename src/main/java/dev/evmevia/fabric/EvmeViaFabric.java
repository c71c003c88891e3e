/*
 * Fabric client entry point that loads the configuration from Fabric's config directory, then
 * signals the shader pack controller that configuration is ready.
 */
package dev.evmevia.fabric;

import dev.evmevia.config.EvmeViaConfig;
import dev.evmevia.render.ShaderPackController;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

/** Initialises client-only Velvet Night services on Fabric. */
public final class EvmeViaFabric implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        EvmeViaConfig.initialize(FabricLoader.getInstance().getConfigDir());
        // Must run after initialize, because it announces that the configuration now exists.
        ShaderPackController.configInitialized();
    }
}
