package com.daldelin.masquerade.client.zone;

/**
 * Client-side zone data with wave animation state.
 *
 * Fog speed = wave speed × FOG_LEAD_FACTOR for server-synced waves.
 */
public class ClientZone {
    private final String name;
    private final int minX, minY, minZ, maxX, maxY, maxZ;
    private int triggerRadius;
    private final boolean whitelisted;
    private final int style;

    // === Wave animation state ===
    private static final float DEFAULT_WAVE_SPEED = 50f; // blocks/sec
    private boolean waveActive = false;
    private boolean waveExpanding = true;
    private boolean waveWaiting = false; // waiting for chunks before starting
    private boolean revealMode = false;  // true for server-synced waves with fog
    private boolean hideWave = false;    // true for hide-expand waves
    private double waveOriginX, waveOriginY, waveOriginZ;
    private float waveRadius = 0f;
    private float waveMaxRadius = 0f;
    // Wave speed in blocks/second.
    private float waveSpeed = DEFAULT_WAVE_SPEED;
    // Fog radius — tracks ahead of wave radius for reveal styles
    private float fogRadius = 0f;
    private float fogSpeed = 0f;
    // Client wave speed relative to the server-synced speed
    private static final float WAVE_SPEED_MULTIPLIER = 3.0f;
    /**
     * Fog moves 1.4 times as fast as the wave, so in reveal mode the fog edge stays ahead of the
     * wave front.
     */
    private static final float FOG_LEAD_FACTOR = 1.4f;

    // === Entity glow state (fades after contact) ===
    private float entityGlow = 0f;  // 1.0 = full, fades to 0
    /**
     * Full glow fades to zero over 60 ticks, which is 3 seconds at 20 ticks per second.
     */
    private static final float GLOW_FADE_RATE = 1f / 60f; // per tick

    public ClientZone(String name, int minX, int minY, int minZ,
                            int maxX, int maxY, int maxZ,
                            int triggerRadius, boolean whitelisted, int style) {
        this.name = name;
        this.minX = minX; this.minY = minY; this.minZ = minZ;
        this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
        this.triggerRadius = triggerRadius;
        this.whitelisted = whitelisted;
        this.style = style;
    }

    /** Copy wave animation state from old zone instance (used when a zone is replaced). */
    public void copyWaveState(ClientZone old) {
        // Every animation field is copied so that a replaced zone keeps drawing the wave from the
        // same point; the bounds, name and style come from the new instance.
        this.waveActive = old.waveActive;
        this.waveExpanding = old.waveExpanding;
        this.waveWaiting = old.waveWaiting;
        this.revealMode = old.revealMode;
        this.hideWave = old.hideWave;
        this.waveOriginX = old.waveOriginX;
        this.waveOriginY = old.waveOriginY;
        this.waveOriginZ = old.waveOriginZ;
        this.waveRadius = old.waveRadius;
        this.waveMaxRadius = old.waveMaxRadius;
        this.waveSpeed = old.waveSpeed;
        this.fogRadius = old.fogRadius;
        this.fogSpeed = old.fogSpeed;
        this.entityGlow = old.entityGlow;
    }

    /**
     * Start reveal wave with server-synced parameters.
     *
     * @param speedBlocksPerTick blocks per tick (server-side speed)
     * @param waiting  true if waiting for chunks before starting
     */
    public void startRevealWave(double fromX, double fromY, double fromZ,
                                float speedBlocksPerTick, boolean waiting) {
        this.waveOriginX = fromX;
        this.waveOriginY = fromY;
        this.waveOriginZ = fromZ;
        this.waveMaxRadius = (float) calculateMaxRadius(fromX, fromY, fromZ);
        this.waveRadius = 0f;
        this.fogRadius = 0f;
        this.waveActive = true;
        this.waveExpanding = true;
        this.waveWaiting = waiting;
        this.revealMode = true;
        this.hideWave = false;
        // Convert blocks/tick → blocks/sec for client-side tick()
        this.waveSpeed = speedBlocksPerTick * 20f * WAVE_SPEED_MULTIPLIER;
        this.fogSpeed = this.waveSpeed * FOG_LEAD_FACTOR;
    }

    /** Overload without fog (non-reveal mode). */
    public void startRevealWave(double fromX, double fromY, double fromZ) {
        // Unlike the synced overload, this one does not restart a running wave; a contracting wave
        // simply turns to expand again. It also leaves fogRadius and fogSpeed as they were.
        if (waveActive && waveExpanding) return; // already expanding
        if (waveActive) {
            waveExpanding = true;
            return;
        }
        this.waveOriginX = fromX;
        this.waveOriginY = fromY;
        this.waveOriginZ = fromZ;
        this.waveMaxRadius = (float) calculateMaxRadius(fromX, fromY, fromZ);
        this.waveRadius = 0f;
        this.waveActive = true;
        this.waveExpanding = true;
        this.revealMode = false;
        this.hideWave = false;
        this.waveSpeed = DEFAULT_WAVE_SPEED; // default fallback
    }

    /** Stop wave animation immediately. */
    public void stopWave() {
        this.waveActive = false;
        this.waveExpanding = false;
        this.waveWaiting = false;
        this.waveRadius = 0f;
        this.fogRadius = 0f;
    }

    /** Reverse wave direction (flip from expanding to contracting or vice versa). */
    public void reverseWave() {
        if (!waveActive) return;
        waveExpanding = !waveExpanding;
    }

    /** Start hide animation (contract the active wave). */
    public void startHideWave() {
        if (!waveActive) return;
        waveExpanding = false;
    }

