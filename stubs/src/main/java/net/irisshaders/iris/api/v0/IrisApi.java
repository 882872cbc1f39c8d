// Stand-in for Iris's IrisApi: whether a shader pack is in use, as Iris reads it from its config/iris.properties
// (enableShaders=true and a shaderPack named); none when the file is missing.
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private IrisApi() {}

    public static IrisApi getInstance() { return INSTANCE; }

    public boolean isShaderPackInUse() { return net.irisshaders.iris.Iris.getCurrentPackName() != null; }
}
