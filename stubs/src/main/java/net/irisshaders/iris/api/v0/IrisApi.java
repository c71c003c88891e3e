package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.Iris;

/** Stand-in for Iris's public API. */
public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private IrisApi() {
    }

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return Iris.isPackInUseQuick();
    }
}
