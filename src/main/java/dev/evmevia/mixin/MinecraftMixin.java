/*
 * At the end of every client tick, runs the first-launch, config-key and shader-pack controllers
 * in that fixed order, each receiving the client instance.
 */
package dev.evmevia.mixin;

import dev.evmevia.client.ConfigKeyController;
import dev.evmevia.client.FirstLaunchController;
import dev.evmevia.render.ShaderPackController;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs Velvet Night's per-tick client controllers. */
@Mixin(class_310.class)
public abstract class MinecraftMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void evmevia$tickControllers(CallbackInfo callback) {
        // The mixin is merged into the client class, so the double cast through Object yields the
        // real client instance.
        class_310 minecraft = (class_310) (Object) this;
        FirstLaunchController.tick(minecraft);
        ConfigKeyController.tick(minecraft);
        ShaderPackController.tick(minecraft);
    }
}
