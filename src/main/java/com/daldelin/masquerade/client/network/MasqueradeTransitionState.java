package com.daldelin.masquerade.client.network;

/**
 * Tracks masquerade transition state to block loading screen.
 */
public class MasqueradeTransitionState {

    private static boolean transitioning = false;
    private static long transitionStartTime = 0;
    private static long transitionEndTime = 0;  // When the transition ended
    private static String transitionZone = null;
    private static boolean toMasq = false;

    // Maximum time to block loading screen (ms)
    private static final long TIMEOUT_MS = 5000;

    // Grace period after transition to block loading screens (ms)
    private static final long SCREEN_GRACE_MS = 2000;

    /**
     * Start a masquerade transition.
     */
    public static void startTransition(String zoneName, boolean toMasqWorld) {
        // Starting again while a transition is running restarts the timeout and clears any grace
        // period in progress.
        transitioning = true;
        transitionStartTime = System.currentTimeMillis();
        transitionEndTime = 0;
        transitionZone = zoneName;
        toMasq = toMasqWorld;
    }

    /**
     * End the transition state.
     * Starts a grace period during which loading screens are still blocked.
     */
    public static void endTransition() {
        transitioning = false;
        transitionEndTime = System.currentTimeMillis();
        transitionZone = null;
    }

    /**
     * Check if we're currently in a masquerade transition.
     */
    public static boolean isTransitioning() {
        // The timeout is only checked when this is called, so a stuck transition ends the first
        // time someone asks after 5000 ms.
        if (!transitioning) return false;

        // Check for timeout
        if (System.currentTimeMillis() - transitionStartTime > TIMEOUT_MS) {
            // Ending on timeout also starts the grace period, so loading screens stay blocked for
            // up to 7000 ms after the start.
            endTransition();
            return false;
        }

        return true;
    }

    /**
     * Check if loading screen should be blocked.
     * Blocks during active transition and for a grace period after.
     */
    public static boolean shouldBlockLoadingScreen() {
        // Block while actively transitioning
        if (isTransitioning()) return true;

        // Block during grace period after transition
        if (transitionEndTime > 0) {
            // transitionEndTime is 0 until the first transition ends, so no grace period applies
            // before that.
            return System.currentTimeMillis() - transitionEndTime < SCREEN_GRACE_MS;
        }

        return false;
    }

    /**
     * Get the zone name for the current transition.
     */
    public static String getTransitionZone() {
        return transitionZone;
    }

    /**
     * Get whether transitioning to masquerade world.
     */
    public static boolean isToMasq() {
        // This is not cleared by endTransition, so it keeps the direction of the last transition.
        return toMasq;
    }
}
