/*
 * Detects the Iris shader mod by reflection and reports whether a shader pack is in use, caching
 * the presence check and the looked-up API methods in static fields. areShadersActive checks
 * presence first, resolves the methods on first need, and turns any failure into false.
 */
package com.daldelin.masquerade.client.compat;

import com.daldelin.masquerade.client.DaldelinMasqueradeClient;

import java.lang.reflect.Method;

public final class IrisCompat {

    /**
     * Null means not yet checked; after the first call it holds the result for the rest of the
     * process.
     */
    private static Boolean irisLoaded = null;
    private static Method apiGetInstance;
    private static Method apiIsShaderPackInUse;

    private IrisCompat() {}

    public static boolean isIrisLoaded() {
        if (irisLoaded == null) {
            try {
                Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisLoaded = true;
                DaldelinMasqueradeClient.LOGGER.info("[Masquerade] Iris detected.");
            } catch (ClassNotFoundException e) {
                irisLoaded = false;
            }
        }
        return irisLoaded;
    }

    public static boolean areShadersActive() {
        if (!isIrisLoaded()) return false;
        try {
            resolveApi();
            if (apiGetInstance == null) return false;
            Object instance = apiGetInstance.invoke(null);
            // A null result, or a missing second method, throws here and ends in the catch, which
            // returns false.
            return (Boolean) apiIsShaderPackInUse.invoke(instance);
        } catch (Throwable t) {
            DaldelinMasqueradeClient.LOGGER.warn("[Masquerade] Iris API call failed: {}", t.getMessage());
            return false;
        }
    }

    private static void resolveApi() {
        // Lookup is retried on every call until getInstance has been found; only a found
        // getInstance stops further attempts.
        if (apiGetInstance != null) return;
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            apiGetInstance = apiClass.getMethod("getInstance");
            apiIsShaderPackInUse = apiClass.getMethod("isShaderPackInUse");
        } catch (Throwable t) {
            DaldelinMasqueradeClient.LOGGER.warn("[Masquerade] Iris API resolve failed: {}", t.getMessage());
        }
    }
}
