package net.irisshaders.iris.shaderpack.preprocessor;

/** Stand-in for Iris's GLSL preprocessor (a renderer part): hands each program source on as it is. */
public final class JcppProcessor {
    private JcppProcessor() {
    }

    public static String glslPreprocessSource(String source, Iterable<?> environmentDefines) {
        return source;
    }
}
