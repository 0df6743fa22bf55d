/*
 * Checks how the client maps world_masq, in join and respawn packets, to a real world, and which
 * dimensions the connection's list keeps. Each test joins its own server, and HostTest disconnects
 * after each test, which also drops any main-world info.
 */
package com.daldelin.masquerade.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.StandInServer;

import java.util.Set;

import org.junit.jupiter.api.Test;

class DimensionMaskTest extends HostTest {

    private static String world() {
        return client.field_1687.dimension().method_29177().toString();
    }

    private void joinMasq() {
        server = new StandInServer(true);
        server.join("minecraft:world_masq", "minecraft:world_masq", "minecraft:the_nether", "minecraft:overworld");
    }

    @Test
    void joinIntoWorldMasqLandsInTheOverworldAndHidesIt() {
        // The nether is listed before the overworld.
        joinMasq();
        // Even with the nether listed first, the client lands in the overworld, and world_masq is
        // left out of the dimension list.
        assertEquals("minecraft:overworld", world());
        assertEquals(Set.of(StandInServer.dimension("minecraft:the_nether"), StandInServer.dimension("minecraft:overworld")),
                client.method_1562().dimensions);

        server.respawn("minecraft:the_nether");
        assertEquals("minecraft:the_nether", world());
        // A respawn into world_masq maps the same way as the join did.
        server.respawn("minecraft:world_masq");
        assertEquals("minecraft:overworld", world());
    }

    @Test
    void mainWorldInfoWinsOverLoginUntilDisconnect() {
        server = new StandInServer(true);
        server.mainWorldInfo("custom", "main_world");
        // An identifier the game rejects changes nothing.
        server.mainWorldInfo("Bad Space", "x");
        client.tick();
        server.join("minecraft:world_masq", "minecraft:world_masq", "minecraft:the_nether", "custom:main_world");
        assertEquals("custom:main_world", world());

        // After the disconnect the stored main world is gone, so a plain world_masq join falls
        // back to the overworld.
        server.disconnect();
        joinMasq();
        assertEquals("minecraft:overworld", world());
    }
}
