package net.irisshaders.iris.uniforms;

import net.irisshaders.iris.gl.uniform.UniformHolder;

/** Stand-in for Iris's exclusive uniforms: Iris's own are left out; mods append theirs here. */
public final class IrisExclusiveUniforms {
    private IrisExclusiveUniforms() {
    }

    public static void addIrisExclusiveUniforms(UniformHolder uniforms) {
    }
}
