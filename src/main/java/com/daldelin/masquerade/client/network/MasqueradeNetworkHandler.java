/*
 * Receives server payloads on one shared channel, reads the first byte as a packet ID, and hands
 * the rest of the body to a handler. The handlers update the zone manager, wave reveal manager,
 * zone edit renderer, main world tracker and transition state. Payloads are dropped during replay
 * playback. A join event sets a tick countdown, and the end-of-tick listener sends a single
 * version handshake when that countdown reaches zero. Any exception thrown while handling a packet
 * is logged and the packet is abandoned, so changes the handler already made stay in place.
 */
package com.daldelin.masquerade.client.network;

import com.daldelin.masquerade.client.DaldelinMasqueradeClient;
import com.daldelin.masquerade.client.compat.ReplayModCompat;
import com.daldelin.masquerade.client.world.MainWorldTracker;
import com.daldelin.masquerade.client.zone.ClientZone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

/**
 * Handles incoming packets from the Masquerade server.
 */
public class MasqueradeNetworkHandler {

    // Packet IDs
    private static final byte ZONE_INFO = 0x01;
    /**
     * Each payload starts with one of these IDs, and the values must match the server's.
     * MOD_HANDSHAKE is only ever sent; handlePacket has no case for it, so an incoming 0x10 falls
     * to the unknown-ID warning.
     */
    private static final byte ZONE_REMOVE = 0x02;
    private static final byte MASQ_TRANSITION = 0x03;
    private static final byte WAVE_REVEAL = 0x04;
    private static final byte WAVE_CANCEL = 0x05;
    private static final byte ZONE_EDIT_VIS = 0x06;
    private static final byte MOD_HANDSHAKE = 0x10;
    private static final byte MAIN_WORLD_INFO = 0x11;

    private final DaldelinMasqueradeClient mod;
    /**
     * Zero means idle and a positive value means ticks left before the handshake. Each join resets
     * it to 20, restarting any countdown already running.
     */
    private int handshakeDelay = 0;  // Tick countdown for handshake

