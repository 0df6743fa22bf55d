/*
 * Checks that while a Replay Mod replay is open the client ignores masquerade payloads but still
 * loads chunks, and that payloads are handled again once the replay closes.
 * ReplayModReplay.install() runs once before the tests.
 */
package com.daldelin.masquerade.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.replaymod.replay.ReplayModReplay;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReplayModTest extends HostTest {

    @BeforeAll
    static void installReplayMod() {
        ReplayModReplay.install();
    }

    @Test
    void duringPlaybackPayloadsAreIgnoredAndChunksPass() {
        ReplayModReplay.instance.setReplayOpen(true);
        join();
        server.zoneInfo("arena", 0, 60, 0, 47, 90, 47, 16, false, 0);
        server.waveReveal("arena", 24, 64, 24, 0.3f, false, 1, 0, 0);
        server.chunk(0, 0, 0);
        client.tick();
        // Neither the zone nor the reveal's hold takes effect, so chunk 0,0 loads at once instead
        // of being held.
        assertTrue(loaded(0, 0));
        assertNull(mod().getZoneManager().getZone("arena"));
        assertFalse(mod().getWaveRevealManager().hasPendingHold());

        // Once the replay is closed, the same zone packet creates the zone.
        ReplayModReplay.instance.setReplayOpen(false);
        server.zoneInfo("arena", 0, 60, 0, 47, 90, 47, 16, false, 0);
        client.tick();
        assertTrue(mod().getZoneManager().getZone("arena") != null);
    }
}
