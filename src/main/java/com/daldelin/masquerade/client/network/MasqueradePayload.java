package com.daldelin.masquerade.client.network;

import com.daldelin.masquerade.client.DaldelinMasqueradeClient;
import com.daldelin.masquerade.client.compat.ReplayModCompat;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Custom payload for Masquerade networking.
 * WAVE_REVEAL chunks are pre-registered in the CODEC_S2C decoder.
 */
public record MasqueradePayload(byte[] data) implements class_8710 {

    public static final class_8710.class_9154<MasqueradePayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("masquerade", "sync"));

    private static final byte WAVE_REVEAL = 0x04;

    /**
     * Codec for server-to-client packets (S2C only).
     * Pre-registers wave chunks in the decoder.
     */
    public static final class_9139<class_2540, MasqueradePayload> CODEC_S2C =
            class_9139.method_56438(
                    (payload, buf) -> buf.method_52983(payload.data),
                    buf -> {
                        // Reads every remaining byte: the payload has no length field, and its
                        // first byte is the packet ID.
                        byte[] data = new byte[buf.readableBytes()];
                        buf.method_52979(data);

                        // Pre-register wave chunks during packet decode
                        if (!ReplayModCompat.isInReplayPlayback()
                                && data.length > 0 && data[0] == WAVE_REVEAL) {
                            // Only WAVE_REVEAL is inspected here; every other packet ID is passed
                            // on untouched.
                            preRegisterWaveChunks(data);
                        }

                        return new MasqueradePayload(data);
                    }
            );

    /**
     * Codec for client-to-server packets (C2S only).
     * Used for handshake.
     */
    public static final class_9139<class_2540, MasqueradePayload> CODEC_C2S =
            class_9139.method_56438(
                    (payload, buf) -> buf.method_52983(payload.data),
                    buf -> {
                        byte[] data = new byte[buf.readableBytes()];
                        buf.method_52979(data);
                        return new MasqueradePayload(data);
                    }
            );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static void register() {
        // The two directions use separate codecs under the same ID, so chunk pre-registration runs
        // only on packets from the server.
        PayloadTypeRegistry.playS2C().register(ID, CODEC_S2C);
        PayloadTypeRegistry.playC2S().register(ID, CODEC_C2S);
    }

    /**
     * Parse a WAVE_REVEAL packet's chunk positions and pre-register them
     * with WaveRevealManager for render-level interception.
     * <p>
     * Called during CODEC_S2C decode.
     */
    private static void preRegisterWaveChunks(byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(data, 1, data.length - 1));

            // The field order must match handleWaveReveal exactly; a change to either one moves
            // every later read.
            dis.readUTF();      // zoneName
            dis.readDouble();   // originX
            dis.readDouble();   // originY
            dis.readDouble();   // originZ
            dis.readFloat();    // waveSpeed
            dis.readByte();     // hiding
            int chunkCount = dis.readInt();

            // Same 0 to 1024 limit as the handler. A bad count returns without holding anything.
            if (chunkCount < 0 || chunkCount > 1024) return;

            Set<Long> chunks = new HashSet<>();
            for (int i = 0; i < chunkCount; i++) {
                int cx = dis.readInt();
                int cz = dis.readInt();
                chunks.add(((long) cx << 32) | (cz & 0xFFFFFFFFL));
            }

            DaldelinMasqueradeClient mod = DaldelinMasqueradeClient.getInstance();
            // Decoding can happen before the mod instance or its manager exists, so both are
            // checked for null.
            if (mod != null && mod.getWaveRevealManager() != null) {
                mod.getWaveRevealManager().preRegisterHold(chunks);
            }
        } catch (Exception e) {
            // Fail-safe: if parsing fails, the normal handler will still process it
            DaldelinMasqueradeClient.LOGGER.warn(
                    "[Network] Failed to pre-register wave chunks: {}", e.getMessage());
        }
    }
}
