package net.irisshaders.iris.gl.uniform;

/** Stand-in for Iris's FloatSupplier. */
@FunctionalInterface
public interface FloatSupplier {
    float getAsFloat();
}
