/*
 * Checks the masquerade transition: starting one removes non-player entities inside the zone and
 * its edge buffer, starts an expanding wave, and ends once chunk 0,0 loads. It also checks that
 * the class_434 screen is blocked only while a transition runs.
 */
package com.daldelin.masquerade.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.masquerade.client.network.MasqueradeTransitionState;
import com.daldelin.masquerade.client.zone.ClientZone;

import host.StandInServer;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_434;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The screen test runs first, before any transition has started.
@TestMethodOrder(MethodOrderer.MethodName.class)
class TransitionTest extends HostTest {

    @Test
    void transitionClearsZoneEntitiesStartsTheWaveAndEndsWhenThePlayersChunkLoads() {
        join();
        server.zoneInfo("arena", 0, 60, 0, 47, 90, 47, 16, false, 0);
        class_1297 inside = new class_1297(client.field_1687, 10, 65, 10);
        // inBuffer lies just outside the box on three axes and is still removed; outside sits 3.5
        // blocks past the x edge at 48 and stays, and otherPlayer stays even though it is inside
        // the box.
        class_1297 inBuffer = new class_1297(client.field_1687, 49.5, 92, -1.5);
        class_1297 outside = new class_1297(client.field_1687, 51.5, 65, 10);
        class_1657 otherPlayer = new class_1657(client.field_1687, 10, 65, 10);
        for (class_1297 e : List.of(inside, inBuffer, outside, otherPlayer)) server.entity(e);
        client.tick();

        server.transition("arena", true);
        client.tick();
        assertTrue(MasqueradeTransitionState.isTransitioning());
        // The list keeps its order, with the local player first and then the surviving entities.
        assertEquals(List.of(client.field_1724, outside, otherPlayer), client.field_1687.entities);
        ClientZone zone = mod().getZoneManager().getZone("arena");
        assertTrue(zone.isWaveActive() && zone.isWaveExpanding());
        assertEquals(8.5, zone.getWaveOriginX());

        // Three more ticks leave the transition running; it ends on the first tick after chunk 0,0
        // arrives.
        client.tick(3);
        assertTrue(MasqueradeTransitionState.isTransitioning());
        server.chunk(0, 0, 0);
        client.tick();
        assertFalse(MasqueradeTransitionState.isTransitioning());

        // A transition with false stops the wave expanding, and the zone object stays in place.
        server.transition("arena", false);
        client.tick();
        assertFalse(zone.isWaveExpanding());
    }

    @Test
    void terrainScreenIsBlockedOnlyDuringATransition() {
        server = new StandInServer(true);
        server.mainWorldInfo("minecraft", "overworld");
        client.tick();
        server.join("minecraft:the_nether", "minecraft:overworld", "minecraft:the_nether", "minecraft:world_masq");
        // Without a transition, the respawn into world_masq resolves to the overworld named in the
        // main-world info and shows the class_434 screen.
        server.respawn("minecraft:world_masq");
        assertEquals("overworld", client.field_1687.dimension().method_29177().method_12832());
        assertInstanceOf(class_434.class, client.currentScreen);

        server.respawn("minecraft:the_nether");
        // The screen is cleared by hand, so any screen seen after the next respawn must come from
        // that respawn.
        client.currentScreen = null;
        server.transition("arena", true);
        client.tick();
        server.respawn("minecraft:world_masq");
        assertEquals("overworld", client.field_1687.dimension().method_29177().method_12832());
        assertNull(client.currentScreen);
    }
}
