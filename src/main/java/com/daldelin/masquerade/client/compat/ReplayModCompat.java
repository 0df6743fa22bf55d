/*
 * Reports whether ReplayMod is currently playing back a replay, so that callers can skip their own
 * handling during playback. The loaded check asks the Fabric loader once and caches the answer.
 * The reflective lookup of the replay module instance and its handler getter runs at most once.
 * Playback is inferred from a non-null handler, and any failure counts as not in playback.
 */
package com.daldelin.masquerade.client.compat;

import com.daldelin.masquerade.client.DaldelinMasqueradeClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;

public final class ReplayModCompat {

    /**
     * Null means the loader has not been asked yet.
     */
    private static Boolean replayModLoaded = null;
    /**
     * Set before the attempt, so the lookup runs exactly once whether it succeeds or fails.
     */
    private static boolean reflectionResolved = false;
    private static Object replayModInstance;
    private static Method getReplayHandlerMethod;

    private ReplayModCompat() {}

    public static boolean isReplayModLoaded() {
        if (replayModLoaded == null) {
            replayModLoaded = FabricLoader.getInstance().isModLoaded("replaymod");
            if (replayModLoaded) {
                DaldelinMasqueradeClient.LOGGER.info("[Masquerade] ReplayMod detected.");
            }
        }
        return replayModLoaded;
    }

    public static boolean isInReplayPlayback() {
        if (!isReplayModLoaded()) return false;
        try {
            resolveReplay();
            if (replayModInstance == null || getReplayHandlerMethod == null) return false;
            Object handler = getReplayHandlerMethod.invoke(replayModInstance);
            // Playback is inferred purely from a handler being present.
            return handler != null;
        } catch (Throwable t) {
            // Failures here return false without logging, unlike failures in resolveReplay.
            return false;
        }
    }

    private static void resolveReplay() {
        if (reflectionResolved) return;
        reflectionResolved = true;
        try {
            Class<?> cls = Class.forName("com.replaymod.replay.ReplayModReplay");
            Field instanceField = cls.getDeclaredField("instance");
            instanceField.setAccessible(true);
            // The static field is read first; if it holds null, a static method named instance is
            // tried instead.
            replayModInstance = instanceField.get(null);

            if (replayModInstance == null) {
                try {
                    Method getter = cls.getMethod("instance");
                    replayModInstance = getter.invoke(null);
                } catch (NoSuchMethodException ignored) {}
            }
            getReplayHandlerMethod = cls.getMethod("getReplayHandler");

            DaldelinMasqueradeClient.LOGGER.info("[Masquerade] ReplayMod reflection resolved.");
        } catch (Throwable t) {
            DaldelinMasqueradeClient.LOGGER.warn("[Masquerade] ReplayMod reflection failed: {}", t.getMessage());
        }
    }
}