    public MasqueradeNetworkHandler(DaldelinMasqueradeClient mod) {
        this.mod = mod;
        // Packets are received in every session but ignored during replay playback.
        ClientPlayNetworking.registerGlobalReceiver(MasqueradePayload.ID, (payload, context) -> {
            if (ReplayModCompat.isInReplayPlayback()) return;
            handlePacket(payload.data());
        });

        // Delay the handshake after joining
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            handshakeDelay = 20;  // 1 second at 20 TPS
        });

        // Reset main world tracking on disconnect
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            MainWorldTracker.reset();
        });

        // The countdown only sends when it steps from 1 to 0 and then stays at 0, so one join
        // produces one handshake. For example, JOIN sets 20 and the send happens on the 20th tick
        // end after that.
        ClientTickEvents.END_CLIENT_TICK.register(c -> {
            if (handshakeDelay > 0) {
                handshakeDelay--;
                if (handshakeDelay == 0) {
                    sendHandshake();
                }
            }
        });

        DaldelinMasqueradeClient.LOGGER.info("MasqueradeNetworkHandler v2 registered.");
    }

    private void sendHandshake() {
        // Only send if the server registered this channel
        if (!ClientPlayNetworking.canSend(MasqueradePayload.ID)) {
            DaldelinMasqueradeClient.LOGGER.info("Server does not support masquerade channel.");
            return;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The wire format is the ID byte, then writeUTF's two-byte length prefix followed by
            // the modified-UTF-8 version text.
            dos.writeByte(MOD_HANDSHAKE);
            dos.writeUTF("2.0.0");
            dos.flush();
            ClientPlayNetworking.send(new MasqueradePayload(baos.toByteArray()));
            DaldelinMasqueradeClient.LOGGER.info("Handshake v2 sent.");
        } catch (IOException e) {
            DaldelinMasqueradeClient.LOGGER.error("Failed to send handshake: " + e.getMessage());
        }
    }

    private void handlePacket(byte[] data) {
        // An empty payload carries no ID and is dropped without a log.
        if (data.length < 1) return;

        byte packetId = data[0];
        // The stream starts after the ID byte, so each handler reads only its own body fields, in
        // order.
        try (DataInputStream dis = new DataInputStream(
                new ByteArrayInputStream(data, 1, data.length - 1))) {

            switch (packetId) {
                case ZONE_INFO -> handleZoneInfo(dis);
                case ZONE_REMOVE -> handleZoneRemove(dis);
                case MASQ_TRANSITION -> handleTransition(dis);
                case WAVE_REVEAL -> handleWaveReveal(dis);
                case WAVE_CANCEL -> handleWaveCancel(dis);
                case ZONE_EDIT_VIS -> handleZoneEditVis(dis);
                case MAIN_WORLD_INFO -> handleMainWorldInfo(dis);
                default -> DaldelinMasqueradeClient.LOGGER.warn("Unknown packet ID: " + packetId);
            }

        } catch (Exception e) {
            // A truncated body surfaces here as an EOFException, as does any runtime error from
            // the managers. Only the message is logged, and fields already applied are not rolled
            // back.
            DaldelinMasqueradeClient.LOGGER.error("Failed to handle packet: " + e.getMessage());
        }
    }

    /**
     * The body is a UTF name, six int bounds (min then max), an int trigger radius, a whitelist
     * byte where only 1 means true, and an optional style byte.
     */
    private void handleZoneInfo(DataInputStream dis) throws IOException {
        String name = dis.readUTF();
        int minX = dis.readInt();
        int minY = dis.readInt();
        int minZ = dis.readInt();
        int maxX = dis.readInt();
        int maxY = dis.readInt();
        int maxZ = dis.readInt();
        int triggerRadius = dis.readInt();
        boolean whitelisted = dis.readByte() == 1;
        // The style byte is optional, and 0 is used when nothing remains after the whitelist byte.
        // Masking with 0xFF keeps the value in 0–255, so a byte of -1 becomes 255.
        int style = (dis.available() > 0) ? (dis.readByte() & 0xFF) : 0;

        ClientZone zone = new ClientZone(name, minX, minY, minZ, maxX, maxY, maxZ,
                triggerRadius, whitelisted, style);

        DaldelinMasqueradeClient.LOGGER.info("Zone info '{}': WL={}, style={}, trigger={}, bounds=[{},{},{} -> {},{},{}]",
                name, whitelisted, style, triggerRadius, minX, minY, minZ, maxX, maxY, maxZ);
        mod.getZoneManager().addZone(zone);
    }

    private void handleZoneRemove(DataInputStream dis) throws IOException {
        String name = dis.readUTF();
        mod.getZoneManager().removeZone(name);
        DaldelinMasqueradeClient.LOGGER.info("Zone removed: " + name);
    }

    /**
     * This layout is also parsed during decode by MasqueradePayload.preRegisterWaveChunks, which
     * registers the chunks as pending before this handler runs. The two readers must stay
     * field-for-field identical.
     */
    private void handleWaveReveal(DataInputStream dis) throws IOException {
        String zoneName = dis.readUTF();
        double originX = dis.readDouble();
        double originY = dis.readDouble();
        double originZ = dis.readDouble();
        float waveSpeed = dis.readFloat();
        boolean hiding = dis.readByte() == 1;
        int chunkCount = dis.readInt();

        // The count is capped at 1024 to bound the reads. A rejected count still calls
        // releasePending so chunks pre-registered at decode are not held forever.
        if (chunkCount < 0 || chunkCount > 1024) {
            DaldelinMasqueradeClient.LOGGER.warn("[Network] WAVE_REVEAL invalid chunkCount={}", chunkCount);
            mod.getWaveRevealManager().releasePending();
            return;
        }

        Set<Long> chunks = new HashSet<>();
        for (int i = 0; i < chunkCount; i++) {
            int cx = dis.readInt();
            int cz = dis.readInt();
            // cx goes into the high 32 bits and cz into the low 32 bits. Masking stops a negative
            // cz from sign-extending over cx. For example, cx=1, cz=-1 gives 0x00000001FFFFFFFF;
            // without the mask the result would be -1, colliding with cx=-1, cz=-1.
            chunks.add(((long) cx << 32) | (cz & 0xFFFFFFFFL));
        }

        DaldelinMasqueradeClient.LOGGER.info("[Network] WAVE_REVEAL zone='{}' hiding={} origin=[{},{},{}] speed={} chunks={}",
                zoneName, hiding, originX, originY, originZ, waveSpeed, chunkCount);

        // Look up the zone and start wave + entity glow
        ClientZone zone = mod.getZoneManager().getZone(zoneName);
        // An unknown zone only releases the pending hold. The sound below still plays because it
        // sits outside this branch.
        if (zone == null) {
            DaldelinMasqueradeClient.LOGGER.warn("[Network] WAVE_REVEAL zone '{}' not found, releasing pending", zoneName);
            mod.getWaveRevealManager().releasePending();
        } else {
            // If a wave is already active for this zone, cancel it before starting the new one.
            if (zone.isWaveActive()) {
                DaldelinMasqueradeClient.LOGGER.info("[Network] WAVE_REVEAL replacing active wave for zone '{}'", zoneName);
                // The manager state for the old wave is cancelled before the zone's own wave is
                // stopped and the new one starts.
                mod.getWaveRevealManager().cancelReveal(zoneName);
                zone.stopWave();
            }

            // Start the appropriate wave type matching hiding state
            if (hiding) {
                zone.startHideExpandWave(originX, originY, originZ, waveSpeed, true);
            } else {
                zone.startRevealWave(originX, originY, originZ, waveSpeed, true);
            }

            // Start entity glow to match
            zone.startEntityGlow();

            // Convert pending hold to full hold for terrain rendering
            mod.getWaveRevealManager().startReveal(zoneName, originX, originY, originZ, chunks, hiding);

            // Move pending held chunks into the wave state for this zone
            mod.getWaveRevealManager().transferPendingToState(zoneName);
        }

        // Play wave sound with pitch matching direction
        // Reveal = ascending chime, Hide = descending tone
        class_310 client = class_310.method_1551();
        // The sound depends only on field_1724 being non-null, not on whether the zone was found.
        // Both cases use volume 0.8, with pitch 0.7 when hiding and 1.1 when revealing.
        if (client.field_1724 != null) {
            if (hiding) {
                client.field_1724.method_5783(class_3417.field_14545, 0.8f, 0.7f);  // Low, descending
            } else {
                client.field_1724.method_5783(class_3417.field_14858, 0.8f, 1.1f); // Higher, ascending
            }
        }
    }

    private void handleWaveCancel(DataInputStream dis) throws IOException {
        String zoneName = dis.readUTF();
        DaldelinMasqueradeClient.LOGGER.info("[Network] WAVE_CANCEL zone='{}'", zoneName);
        // Only the manager's reveal state is cancelled here. Unlike the replacement path in
        // handleWaveReveal, the zone's own wave and glow are not stopped.
        mod.getWaveRevealManager().cancelReveal(zoneName);
    }

    private void handleZoneEditVis(DataInputStream dis) throws IOException {
        String zoneName = dis.readUTF();
        int chunkCount = dis.readInt();

        // An out-of-range count returns before any change, so the overlay already shown for this
        // zone stays as it was.
        if (chunkCount < 0 || chunkCount > 1024) {
            DaldelinMasqueradeClient.LOGGER.warn("[Network] ZONE_EDIT_VIS invalid chunkCount={}", chunkCount);
            return;
        }

        // A count of zero clears the zone's overlay instead of setting an empty chunk set.
        if (chunkCount == 0) {
            // Clear this player's zone overlay view
            mod.getZoneEditRenderer().clearZone(zoneName);
            DaldelinMasqueradeClient.LOGGER.info("[Network] ZONE_EDIT_VIS clear zone='{}'", zoneName);
            return;
        }

        Set<Long> chunks = new HashSet<>();
        for (int i = 0; i < chunkCount; i++) {
            int cx = dis.readInt();
            int cz = dis.readInt();
            // Chunks are packed the same way as in handleWaveReveal, with cx high and the masked
            // cz low.
            chunks.add(((long) cx << 32) | (cz & 0xFFFFFFFFL));
        }

        mod.getZoneEditRenderer().setZoneChunks(zoneName, chunks);
        DaldelinMasqueradeClient.LOGGER.info("[Network] ZONE_EDIT_VIS zone='{}' chunks={}", zoneName, chunkCount);
    }

    /**
     * Handle MAIN_WORLD_INFO packet from the server.
     * Delegates to MainWorldTracker.
     */
    private void handleMainWorldInfo(DataInputStream dis) throws IOException {
        // The main world key arrives as two separate UTF strings, namespace then path, which are
        // combined into one identifier.
        String namespace = dis.readUTF();
        String path = dis.readUTF();
        class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223,
                class_2960.method_60655(namespace, path));
        MainWorldTracker.setFromPacket(key);
    }

    /**
     * The body is a UTF zone name, then a byte where only 1 means the move is into the masquerade
     * world.
     */
    private void handleTransition(DataInputStream dis) throws IOException {
        String zoneName = dis.readUTF();
        boolean toMasq = dis.readByte() == 1;

        DaldelinMasqueradeClient.LOGGER.info("Transition signal: zone={}, toMasq={}", zoneName, toMasq);

        // Finish all active wave reveals before the transition
        mod.getWaveRevealManager().finishAll();

        // Mark transition state to block loading screen
        MasqueradeTransitionState.startTransition(zoneName, toMasq);

        class_310 client = class_310.method_1551();

        // Clear entities within and directly adjacent to the transitioning zone
        ClientZone cleanupZone = mod.getZoneManager().getZone(zoneName);
        // If the zone is unknown, no entities are cleared, and the wave step below is skipped as
        // well.
        if (cleanupZone != null) {
            clearZoneEntities(client, cleanupZone);
        }

        // Trigger the matching wave if the player exists.
        // When entering the masquerade world, an active or still glowing wave
        // is left to complete instead of being restarted.
        if (client.field_1724 != null) {
            ClientZone zone = mod.getZoneManager().getZone(zoneName);
            if (zone != null) {
                // A glow above 0.1 counts as recent even after the wave has stopped. At a glow of
                // 0.05 with no active wave, entering starts a fresh wave from the player's
                // position.
                boolean recentWave = zone.isWaveActive()
                        || zone.getEntityGlow() > 0.1f;

                if (toMasq) {
                    // Only trigger new wave if none is running.
                    // Use player position as wave origin.
                    if (!recentWave) {
                        zone.startRevealWave(
                            client.field_1724.method_23317(),
                            client.field_1724.method_23318(),
                            client.field_1724.method_23321()
                        );
                        zone.startEntityGlow();
                    }
                } else {
                    // Leaving always starts the hide wave, whether or not a wave is recent.
                    zone.startHideWave();
                }
            }
        }
    }

    /**
     * Clear all non-player entities within and immediately adjacent to a zone.
     * Uses a 2-block buffer below the min bounds and a 3-block buffer above the max bounds.
     * Used during transitions.
     */
    private void clearZoneEntities(class_310 client, ClientZone zone) {
        // With no world loaded there is nothing to scan, so the method returns silently.
        if (client.field_1687 == null) return;

        // The bounds are inclusive on both sides. For a zone spanning Y 60–80, entities with Y
        // from 58 to 83 are removed, and the same 2-below and 3-above padding applies on X and Z.
        double minX = zone.getMinX() - 2;
        double minY = zone.getMinY() - 2;
        double minZ = zone.getMinZ() - 2;
        double maxX = zone.getMaxX() + 3;
        double maxY = zone.getMaxY() + 3;
        double maxZ = zone.getMaxZ() + 3;

        // Matches are collected first and removed in a second loop, so the entity iteration is not
        // altered while it runs.
        List<class_1297> toRemove = new ArrayList<>();
        for (class_1297 entity : client.field_1687.method_18112()) {
            // Skip the local player
            if (entity == client.field_1724) continue;

            // Skip all player entities
            if (entity instanceof class_1657) continue;

            // Check if entity is in zone bounds
            double ex = entity.method_23317();
            double ey = entity.method_23318();
            double ez = entity.method_23321();

            // Only the entity's position coordinates are tested, so an entity whose position is
            // outside the box is kept even if its body reaches inside.
            if (ex >= minX && ex <= maxX && ey >= minY && ey <= maxY && ez >= minZ && ez <= maxZ) {
                toRemove.add(entity);
            }
        }

        for (class_1297 entity : toRemove) {
            entity.method_31472();
        }

        // Nothing is logged when the scan finds no entities to remove.
        if (!toRemove.isEmpty()) {
            DaldelinMasqueradeClient.LOGGER.info("[Transition] Cleared {} zone entities", toRemove.size());
        }
    }
}
