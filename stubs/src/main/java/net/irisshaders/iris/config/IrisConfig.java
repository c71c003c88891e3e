package net.irisshaders.iris.config;

import java.util.Optional;

/** Stand-in for Iris's config: the selected shader pack and whether shaders are on. */
public final class IrisConfig {
    private String shaderPackName;
    private boolean enableShaders;

    public boolean areShadersEnabled() {
        return enableShaders;
    }

    public Optional<String> getShaderPackName() {
        return Optional.ofNullable(shaderPackName);
    }

    public void setShaderPackName(String name) {
        this.shaderPackName = name;
    }

    public void setShadersEnabled(boolean enabled) {
        this.enableShaders = enabled;
    }
}
