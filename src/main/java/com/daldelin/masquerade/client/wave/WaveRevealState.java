package com.daldelin.masquerade.client.wave;

import com.daldelin.masquerade.client.DaldelinMasqueradeClient;
import com.daldelin.masquerade.client.zone.ClientZone;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_2672;
import net.minecraft.class_310;
import net.minecraft.class_634;

/**
 * Manages the chunk-hold coordination for a single wave session.
 *
 * Lifecycle:
 *   1. WaveRevealState created, enters WAITING_CHUNKS
 *   2. Chunk data packets arrive → held in queue
 *   3. Once ALL expected chunks received → startAnimation() called
 *   4. Each tick: the zone's fog radius is read → chunks inside are released
 *   5. After all released → final relight pass
 */
public class WaveRevealState {

    public enum Phase {
        /** Waiting for all chunk packets to arrive from server. */
        WAITING_CHUNKS,
        /** Animation in progress — releasing chunks as fog reaches them. */
        RELEASING,
        /** All chunks released. */
        DONE,
        CANCELLED
    }

    // ══════════════ Identity ══════════════

    private final AtomicReference<Phase> phaseRef = new AtomicReference<>(Phase.WAITING_CHUNKS);
    private final String zoneName;
    private final double originX, originY, originZ;

    // ══════════════ Chunk coordinates expected ══════════════

    /** Set of (chunkX << 32 | chunkZ) for chunks we expect from the server. */
    private final Set<Long> expectedChunks;
    /** Whether this is a hide-animation. */
    private final boolean hiding;

    // ══════════════ Held chunks ══════════════

    /** Chunks held until fog reaches them. Accessed from both network thread and client tick. */
    private final Queue<class_2672> heldChunks = new ConcurrentLinkedQueue<>();
    /** Set of packed chunk coords currently held — for O(1) dedup. */
    private final Set<Long> heldCoords = ConcurrentHashMap.newKeySet();

    /** How many chunks have been released to clientWorld. */
    private int releasedCount = 0;

    // ══════════════ Timing ══════════════

    private final AtomicInteger receivedCount = new AtomicInteger(0);

    private int ticksWaiting = 0;
    private static final int MAX_WAIT_TICKS = 200; // 10 seconds at 20 TPS

    // ══════════════ Tracking released chunks for relight ══════════════

    /** Chunks that have been released — used to schedule relight after all are out. */
    private final List<int[]> releasedChunkCoords = new ArrayList<>();

    // ══════════════ Construction ══════════════

    public WaveRevealState(String zoneName, double originX, double originY, double originZ,
                           Set<Long> expectedChunks, boolean hiding) {
        this.zoneName = zoneName;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.expectedChunks = expectedChunks;
        this.hiding = hiding;
    }

    // ══════════════ Chunk receipt (from network thread) ══════════════

    /** Holds a chunk packet until the fog reaches it. */
    public void holdChunk(class_2672 packet) {
        // Dedup: only accept each chunk coord once
        long packed = packChunk(packet.method_11523(), packet.method_11524());
        // The add doubles as the duplicate check, so a repeated packet never grows the queue or
        // counts twice toward the expected total.
        if (!heldCoords.add(packed)) return; // already held, drop duplicate

        heldChunks.add(packet);
        int count = receivedCount.incrementAndGet();

        // Once all expected chunks arrive, start animation
        if (count >= expectedChunks.size()) {
            // Uses >= so a count that passes the expected size still starts once; with an empty
            // expected set the first held chunk starts the animation.
            startAnimation();
        }
    }

    /** Start the animation — all chunks have arrived. */
    private void startAnimation() {
        // The compare-and-set makes startAnimation run its body at most once, even when the
        // network thread and the timeout path race to call it.
        if (!phaseRef.compareAndSet(Phase.WAITING_CHUNKS, Phase.RELEASING)) return;
        ticksWaiting = 0;

        // Tell the zone the wave can start now
        DaldelinMasqueradeClient mod = DaldelinMasqueradeClient.getInstance();
        if (mod == null) return;
        ClientZone zone = mod.getZoneManager().getZone(zoneName);
        if (zone != null) {
            zone.setWaveWaiting(false);
            DaldelinMasqueradeClient.LOGGER.info("[WaveReveal] Zone '{}': all {} chunks received, animation started",
                    zoneName, receivedCount.get());
        }
    }

