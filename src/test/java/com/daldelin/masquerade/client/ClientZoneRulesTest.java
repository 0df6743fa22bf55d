/*
 * Checks ClientZone's per-tick wave, fog and glow arithmetic and ClientZoneManager's replace,
 * lookup and remove rules, without any server traffic. Every zone comes from zone(), a small cube
 * at the origin, so the radii reach their limits well within 100 ticks.
 */
package com.daldelin.masquerade.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.masquerade.client.zone.ClientZone;
import com.daldelin.masquerade.client.zone.ClientZoneManager;

import org.junit.jupiter.api.Test;

class ClientZoneRulesTest extends HostTest {

    private static ClientZone zone(String name) {
        // Bounds 0..9 are inclusive on each axis, which puts the far corner at 10 on each axis.
        return new ClientZone(name, 0, 0, 0, 9, 9, 9, 16, false, 0);
    }

    @Test
    void syncedWaveSpeedsAndMaxRadius() {
        ClientZone z = zone("a");
        z.startRevealWave(0, 0, 0, 0.5f, false);
        // Far corner (10, 10, 10) plus 2 blocks.
        assertEquals((float) Math.sqrt(300) + 2f, z.getWaveMaxRadius(), 1e-4f);
        z.tick();
        // 0.5 blocks/tick x 20 x 3 = 30 blocks/s = 1.5 a tick; fog 1.4 times that.
        assertEquals(1.5f, z.getWaveRadius(), 1e-4f);
        assertEquals(2.1f, z.getFogRadius(), 1e-4f);
    }

    @Test
    void waitingWaveHoldsStill() {
        ClientZone z = zone("a");
        // With true as the last argument the wave starts out waiting: tick() returns true, but the
        // radius stays 0 until setWaveWaiting(false).
        z.startRevealWave(0, 0, 0, 0.5f, true);
        assertTrue(z.tick());
        assertEquals(0f, z.getWaveRadius());
        z.setWaveWaiting(false);
        z.tick();
        assertEquals(1.5f, z.getWaveRadius(), 1e-4f);
    }

    @Test
    void expandingStopsAtMaxAndContractingAtZero() {
        ClientZone z = zone("a");
        z.startRevealWave(0, 0, 0, 1f, false);
        // Speed 1 is 3 blocks a tick, so 100 ticks cover 300 blocks, far past the maximum of about
        // 19.3; the wave has stopped and both radii are clamped to that maximum.
        for (int i = 0; i < 100; i++) z.tick();
        assertFalse(z.isWaveActive());
        assertEquals(z.getWaveMaxRadius(), z.getWaveRadius());
        assertEquals(z.getWaveMaxRadius(), z.getFogRadius());

        z.startRevealWave(0, 0, 0, 1f, false);
        z.tick();
        z.tick();
        // After two ticks the radius is 6; startHideWave makes it shrink, and it stops with both
        // radii at 0.
        z.startHideWave();
        for (int i = 0; i < 100; i++) z.tick();
        assertFalse(z.isWaveActive());
        assertEquals(0f, z.getWaveRadius());
        assertEquals(0f, z.getFogRadius());
    }

    @Test
    void glowFadesOverSixtyTicks() {
        ClientZone z = zone("a");
        z.startEntityGlow();
        // Some glow remains after 59 ticks and the sixtieth brings it to 0, so the fade lasts
        // exactly 60 ticks.
        for (int i = 0; i < 59; i++) z.tick();
        assertTrue(z.getEntityGlow() > 0f);
        z.tick();
        assertEquals(0f, z.getEntityGlow(), 1e-4f);
    }

    @Test
    void replaceKeepsOnlyAnActiveWaveAndNamesIgnoreCase() {
        ClientZoneManager manager = new ClientZoneManager();
        ClientZone old = zone("Arena");
        old.startRevealWave(0, 0, 0, 0.5f, false);
        old.tick();
        manager.addZone(old);
        ClientZone replaced = new ClientZone("ARENA", 0, 0, 0, 20, 9, 9, 16, false, 2);
        // A name that matches ignoring case replaces the old object, but the active wave carries
        // over: the new zone reports the old radius of 1.5 even though it never ticked.
        manager.addZone(replaced);
        assertSame(replaced, manager.getZone("arena"));
        assertTrue(replaced.isWaveActive());
        assertEquals(1.5f, replaced.getWaveRadius(), 1e-4f);

        ClientZone finished = zone("b");
        finished.startEntityGlow();
        manager.addZone(finished);
        ClientZone fresh = zone("B");
        // A glow alone does not carry over, so the replacement starts with glow 0.
        manager.addZone(fresh);
        assertEquals(0f, fresh.getEntityGlow());

        // Removal also matches the name ignoring case.
        manager.removeZone("ARENA");
        assertEquals(null, manager.getZone("arena"));
    }
}
