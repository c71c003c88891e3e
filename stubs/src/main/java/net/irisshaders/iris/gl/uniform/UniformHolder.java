package net.irisshaders.iris.gl.uniform;

/** Stand-in for Iris's UniformHolder: where a pipeline's uniforms are registered. */
public interface UniformHolder {
    UniformHolder uniform1f(UniformUpdateFrequency updateFrequency, String name, FloatSupplier value);
}