    // ══════════════ Per-tick processing ══════════════

    /**
     * Called every client tick. Reads the zone's fog radius and releases held chunks
     * whose center is inside the fog radius.
     *
     * Returns true if the state is still active (should keep ticking).
     */
    public boolean tick() {
        Phase phase = phaseRef.get();
        if (phase == Phase.DONE || phase == Phase.CANCELLED) return false;

        if (phase == Phase.WAITING_CHUNKS) {
            // Just check timeout
            ticksWaiting++;
            // 200 ticks is 10 seconds at 20 ticks per second; after that the chunks that did
            // arrive are released at once instead of animated.
            if (ticksWaiting >= MAX_WAIT_TICKS) {
                DaldelinMasqueradeClient.LOGGER.warn("[WaveReveal] Zone '{}' timeout waiting for chunks ({}/{})",
                        zoneName, receivedCount.get(), expectedChunks.size());
                // Force start anyway
                startAnimation();
                releaseAll();
                // DONE is set after releaseAll, so any startAnimation that already moved the phase
                // to RELEASING is overwritten here.
                phaseRef.set(Phase.DONE);
                return false;
            }
            return true;
        }

        // RELEASING phase: check fog radius and release chunks
        DaldelinMasqueradeClient mod = DaldelinMasqueradeClient.getInstance();
        if (mod == null) {
            releaseAll();
            phaseRef.set(Phase.DONE);
            return false;
        }
        ClientZone zone = mod.getZoneManager().getZone(zoneName);
        if (zone == null) {
            releaseAll();
            phaseRef.set(Phase.DONE);
            return false;
        }

        float fogRadius = zone.getFogRadius();

        // Collect chunks inside fog radius and release them
        Iterator<class_2672> it = heldChunks.iterator();
        while (it.hasNext()) {
            class_2672 packet = it.next();
            int cx = packet.method_11523(), cz = packet.method_11524();
            float dist = chunkDistToOrigin(cx, cz);

            // Only release chunks whose center is well inside the fog boundary
            if (dist < fogRadius - 6) {
                releaseChunk(packet);
                it.remove();
                releasedCount++;
            }
        }

        // Check if all released
        if (heldChunks.isEmpty()) {
            // An empty queue in RELEASING means everything held has been applied; chunks arriving
            // after this point are not queued by this state.
            phaseRef.set(Phase.DONE);
            DaldelinMasqueradeClient.LOGGER.info("[WaveReveal] Zone '{}': all {} chunks released", zoneName, releasedCount);
            // Schedule relight after the queued chunk work has run
            class_310.method_1551().execute(() -> {
                class_310.method_1551().execute(() -> {
                    finalRelightAll();
                });
            });
            return false;
        }

        // The same counter is reset in startAnimation, so this timeout counts ticks spent
        // releasing, separate from the wait before it.
        ticksWaiting++;
        if (ticksWaiting >= MAX_WAIT_TICKS) {
            DaldelinMasqueradeClient.LOGGER.warn("[WaveReveal] Zone '{}' release timeout, forcing", zoneName);
            releaseAll();
            phaseRef.set(Phase.DONE);
            class_310.method_1551().execute(() -> {
                class_310.method_1551().execute(() -> {
                    finalRelightAll();
                });
            });
            return false;
        }

        return true;
    }

    // ══════════════ Chunk release ══════════════

    private void releaseChunk(class_2672 packet) {
        long packed = packChunk(packet.method_11523(), packet.method_11524());

        // Mark as releasing before applying the packet
        ChunkHoldRegistry.markReleasing(packed);

        // Apply the packet through the network handler
        class_634 handler = class_310.method_1551().method_1562();
        if (handler != null) {
            handler.method_11128(packet);
        }

        // Track for relight + schedule relight for this chunk
        int cx = packet.method_11523();
        int cz = packet.method_11524();
        // releasedChunkCoords is a plain ArrayList, so it is written only from the thread that
        // calls releaseChunk and read later by finalRelightAll on the client thread.
        releasedChunkCoords.add(new int[]{cx, cz});

        // Schedule relight on the client thread
        class_310.method_1551().execute(() -> forceRelightChunk(cx, cz));
    }

