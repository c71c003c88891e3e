package net.irisshaders.iris.gl.uniform;

/** Stand-in for Iris's UniformUpdateFrequency. */
public enum UniformUpdateFrequency {
    PER_FRAME
}
