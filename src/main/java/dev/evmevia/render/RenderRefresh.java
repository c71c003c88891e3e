package dev.evmevia.render;

import com.mojang.logging.LogUtils;

import dev.evmevia.mixin.LightTextureAccessor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.class_310;
import net.minecraft.class_765;

import org.slf4j.Logger;

/** Refreshes the lightmap and the Iris/Oculus shader pipeline after settings change. */
public final class RenderRefresh {
    private static final Logger LOGGER = LogUtils.getLogger();

    private RenderRefresh() {
    }

    public static void requestLightmap() {
        // Diagnostics and the cache are reset even without a renderer, so the next snapshot is
        // fresh.
        RuntimeDiagnostics.beginLightmapRefresh();
        LightingState.invalidate();
        class_310 minecraft = class_310.method_1551();
        // With no renderer there is no lightmap to mark.
        if (minecraft.field_1773 == null) {
            return;
        }

        class_765 lightTexture = minecraft.field_1773.method_22974();
        ((LightTextureAccessor) lightTexture).evmevia$setUpdateLightTexture(true);
    }

    /** Calls the static reload method of Iris or Oculus, whichever is present. */
    public static boolean reloadShadersIfActive() {
        ShaderDetector.invalidate();
        // Both names are tried in order; the first that loads and has reload() is used.
        String[] classNames = {"net.irisshaders.iris.Iris", "net.coderbot.iris.Iris"};
        for (String className : classNames) {
            try {
                Class<?> irisClass = Class.forName(className);
                Method reload = irisClass.getMethod("reload");
                // Reset the shader bridge status before Iris re-runs its preprocessor hook.
                ShaderSourcePatcher.resetStatus();
                RuntimeDiagnostics.resetShaderHooks();
                // reload is static, so it is invoked with a null receiver.
                reload.invoke(null);
                // Invalidated again so the detector re-reads the state the reload produced.
                ShaderDetector.invalidate();
                LOGGER.info("Velvet Night reloaded the Iris/Oculus shader pipeline after its settings changed.");
                return true;
            } catch (ClassNotFoundException ignored) {
                // Try the next candidate class.
            } catch (NoSuchMethodException exception) {
                // No reload method on this class; try the next candidate.
            } catch (IllegalAccessException | InvocationTargetException exception) {
                // The reload itself failed, so the other class name is not tried.
                LOGGER.warn("Velvet Night could not reload the active shader pipeline.", exception);
                return false;
            } catch (LinkageError | SecurityException exception) {
                LOGGER.warn("Velvet Night could not access the active shader pipeline.", exception);
                return false;
            }
        }
        // Reached only when neither class is present or neither has reload().
        return false;
    }
}
