/*
 * Checks the reveal protocol end to end: the chunks a reveal names are held until all of them
 * arrive, then released as the fog passes, centre before corners, and every failure path releases
 * whatever was held. Each test starts with a join and the zone "arena" covering chunks 0..2 by
 * 0..2, synced by one tick. The timeouts are pinned at 100 ticks for a pre-registered hold and 200
 * ticks for waiting on missing chunks.
 */
package com.daldelin.masquerade.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.masquerade.client.wave.ChunkHoldRegistry;
import com.daldelin.masquerade.client.wave.WaveRevealManager;
import com.daldelin.masquerade.client.zone.ClientZone;

import java.util.Set;

import net.minecraft.class_3417;
import net.minecraft.class_638;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WaveRevealTest extends HostTest {
    /** The 3 x 3 chunks of the zone, as x, z pairs; (1, 1) is the centre. */
    private static final int[] CHUNKS = {0, 0, 0, 1, 0, 2, 1, 0, 1, 1, 1, 2, 2, 0, 2, 1, 2, 2};

    @BeforeEach
    void zone() {
        join();
        server.zoneInfo("arena", 0, 60, 0, 47, 90, 47, 16, false, 0);
        client.tick();
    }

    private void sendChunks(int from, int to) {
        for (int i = from; i < to; i++) server.chunk(CHUNKS[2 * i], CHUNKS[2 * i + 1], 0x336633);
    }

    private static int loadedCount() {
        int n = 0;
        for (int i = 0; i < CHUNKS.length; i += 2) if (loaded(CHUNKS[i], CHUNKS[i + 1])) n++;
        return n;
    }

    @Test
    void revealHoldsChunksUntilAllArriveThenReleasesThemAsTheFogPasses() {
        server.waveReveal("arena", 24, 64, 24, 0.3f, false, 9, CHUNKS);
        // Eight of the nine named chunks arrive and are held, while chunk 5,5 is not named and
        // loads at once.
        sendChunks(0, 8);
        server.chunk(5, 5, 0);
        assertTrue(loaded(5, 5));
        client.tick(5);
        ClientZone zone = mod().getZoneManager().getZone("arena");
        assertTrue(zone.isWaveWaiting());
        assertEquals(0, loadedCount());
        // The first sound played for a reveal is class_3417.field_14858; the hide wave plays
        // field_14545 instead.
        assertEquals(class_3417.field_14858, client.field_1687.sounds.get(0));

        // The ninth chunk ends the waiting straight away, without a tick.
        sendChunks(8, 9);
        assertFalse(zone.isWaveWaiting());
        boolean centreBeforeCorner = false;
        // Records whether, on some tick, the centre was loaded while corner 0,0 was not, which
        // shows the release moving outward with the fog.
        for (int t = 0; t < 60 && loadedCount() < 9; t++) {
            client.tick();
            centreBeforeCorner |= loaded(1, 1) && !loaded(0, 0);
        }
        assertTrue(centreBeforeCorner);
        assertEquals(9, loadedCount());
        // Three more ticks after the last release drop the reveal state.
        client.tick(3);
        assertNull(mod().getWaveRevealManager().getState("arena"));
        // Every section from -4 to 19, and the neighbours in the final pass.
        assertTrue(client.field_1687.markedSections.stream().anyMatch(s -> s[0] == 2 && s[1] == 19 && s[2] == 2));
        assertTrue(client.field_1687.markedSections.stream().anyMatch(s -> s[0] == -1 && s[1] == -4 && s[2] == 3));
    }

    @Test
    void hideWaveExpandsAndPlaysTheLowSound() {
        // The hide flag is true and a single chunk, 1,1, is named.
        server.waveReveal("arena", 24, 64, 24, 0.3f, true, 1, 1, 1);
        client.tick();
        ClientZone zone = mod().getZoneManager().getZone("arena");
        assertTrue(zone.isHideWave());
        assertTrue(zone.isWaveExpanding());
        assertEquals(class_3417.field_14545, client.field_1687.sounds.get(0));
    }

    @Test
    void badCountAndUnknownZoneReleaseWhatWasHeld() {
        WaveRevealManager manager = mod().getWaveRevealManager();
        manager.preRegisterHold(Set.of(class_638.pack(3, 3)));
        server.chunk(3, 3, 0);
        assertFalse(loaded(3, 3));
        // A count of 5000 is rejected, and the rejection releases the pre-registered hold on 3,3
        // on the next tick.
        server.waveReveal("arena", 0, 0, 0, 1f, false, 5000);
        client.tick();
        assertTrue(loaded(3, 3));
        assertFalse(manager.hasPendingHold());

        // A reveal for an unknown zone holds 4,4 only until the tick, then releases it and keeps
        // no active reveal.
        server.waveReveal("ghost", 0, 0, 0, 1f, false, 1, 4, 4);
        server.chunk(4, 4, 0);
        assertFalse(loaded(4, 4));
        client.tick();
        assertTrue(loaded(4, 4));
        assertFalse(manager.hasActiveReveals());
    }

    @Test
    void pendingHoldTimesOutAfterOneHundredTicks() {
        mod().getWaveRevealManager().preRegisterHold(Set.of(class_638.pack(3, 3)));
        server.chunk(3, 3, 0);
        // The hold lasts through 99 ticks and ends on the hundredth.
        client.tick(99);
        assertFalse(loaded(3, 3));
        client.tick();
        assertTrue(loaded(3, 3));
    }

    @Test
    void waitingForMissingChunksTimesOutAfterTwoHundredTicks() {
        server.waveReveal("arena", 24, 64, 24, 0.3f, false, 9, CHUNKS);
        sendChunks(0, 4);
        // With 4 of the 9 chunks in, the wait gives up on the 200th tick and releases the 4 it
        // has.
        client.tick(199);
        assertEquals(0, loadedCount());
        client.tick();
        assertEquals(4, loadedCount());
    }

    @Test
    void cancelReleasesHeldChunksAtOnce() {
        server.waveReveal("arena", 24, 64, 24, 0.3f, false, 9, CHUNKS);
        sendChunks(0, 4);
        client.tick();
        // Cancel matches the zone name ignoring case; held chunks load on the next tick, and
        // chunks sent afterwards load as they arrive.
        server.waveCancel("ARENA");
        client.tick();
        assertEquals(4, loadedCount());
        assertFalse(mod().getZoneManager().getZone("arena").isWaveWaiting());
        sendChunks(4, 9);
        assertEquals(9, loadedCount());
    }

    @Test
    void leavingTheWorldClearsZonesRevealsAndChunkMarks() {
        server.waveReveal("arena", 24, 64, 24, 0.3f, false, 9, CHUNKS);
        sendChunks(0, 4);
        client.tick();
        // A releasing mark set by hand is also cleared on disconnect, so checkAndRemove finds
        // nothing afterward.
        ChunkHoldRegistry.markReleasing(class_638.pack(7, 7));
        server.disconnect();
        assertTrue(mod().getZoneManager().getAllZones().isEmpty());
        assertFalse(mod().getWaveRevealManager().hasActiveReveals());
        assertFalse(ChunkHoldRegistry.checkAndRemove(class_638.pack(7, 7)));
    }
}