    /**
     * Marks the chunk's sections dirty so they get rebuilt.
     */
    private void forceRelightChunk(int cx, int cz) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        markAndScheduleChunk(mc, cx, cz);
    }

    private void markAndScheduleChunk(class_310 mc, int cx, int cz) {
        // Shifting by 4 turns block heights into 16-block section indices; with bottom -64 and
        // height 384, sections run from -4 to 19.
        int minSec = mc.field_1687.method_31607() >> 4;
        int maxSec = (mc.field_1687.method_31600() - 1) >> 4;
        for (int sy = minSec; sy <= maxSec; sy++) {
            mc.field_1687.method_18113(cx, sy, cz);
        }
    }

    /** Final relight pass: remark + schedule all released chunks including neighbors. */
    private void finalRelightAll() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || releasedChunkCoords.isEmpty()) return;

        Set<Long> done = new HashSet<>();
        for (int[] coord : releasedChunkCoords) {
            // The ring of neighbours is included because light and mesh edges of a chunk depend on
            // the chunks around it.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int cx = coord[0] + dx;
                    int cz = coord[1] + dz;
                    // Packing matches packChunk, so each column is marked once even when several
                    // released chunks share a neighbour.
                    long key = ((long) cx << 32) | (cz & 0xFFFFFFFFL);
                    if (done.add(key)) {
                        markAndScheduleChunk(mc, cx, cz);
                    }
                }
            }
        }
    }

    /** Release ALL remaining held chunks immediately (timeout fallback). */
    private void releaseAll() {
        class_2672 packet;
        while ((packet = heldChunks.poll()) != null) {
            releaseChunk(packet);
            releasedCount++;
        }
    }

    /** Cancel this state and release all remaining held chunks. */
    public void cancel() {
        // getAndSet makes cancel take effect once; a second cancel, or one after DONE, sees a
        // finished phase and releases nothing.
        Phase prev = phaseRef.getAndSet(Phase.CANCELLED);
        if (prev == Phase.WAITING_CHUNKS || prev == Phase.RELEASING) {
            // Clear zone waiting flag
            DaldelinMasqueradeClient mod = DaldelinMasqueradeClient.getInstance();
            if (mod != null) {
                ClientZone zone = mod.getZoneManager().getZone(zoneName);
                if (zone != null && zone.isWaveWaiting()) {
                    zone.setWaveWaiting(false);
                }
            }
            // Release chunks so they don't get stuck
            releaseAll();
        }
    }

    // ══════════════ Helpers ══════════════

    private float chunkDistToOrigin(int cx, int cz) {
        // Chunk centre in block coordinates: chunk 2 spans blocks 32 to 47, so its centre is at
        // 40. Height is ignored, so this is a horizontal distance.
        float centerX = cx * 16 + 8;
        float centerZ = cz * 16 + 8;
        float dx = centerX - (float) originX;
        float dz = centerZ - (float) originZ;
        return (float) Math.sqrt(dx * dx + dz * dz);
    }

    // ══════════════ Getters ══════════════

    public String getZoneName() { return zoneName; }
    public Phase getPhase() { return phaseRef.get(); }
    public boolean isHiding() { return hiding; }
    public boolean isChunkExpected(int cx, int cz) {
        return expectedChunks.contains(packChunk(cx, cz));
    }
    public boolean isActive() {
        Phase p = phaseRef.get();
        return p == Phase.WAITING_CHUNKS || p == Phase.RELEASING;
    }

    private static long packChunk(int cx, int cz) {
        // The low 32 bits are masked so a negative cz does not sign-extend over cx; for example cx
        // 1, cz -1 packs to 0x1FFFFFFFF.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }
}
