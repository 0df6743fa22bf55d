// Stand-in for the Iris API: whether a shader pack is in use is a switch the host sets (off by default).
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();
    private boolean shaderPackInUse = false;

    public static IrisApi getInstance() { return INSTANCE; }

    public boolean isShaderPackInUse() { return shaderPackInUse; }

    public void setShaderPackInUse(boolean inUse) { shaderPackInUse = inUse; }
}
