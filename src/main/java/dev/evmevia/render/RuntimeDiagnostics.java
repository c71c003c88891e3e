/*
 * Holds volatile flags set by the lighting and shader hooks and read back to report whether each
 * integration ran. The lightmap-hook flag is set but never cleared in this class. The
 * changed-pixel flag is cleared when a lightmap refresh begins. The three shader flags are cleared
 * together, which RenderRefresh does before a shader reload so the next run shows whether the
 * hooks fired again.
 */
package dev.evmevia.render;

/**
 * Thread-safe flags recording whether each lighting and shader hook has actually run.
 */
public final class RuntimeDiagnostics {
    private static volatile boolean lightmapHookSeen;
    private static volatile boolean lightmapChangedPixel;
    private static volatile boolean shaderPreprocessorHookSeen;
    private static volatile boolean shaderUniformHookSeen;
    private static volatile boolean shaderUniformSampled;

    private RuntimeDiagnostics() {
    }

    public static void markLightmapHook() {
        lightmapHookSeen = true;
    }

    public static void beginLightmapRefresh() {
        lightmapChangedPixel = false;
    }

    public static void markLightmapResult(boolean changed) {
        // Sticky OR: one changed pixel since the last refresh keeps it true until
        // beginLightmapRefresh clears it.
        lightmapChangedPixel |= changed;
    }

    public static void markShaderPreprocessorHook() {
        shaderPreprocessorHookSeen = true;
    }

    public static void markShaderUniformHook() {
        shaderUniformHookSeen = true;
    }

    public static void markShaderUniformSample() {
        shaderUniformSampled = true;
    }

    /**
     * Leaves both lightmap flags untouched.
     */
    public static void resetShaderHooks() {
        shaderPreprocessorHookSeen = false;
        shaderUniformHookSeen = false;
        shaderUniformSampled = false;
    }

    public static boolean lightmapHookSeen() {
        return lightmapHookSeen;
    }

    public static boolean lightmapChangedPixel() {
        return lightmapChangedPixel;
    }

    public static boolean shaderPreprocessorHookSeen() {
        return shaderPreprocessorHookSeen;
    }

    public static boolean shaderUniformHookSeen() {
        return shaderUniformHookSeen;
    }

    public static boolean shaderUniformSampled() {
        return shaderUniformSampled;
    }
}
