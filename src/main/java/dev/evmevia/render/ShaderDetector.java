/*
 * Works out whether a shader pack is running, its display name and a suggested profile. It probes
 * Iris or Oculus by reflection under both supported package namespaces and then OptiFine, so none
 * of them has to be present. state serves a result cached for two seconds, refresh re-detects at
 * once, and invalidate zeroes the timestamp so the next state call re-detects; all three share the
 * lock on this class. The profile is guessed from the pack name and, for Iris results, replaced by
 * the source patcher's profile when the two disagree.
 */
package dev.evmevia.render;

import dev.evmevia.config.EvmeViaConfig.ShaderProfile;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Optional;

public final class ShaderDetector {
    private static final long CACHE_MILLIS = 2_000L;
    /**
     * Starts at 0, so the first state call always runs detection.
     */
    private static long lastCheck;
    private static ShaderState cached = new ShaderState(false, "None", ShaderProfile.UNIVERSAL);

    private ShaderDetector() {
    }

    public static synchronized ShaderState state() {
        long now = System.currentTimeMillis();
        // Re-detects only once more than 2000 ms have passed since the last detection; a check
        // exactly 2000 ms later still returns the cached state.
        if (now - lastCheck > CACHE_MILLIS) {
            cached = detect();
            lastCheck = now;
        }
        return cached;
    }

    /** Refresh immediately, bypassing the cache. */
    public static synchronized ShaderState refresh() {
        cached = detect();
        lastCheck = System.currentTimeMillis();
        return cached;
    }

    /** Force a fresh detection on the next {@link #state()} call. */
    public static synchronized void invalidate() {
        lastCheck = 0L;
    }

