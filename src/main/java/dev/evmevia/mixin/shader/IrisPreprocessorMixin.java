/*
 * After the Iris/Oculus preprocessor returns a shader source, records that the hook ran, then
 * rewrites the source through ShaderSourcePatcher for the currently detected pack. Pseudo and
 * require = 0 let the mixin load and simply not apply when the target class is absent. On any
 * runtime or linkage failure the preprocessed output is returned unchanged, and only the first
 * such failure is logged.
 */
package dev.evmevia.mixin.shader;

import com.mojang.logging.LogUtils;

import dev.evmevia.render.RuntimeDiagnostics;
import dev.evmevia.render.ShaderDetector;
import dev.evmevia.render.ShaderSourcePatcher;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Patches shader sources after the Iris/Oculus preprocessor has run. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.shaderpack.preprocessor.JcppProcessor", remap = false)
public abstract class IrisPreprocessorMixin {
    private static final Logger EVMEVIA_LOGGER = LogUtils.getLogger();
    /**
     * Volatile one-shot flag so the warning appears once instead of on every shader stage that
     * fails.
     */
    private static volatile boolean evmevia$loggedPatchFailure;

    @Inject(method = "glslPreprocessSource", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private static void evmevia$patchShaderSource(String source, Iterable<?> defines,
                                                      CallbackInfoReturnable<String> callback) {
        // Marked before patching, so diagnostics show the hook fired even when patching then
        // throws.
        RuntimeDiagnostics.markShaderPreprocessorHook();
        String processed = callback.getReturnValue();
        try {
            // The patcher is told which pack is being processed before patch receives both the raw
            // source and the preprocessed text.
            ShaderSourcePatcher.beginPack(ShaderDetector.currentPackNameForBridge());
            callback.setReturnValue(ShaderSourcePatcher.patch(source, processed));
        } catch (RuntimeException | LinkageError exception) {
            if (!evmevia$loggedPatchFailure) {
                evmevia$loggedPatchFailure = true;
                EVMEVIA_LOGGER.warn("Velvet Night could not patch this shader pipeline; leaving its source untouched.", exception);
            }
            // Falls back to the preprocessor's own output, so a patch failure leaves the shader
            // exactly as the preprocessor produced it.
            callback.setReturnValue(processed);
        }
    }
}
