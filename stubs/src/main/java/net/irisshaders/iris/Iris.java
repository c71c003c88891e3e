/*
 * A reload reads each regular file directly inside the folder pack's shaders directory and keeps
 * its text, passing no defines; Iris itself also loads zipped packs and compiles the programs.
 */
package net.irisshaders.iris;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.irisshaders.iris.config.IrisConfig;
import net.irisshaders.iris.gl.uniform.FloatSupplier;
import net.irisshaders.iris.gl.uniform.UniformHolder;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;
import net.irisshaders.iris.shaderpack.preprocessor.JcppProcessor;
import net.irisshaders.iris.uniforms.IrisExclusiveUniforms;
import net.minecraft.class_310;

/**
 * Stand-in for Iris (a renderer): a reload runs each program file of the selected pack folder,
 * shaderpacks/NAME/shaders/, through the preprocessor and registers the pipeline's uniforms. Nothing
 * is compiled or drawn.
 */
public final class Iris {
    private static final IrisConfig CONFIG = new IrisConfig();
    private static final Map<String, String> PROGRAMS = new TreeMap<>();
    private static final Map<String, FloatSupplier> UNIFORMS = new LinkedHashMap<>();
    private static String currentPack;

    private Iris() {
    }

    public static void reload() throws IOException {
        PROGRAMS.clear();
        UNIFORMS.clear();
        currentPack = null;
        if (!CONFIG.areShadersEnabled() || CONFIG.getShaderPackName().isEmpty()) {
            return;
        }
        String name = CONFIG.getShaderPackName().get();
        Path shaders = class_310.method_1551().gameDirectory.toPath().resolve("shaderpacks").resolve(name).resolve("shaders");
        try (Stream<Path> files = Files.list(shaders)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                PROGRAMS.put(file.getFileName().toString(),
                        JcppProcessor.glslPreprocessSource(Files.readString(file), List.of()));
            }
        }
        currentPack = name;
        UniformHolder holder = new UniformHolder() {
            @Override
            public UniformHolder uniform1f(UniformUpdateFrequency frequency,
                                           String uniform, FloatSupplier value) {
                UNIFORMS.put(uniform, value);
                return this;
            }
        };
        IrisExclusiveUniforms.addIrisExclusiveUniforms(holder);
    }

    public static boolean isPackInUseQuick() {
        return currentPack != null;
    }

    public static String getCurrentPackName() {
        return currentPack;
    }

    public static IrisConfig getIrisConfig() {
        return CONFIG;
    }

    /** The processed source of one program of the loaded pack, or null. */
    public static String program(String file) {
        return PROGRAMS.get(file);
    }

    public static Map<String, FloatSupplier> uniforms() {
        return UNIFORMS;
    }
}
