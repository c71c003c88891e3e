/*
 * When Iris/Oculus builds its exclusive uniform set, adds seven float uniforms for shader packs:
 * night, cave, floor, atmosphere, block-light protection, tint and bridge-active. Each uniform is
 * backed by a ShaderUniforms supplier and re-evaluated every frame. The injection is optional, so
 * nothing happens when the target class is missing. If registration throws, no further uniforms
 * are added, one warning is logged, and packs keep their compiled fallback values.
 */
package dev.evmevia.mixin.shader;

import com.mojang.logging.LogUtils;

import dev.evmevia.render.RuntimeDiagnostics;
import dev.evmevia.render.ShaderUniforms;

import net.irisshaders.iris.gl.uniform.UniformHolder;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Registers the current Velvet Night state as per-frame Iris/Oculus uniforms. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.IrisExclusiveUniforms", remap = false)
public abstract class IrisUniformsMixin {
    private static final Logger EVMEVIA_LOGGER = LogUtils.getLogger();
    /**
     * One-shot flag, so later rebuilds of the uniform set that fail again do not repeat the
     * warning.
     */
    private static volatile boolean evmevia$loggedUniformFailure;

    /**
     * TAIL places these registrations after all of the built-in exclusive uniforms.
     */
    @Inject(method = "addIrisExclusiveUniforms", at = @At("TAIL"), require = 0, remap = false)
    private static void evmevia$addUniforms(UniformHolder uniforms, CallbackInfo callback) {
        // Set before registration, so diagnostics record the hook even if registration fails
        // partway.
        RuntimeDiagnostics.markShaderUniformHook();
        try {
            // Method references are passed instead of values, so each frame reads the current
            // lighting state; the quoted strings are the names a shader must declare to receive
            // them.
            uniforms.uniform1f(UniformUpdateFrequency.PER_FRAME, "evmeViaNight",
                               ShaderUniforms::nightStrength);
            uniforms.uniform1f(UniformUpdateFrequency.PER_FRAME, "evmeViaCave",
                               ShaderUniforms::caveStrength);
            uniforms.uniform1f(UniformUpdateFrequency.PER_FRAME, "evmeViaFloor",
                               ShaderUniforms::visibilityFloor);
            uniforms.uniform1f(UniformUpdateFrequency.PER_FRAME, "evmeViaAtmosphere",
                               ShaderUniforms::atmosphereStrength);
            uniforms.uniform1f(UniformUpdateFrequency.PER_FRAME, "evmeViaBlockProtection",
                               ShaderUniforms::blockLightProtection);
            uniforms.uniform1f(UniformUpdateFrequency.PER_FRAME, "evmeViaTint",
                               ShaderUniforms::coolTint);
            uniforms.uniform1f(UniformUpdateFrequency.PER_FRAME, "evmeViaBridgeActive",
                               ShaderUniforms::bridgeActive);
        } catch (RuntimeException | LinkageError exception) {
            // Only the first failure is logged.
            if (!evmevia$loggedUniformFailure) {
                evmevia$loggedUniformFailure = true;
                EVMEVIA_LOGGER.warn("Velvet Night could not register live shader uniforms; using compiled fallbacks.", exception);
            }
        }
    }
}
