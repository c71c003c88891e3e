/*
 * Drives shader-pack tracking from the client tick. After configInitialized marks the config
 * ready, a pending initial sync reloads the shader pipeline once. From then on, tick polls
 * ShaderDetector every 500 ms and, only when the detected pack or profile changes, forwards it to
 * the source patcher, invalidates the lighting state and requests a lightmap refresh. Shared flags
 * are read and written under the class lock, while detection, reloads and notifications run
 * outside it.
 */
package dev.evmevia.render;

import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.class_310;

import org.slf4j.Logger;

/** Runtime authority for detecting the active shader pack without mutating its saved selection. */
public final class ShaderPackController {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final long POLL_MILLIS = 500L;

    private static boolean configReady;
    private static boolean initialSyncPending;
    private static long nextPoll;
    private static String observedKey;

    private ShaderPackController() {
    }

    public static synchronized void configInitialized() {
        configReady = true;
        // Once set, the flag stays pending until tick consumes it. A sync is only requested if the
        // shader preprocessor hook has already been seen.
        initialSyncPending |= RuntimeDiagnostics.shaderPreprocessorHookSeen();
        ShaderDetector.invalidate();
    }

    public static void tick(class_310 minecraft) {
        boolean immediate;
        synchronized (ShaderPackController.class) {
            immediate = configReady && initialSyncPending;
            if (immediate) {
                initialSyncPending = false;
                // Pushes the first regular poll 500 ms past the initial sync.
                nextPoll = System.currentTimeMillis() + POLL_MILLIS;
            }
        }
        // The initial sync reloads the shader pipeline once; later ticks only poll for pack changes.
        if (immediate) {
            if (RenderRefresh.reloadShadersIfActive()) {
                LOGGER.info("Velvet Night synchronized the shader pipeline with its loaded config.");
            }
            return;
        }

        long now = System.currentTimeMillis();
        synchronized (ShaderPackController.class) {
            if (!configReady || now < nextPoll) {
                return;
            }
            nextPoll = now + POLL_MILLIS;
        }
        ShaderDetector.ShaderState state = ShaderDetector.refresh();
        // The name is trimmed and lower-cased, so changes only in case or surrounding spaces do
        // not count as a new pack. observedKey starts null, so the first poll always counts as a
        // change.
        String key = state.active()
                ? state.name().trim().toLowerCase(Locale.ROOT) + ':' + state.suggestedProfile()
                : "(off)";
        synchronized (ShaderPackController.class) {
            if (key.equals(observedKey)) {
                return;
            }
            observedKey = key;
        }
        ShaderSourcePatcher.observeDetectedPack(state.active(), state.name(), state.suggestedProfile());
        if (!state.active()) {
            RuntimeDiagnostics.resetShaderHooks();
        }
        LightingState.invalidate();

        // Only the lightmap is refreshed here; the shader pack itself is not reloaded.
        RenderRefresh.requestLightmap();

        if (state.active()) {
            LOGGER.info("Velvet Night detected shader pack {} as {} without changing the selected preset.",
                    state.name(), state.suggestedProfile());
        } else {
            LOGGER.info("Velvet Night detected that shaders are disabled; using the standard lightmap path.");
        }
    }
}