    /**
     * Start a hide-expand wave from the given origin.
     */
    public void startHideExpandWave(double fromX, double fromY, double fromZ,
                                     float speedBlocksPerTick, boolean waiting) {
        this.waveOriginX = fromX;
        this.waveOriginY = fromY;
        this.waveOriginZ = fromZ;
        this.waveMaxRadius = (float) calculateMaxRadius(fromX, fromY, fromZ);
        this.waveRadius = 0f;
        this.fogRadius = 0f;
        this.waveActive = true;
        this.waveExpanding = true;
        this.waveWaiting = waiting;
        this.revealMode = true;
        this.hideWave = true;
        this.waveSpeed = speedBlocksPerTick * 20f * WAVE_SPEED_MULTIPLIER;
        this.fogSpeed = this.waveSpeed * FOG_LEAD_FACTOR;
    }

    /** Force wave radius. */
    public void forceWaveRadius(float r) { this.waveRadius = r; }

    /** Trigger entity glow effect at full strength. */
    public void startEntityGlow() { this.entityGlow = 1.0f; }

    /** Set whether the zone is waiting for chunks. */
    public void setWaveWaiting(boolean w) { this.waveWaiting = w; }

    public boolean isWaveWaiting() { return waveWaiting; }

    public float getEntityGlow() { return entityGlow; }

    // === Getters ===

    public String getName() { return name; }
    public int getMinX() { return minX; }
    public int getMinY() { return minY; }
    public int getMinZ() { return minZ; }
    public int getMaxX() { return maxX; }
    public int getMaxY() { return maxY; }
    public int getMaxZ() { return maxZ; }
    public int getTriggerRadius() { return triggerRadius; }
    public boolean isWhitelisted() { return whitelisted; }
    public int getStyle() { return style; }

    // === Wave getters ===

    public boolean isWaveActive() { return waveActive; }
    public boolean isWaveExpanding() { return waveExpanding; }
    public boolean isRevealMode() { return revealMode; }
    public boolean isHideWave() { return hideWave; }
    public float getWaveRadius() { return waveRadius; }
    public float getWaveMaxRadius() { return waveMaxRadius; }
    public double getWaveOriginX() { return waveOriginX; }
    public double getWaveOriginY() { return waveOriginY; }
    public double getWaveOriginZ() { return waveOriginZ; }

    /** Current fog radius extending ahead of the wave. */
    public float getFogRadius() { return fogRadius; }

    /**
     * Calculate the maximum radius needed to cover the zone
     * from the given origin to all eight corners of the zone bounding box.
     * Returns the Euclidean distance to the farthest corner + small padding.
     */
    private float calculateMaxRadius(double ox, double oy, double oz) {
        double maxDistSq = 0;
        // maxX + 1 is used because the max coordinate names the last block, and that block covers
        // up to its far face.
        for (int cx : new int[]{minX, maxX + 1}) {
            for (int cy : new int[]{minY, maxY + 1}) {
                for (int cz : new int[]{minZ, maxZ + 1}) {
                    double dx = cx - ox;
                    double dy = cy - oy;
                    double dz = cz - oz;
                    double dSq = dx * dx + dy * dy + dz * dz;
                    if (dSq > maxDistSq) maxDistSq = dSq;
                }
            }
        }
        // The 2-block pad makes the radius slightly larger than the farthest corner, so the wave
        // fully covers the box before it stops.
        return (float) Math.sqrt(maxDistSq) + 2f;
    }

    /**
     * Tick the wave animation (called once per client tick).
     * @return true if the wave radius changed, the wave is waiting, or the glow is still fading
     */
    public boolean tick() {
        // Entity glow fade — always decays
        if (entityGlow > 0f) {
            entityGlow = Math.max(0f, entityGlow - GLOW_FADE_RATE);
        }

        if (!waveActive) return entityGlow > 0f;

        // Waiting for chunks — don't advance animation
        if (waveWaiting) return true;

        // Fog expands when waveExpanding, contracts otherwise
        if (revealMode && fogSpeed > 0f) {
            if (waveExpanding) {
                // Dividing by 20 turns the per-second speed into a per-tick step.
                fogRadius = Math.min(fogRadius + fogSpeed / 20f, waveMaxRadius);
            } else {
                // Hide contracts fog back toward zero
                fogRadius = Math.max(fogRadius - fogSpeed / 20f, 0f);
            }
        }

        float radiusDelta = waveSpeed / 20f;

        float oldRadius = waveRadius;

        if (waveExpanding) {
            waveRadius = Math.min(waveRadius + radiusDelta, waveMaxRadius);
            if (waveRadius >= waveMaxRadius) {
                // Reaching the maximum radius ends the wave, but fogRadius keeps its value rather
                // than going back to zero.
                waveActive = false;
            }
        } else {
            // Contracting (hide animation)
            waveRadius = Math.max(waveRadius - radiusDelta, 0f);
            if (waveRadius <= 0f) {
                waveActive = false;
                waveRadius = 0f;
            }
        }

        // Signal a change on every tick the radius actually changed
        return waveRadius != oldRadius;
    }

    /**
     * Calculate squared distance from a point to the zone boundary.
     * Returns 0 if the point is inside the zone, positive value if outside.
     */
    public double distanceSqToBoundary(double px, double py, double pz) {
        // Each axis gives 0 inside the block range, so inside the box the result is 0. The max
        // face is maxX + 1, since the last block spans maxX to maxX + 1.
        double dx = Math.max(0, Math.max(minX - px, px - (maxX + 1)));
        double dy = Math.max(0, Math.max(minY - py, py - (maxY + 1)));
        double dz = Math.max(0, Math.max(minZ - pz, pz - (maxZ + 1)));
        return dx * dx + dy * dy + dz * dz;
    }
}
