package com.daldelin.masquerade.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.masquerade.client.zone.ClientZone;

import org.junit.jupiter.api.Test;

class ZonePacketsTest extends HostTest {

    @Test
    void zoneInfoAddsWithOrWithoutStyleAndRemoveDeletes() {
        join();
        server.zoneInfo("Arena", 0, 60, 0, 47, 90, 47, 16, true, 200);
        // A null style sends no trailing byte, and the zone must then read back as style 0.
        server.zoneInfo("plain", -5, 0, -5, 5, 10, 5, 8, false, null);
        client.tick();
        // Sent as Arena, looked up as arena and removed below as ARENA, so zone names match
        // regardless of case.
        ClientZone arena = mod().getZoneManager().getZone("arena");
        // writeByte(200) sends 0xC8, which is -56 as a signed byte, so this expects the style byte
        // to be read unsigned.
        assertEquals(200, arena.getStyle());
        assertTrue(arena.isWhitelisted());
        assertEquals(47, arena.getMaxZ());
        assertEquals(0, mod().getZoneManager().getZone("plain").getStyle());
        assertEquals(-5, mod().getZoneManager().getZone("plain").getMinX());

        server.zoneRemove("ARENA");
        client.tick();
        assertNull(mod().getZoneManager().getZone("arena"));
        assertEquals(1, mod().getZoneManager().getAllZones().size());
    }

    @Test
    void zoneInfoReplaceKeepsTheRunningWave() {
        join();
        server.zoneInfo("arena", 0, 60, 0, 47, 90, 47, 16, false, 0);
        client.tick();
        server.waveReveal("arena", 24, 64, 24, 0.2f, false, 1, 0, 0);
        server.chunk(0, 0, 0);
        client.tick(3);
        float radius = mod().getZoneManager().getZone("arena").getWaveRadius();
        // The same name with a wider box (maxX 47 to 63) replaces the zone; the wave begun above
        // must carry over and keep growing.
        server.zoneInfo("arena", 0, 60, 0, 63, 90, 63, 16, false, 1);
        client.tick();
        ClientZone replaced = mod().getZoneManager().getZone("arena");
        assertEquals(63, replaced.getMaxX());
        assertTrue(replaced.isWaveActive());
        assertTrue(replaced.getWaveRadius() > radius);
    }

    @Test
    void brokenPayloadsAreDropped() {
        join();
        server.send(new byte[0]);
        server.send(new byte[] {0x7F, 1, 2});
        // ZONE_INFO cut short after the name.
        server.send(new byte[] {0x01, 0, 1, 'x', 0, 0});
        client.tick();
        assertTrue(mod().getZoneManager().getAllZones().isEmpty());
        // A valid packet after the broken ones must still be applied.
        server.zoneInfo("later", 0, 0, 0, 1, 1, 1, 1, false, null);
        client.tick();
        assertEquals(1, mod().getZoneManager().getAllZones().size());
    }
}
