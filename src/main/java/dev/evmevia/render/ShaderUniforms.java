/*
 * Provides the values read by the injected shader uniforms, and each call first records a sample
 * with RuntimeDiagnostics. Night, cave and atmosphere strengths return 0 unless the bridge is
 * enabled. Otherwise they boost the lighting snapshot's strength by the configured shader strength
 * and pass it through ShaderCompensation for the patcher's active profile. The floor, highlight
 * and tint values are plain config reads that the bridge does not gate.
 */
package dev.evmevia.render;

import dev.evmevia.config.EvmeViaConfig;

/** Supplies scalar values to the injected shader uniforms. */
public final class ShaderUniforms {
    private ShaderUniforms() {
    }

    public static float nightStrength() {
        RuntimeDiagnostics.markShaderUniformSample();
        if (!bridgeEnabled()) {
            return 0.0F;
        }
        EvmeViaConfig config = EvmeViaConfig.get();
        double base = DarknessCurve.boostStrength(LightingState.snapshot().nightStrength(), config.shaderStrength);
        return (float) ShaderCompensation.scene(base, ShaderSourcePatcher.activeProfile(),
                config.automaticShaderCompensation);
    }

    public static float caveStrength() {
        RuntimeDiagnostics.markShaderUniformSample();
        if (!bridgeEnabled()) {
            return 0.0F;
        }
        EvmeViaConfig config = EvmeViaConfig.get();
        double base = DarknessCurve.boostStrength(LightingState.snapshot().caveStrength(), config.shaderStrength);
        return (float) ShaderCompensation.scene(base, ShaderSourcePatcher.activeProfile(),
                config.automaticShaderCompensation);
    }

    public static float visibilityFloor() {
        RuntimeDiagnostics.markShaderUniformSample();
        return (float) EvmeViaConfig.get().minimumLuminance;
    }

    public static float atmosphereStrength() {
        RuntimeDiagnostics.markShaderUniformSample();
        if (!bridgeEnabled()) {
            return 0.0F;
        }
        EvmeViaConfig config = EvmeViaConfig.get();
        // Scales the global shader strength by the atmosphere setting, and the result then goes
        // through the atmosphere factor instead of the scene factor.
        double base = DarknessCurve.boostStrength(LightingState.snapshot().nightStrength(),
                config.shaderStrength * config.shaderAtmosphereStrength);
        return (float) ShaderCompensation.atmosphere(base, ShaderSourcePatcher.activeProfile(),
                config.automaticShaderCompensation);
    }

    public static float blockLightProtection() {
        RuntimeDiagnostics.markShaderUniformSample();
        return (float) EvmeViaConfig.get().preserveHighlights;
    }

    public static float coolTint() {
        RuntimeDiagnostics.markShaderUniformSample();
        return (float) EvmeViaConfig.get().coolNightTint;
    }

    public static float bridgeActive() {
        RuntimeDiagnostics.markShaderUniformSample();
        // Reports 1 to the shader whenever it is sampled, regardless of bridgeEnabled.
        return 1.0F;
    }

    private static boolean bridgeEnabled() {
        EvmeViaConfig config = EvmeViaConfig.get();
        // Requires the mod and the source bridge to be on, a config profile other than DISABLED or
        // UNIVERSAL, and an active lighting snapshot. The config profile only gates the bridge,
        // while compensation uses the patcher's profile.
        return config.enabled
                && config.shaderSourceBridge
                && config.profile() != EvmeViaConfig.ShaderProfile.DISABLED
                && config.profile() != EvmeViaConfig.ShaderProfile.UNIVERSAL
                && LightingState.snapshot().active();
    }
}
