/*
 * Checks the mod's start-up registrations and its one-time handshake. The listener counts pin each
 * hook the mod adds, so adding or removing a hook means updating these numbers. The handshake
 * tests pin its timing and bytes, and check that it is sent once per join and only when the server
 * offers the channel.
 */
package com.daldelin.masquerade.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3264;

import org.junit.jupiter.api.Test;

class StartAndHandshakeTest extends HostTest {

    @Test
    void loaderStartsTheModAndItRegistersEverything() {
        assertTrue(FabricLoader.getInstance().isModLoaded(DaldelinMasqueradeClient.MOD_ID));
        assertNotNull(mod().getZoneManager());
        assertNotNull(mod().getWaveRevealManager());
        // The mod registers two end-of-tick listeners, and one listener on each of the other
        // hooks.
        assertEquals(2, ClientTickEvents.END_CLIENT_TICK.listeners().size());
        assertEquals(1, WorldRenderEvents.BEFORE_ENTITIES.listeners().size());
        assertEquals(1, WorldRenderEvents.AFTER_TRANSLUCENT.listeners().size());
        assertEquals(1, ClientPlayConnectionEvents.JOIN.listeners().size());
        assertEquals(1, ClientPlayConnectionEvents.DISCONNECT.listeners().size());
        assertEquals(1, ResourceManagerHelper.get(class_3264.field_14188).listeners().size());
        assertNotNull(PayloadTypeRegistry.playS2C().codec(StandInServer.CHANNEL));
        assertNotNull(PayloadTypeRegistry.playC2S().codec(StandInServer.CHANNEL));
    }

    @Test
    void handshakeGoesOutOnTheTwentiethTick() throws Exception {
        join();
        // Nothing is sent in the first 19 ticks after the join; the twentieth tick sends the
        // handshake.
        client.tick(19);
        assertTrue(server.received.isEmpty());
        client.tick();
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The expected bytes are id 0x10 followed by the version written as a DataOutput UTF
        // string, with a two-byte length and then the bytes.
        DataOutputStream out = new DataOutputStream(expected);
        out.writeByte(0x10);
        out.writeUTF("2.0.0");
        assertEquals(1, server.received.size());
        assertArrayEquals(expected.toByteArray(), server.received.get(0));
        // Forty more ticks send nothing further.
        client.tick(40);
        assertEquals(1, server.received.size());
    }

    @Test
    void serverWithoutTheChannelGetsNothing() {
        // A server built with false does not offer the channel, so nothing is sent even 40 ticks
        // in, well past the twentieth.
        server = new StandInServer(false);
        server.join("minecraft:overworld", "minecraft:overworld");
        client.tick(40);
        assertTrue(server.received.isEmpty());
    }
}