    private static ShaderState detect() {
        String[] irisClasses = {"net.irisshaders.iris.Iris", "net.coderbot.iris.Iris"};
        String[] irisApiClasses = {"net.irisshaders.iris.api.v0.IrisApi", "net.coderbot.iris.api.v0.IrisApi"};
        boolean irisPresent = false;
        boolean irisStatusKnown = false;
        // Each index pairs an Iris class with the API class from the same namespace. Any
        // reflection or linkage failure skips to the next namespace.
        for (int index = 0; index < irisClasses.length; index++) {
            String irisName = irisClasses[index];
            String apiName = irisApiClasses[index];
            try {
                Class<?> iris = Class.forName(irisName);
                irisPresent = true;
                // False whenever the quick check is missing, fails or returns a non-Boolean, which
                // leads on to the API query below.
                boolean quickInUse = invokeStaticBoolean(iris, "isPackInUseQuick");
                String configuredName = configuredPackName(irisName);
                // A configured name of "(off)" makes fromName report no active pack, even when the
                // quick check says a pack is in use.
                String packName = configuredName != null ? configuredName : currentPackName(irisName);

                if (quickInUse) {
                    return withSourceProfile(fromName(packName));
                }

                Class<?> api = Class.forName(apiName);
                Object apiInstance = api.getMethod("getInstance").invoke(null);
                boolean active = (Boolean) api.getMethod("isShaderPackInUse").invoke(apiInstance);
                // Set only once the API has answered, so a false answer here is taken after the
                // loop to mean shaders are off.
                irisStatusKnown = true;
                if (active) {
                    return withSourceProfile(fromName(packName));
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Reflection keeps the mod optional.
            }
        }

        // Iris answered that no pack is in use, so the patcher and OptiFine fallbacks are skipped.
        if (irisPresent && irisStatusKnown) {
            return new ShaderState(false, "None", ShaderProfile.UNIVERSAL);
        }

        // Without a usable Iris/Oculus API, trust the patcher that modified the shader pipeline.
        if (ShaderSourcePatcher.activeProfile() != ShaderSourcePatcher.Profile.NONE) {
            // When Iris classes load but their status could not be read, the name comes from the
            // first loadable namespace; with no Iris at all, the generic pipeline label is used.
            String name = irisPresent ? firstKnownPackName(irisClasses) : "Shader pipeline";
            if ((name == null || name.isBlank() || "Iris/Oculus shader".equals(name)
                    || "None".equalsIgnoreCase(name) || "OFF".equalsIgnoreCase(name)
                    || "null".equalsIgnoreCase(name))
                    && ShaderSourcePatcher.activeProfile() != ShaderSourcePatcher.Profile.NONE) {
                // No meaningful pack name is available, so name the pack after the patched profile.
                name = switch (ShaderSourcePatcher.activeProfile()) {
                    case BSL -> "BSL shader (bridge detected)";
                    case COMPLEMENTARY -> "Complementary shader (bridge detected)";
                    case BLISS -> "Bliss shader (bridge detected)";
                    default -> "Iris/Oculus shader";
                };
            }
            return withSourceProfile(fromName(name == null ? "Iris/Oculus shader" : name));
        }

        // OptiFine is only a fallback for environments without Iris.
        try {
            Class<?> shaders = Class.forName("net.optifine.shaders.Shaders");
            try {
                Method method = shaders.getMethod("getShaderPackName");
                String name = String.valueOf(method.invoke(null));
                if (!name.isBlank() && !"OFF".equalsIgnoreCase(name)) {
                    // OptiFine results bypass withSourceProfile, so their profile comes from the
                    // pack name alone.
                    return fromName(name);
                }
            } catch (NoSuchMethodException ignored) {
                // When the name getter is missing, this private flag is read instead, and a loaded
                // pack is reported under a generic name with the UNIVERSAL profile.
                Field field = shaders.getDeclaredField("shaderPackLoaded");
                field.setAccessible(true);
                if (field.getBoolean(null)) {
                    return new ShaderState(true, "OptiFine shader", ShaderProfile.UNIVERSAL);
                }
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // No OptiFine installation or an incompatible signature.
        }
        return new ShaderState(false, "None", ShaderProfile.UNIVERSAL);
    }

    private static boolean invokeStaticBoolean(Class<?> type, String method) {
        try {
            Object value = type.getMethod(method).invoke(null);
            return value instanceof Boolean enabled && enabled;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Returns the current pack name from the first namespace whose Iris class loads, or the
     * generic label if none loads.
     */
    private static String firstKnownPackName(String[] irisClasses) {
        for (String className : irisClasses) {
            try {
                Class.forName(className);
                return currentPackName(className);
            } catch (ClassNotFoundException | LinkageError ignored) {
                // Try the namespace used by the other supported Iris generation.
            }
        }
        return "Iris/Oculus shader";
    }

    private static String currentPackName(String irisClassName) {
        try {
            Class<?> iris = Class.forName(irisClassName);
            Object value = iris.getMethod("getCurrentPackName").invoke(null);
            String name = String.valueOf(value);
            // Blank values and the text "null" (which String.valueOf also produces for a null
            // result) become the generic label, so callers never get null.
            return (name.isBlank() || "null".equalsIgnoreCase(name)) ? "Iris/Oculus shader" : name;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return "Iris/Oculus shader";
        }
    }

    /** Pack name for the shader bridge: the configured selection if available, otherwise the current pack. */
    public static String currentPackNameForBridge() {
        String[] irisClasses = {"net.irisshaders.iris.Iris", "net.coderbot.iris.Iris"};
        for (String className : irisClasses) {
            try {
                Class.forName(className);
                String configured = configuredPackName(className);
                return configured != null ? configured : currentPackName(className);
            } catch (ClassNotFoundException | LinkageError ignored) {
                // Try the namespace used by the other supported Iris generation.
            }
        }
        // Null only when neither Iris namespace loads; otherwise the result is a configured name,
        // "(off)", the current pack name or the generic label.
        return null;
    }

    /**
     * Returns "(off)" when the config says shaders are disabled, and the selected name when it is
     * present and non-blank. It returns null for a missing config, an empty or blank selection, a
     * non-Optional result or any reflection failure.
     */
    private static String configuredPackName(String irisClassName) {
        try {
            Class<?> iris = Class.forName(irisClassName);
            Object configuration = iris.getMethod("getIrisConfig").invoke(null);
            if (configuration == null) {
                return null;
            }
            Class<?> type = configuration.getClass();
            Object enabled = type.getMethod("areShadersEnabled").invoke(configuration);
            if (enabled instanceof Boolean shadersEnabled && !shadersEnabled) {
                return "(off)";
            }
            Object selected = type.getMethod("getShaderPackName").invoke(configuration);
            if (selected instanceof Optional<?> optional) {
                if (optional.isPresent()) {
                    String name = String.valueOf(optional.get());
                    return name.isBlank() ? null : name;
                }
                return null;
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // The selected pack is not exposed; callers fall back to the current pack name.
        }
        return null;
    }

    private static ShaderState fromName(String name) {
        if (name == null || isOffName(name)) {
            return new ShaderState(false, "None", ShaderProfile.UNIVERSAL);
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // Substring checks run in order, so bliss wins over complementary or euphoria, which win
        // over bsl. For example, "BSL Bliss edit" maps to BLISS, and a name with none of them maps
        // to UNIVERSAL.
        ShaderProfile profile = lower.contains("bliss")
                ? ShaderProfile.BLISS
                : (lower.contains("complementary") || lower.contains("euphoria")
                        ? ShaderProfile.COMPLEMENTARY
                        : (lower.contains("bsl") ? ShaderProfile.BSL : ShaderProfile.UNIVERSAL));
        return new ShaderState(true, name, profile);
    }

    /**
     * For an active pack, the profile of the source patcher overrides the profile guessed from the pack name.
     */
    private static ShaderState withSourceProfile(ShaderState detected) {
        ShaderProfile sourceProfile = switch (ShaderSourcePatcher.activeProfile()) {
            case BSL -> ShaderProfile.BSL;
            case COMPLEMENTARY -> ShaderProfile.COMPLEMENTARY;
            case BLISS -> ShaderProfile.BLISS;
            case NONE -> null;
        };
        // For example, an active pack named "MyPack" guessed as UNIVERSAL becomes BSL while the
        // patcher's profile is BSL. Inactive states and a NONE patcher profile pass through
        // unchanged.
        return detected.active() && sourceProfile != null && detected.suggestedProfile() != sourceProfile
                ? new ShaderState(true, detected.name(), sourceProfile)
                : detected;
    }

    static boolean isOffName(String name) {
        if (name == null) {
            return true;
        }
        // Trimming and lower-casing make " OFF ", "(Off)" and "None" all count as off.
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("off") || normalized.equals("(off)")
                || normalized.equals("none") || normalized.equals("null");
    }

    public record ShaderState(boolean active, String name, ShaderProfile suggestedProfile) {
    }
}
