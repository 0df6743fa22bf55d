// Stand-in for the masquerade server: declares its channels, records what it receives, and sends packets as the server would.
package host;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2672;
import net.minecraft.class_2678;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_634;
import net.minecraft.class_7924;
import net.minecraft.class_8589;

public class StandInServer implements PacketSender {
    public static final class_2960 CHANNEL = class_2960.method_60655("masquerade", "sync");

    public final Set<class_2960> channels = new LinkedHashSet<>();
    /** Every payload the client sent, as bytes. */
    public final List<byte[]> received = new ArrayList<>();
    private final class_634 handler = new class_634(this);

    public StandInServer(boolean masqueradeChannel) {
        if (masqueradeChannel) channels.add(CHANNEL);
    }

    public static class_5321<class_1937> dimension(String id) {
        String[] parts = id.split(":");
        return class_5321.method_29179(class_7924.field_41223, class_2960.method_60655(parts[0], parts[1]));
    }

    public void receive(class_2960 channel, byte[] bytes) {
        if (channel.equals(CHANNEL)) received.add(bytes);
    }

    /** Connects the client and joins it into {@code spawn}; {@code dimensions} is the join packet's list. */
    public void join(String spawn, String... dimensions) {
        Set<class_5321<class_1937>> ids = new LinkedHashSet<>();
        for (String d : dimensions) ids.add(dimension(d));
        class_310.method_1551().connect(handler);
        handler.onGameJoin(new class_2678(ids, new class_8589(dimension(spawn))));
    }

    public void respawn(String dimension) {
        handler.onPlayerRespawn(new class_8589(dimension(dimension)));
    }

    public void chunk(int x, int z, int colour) {
        handler.method_11128(new class_2672(x, z, colour));
    }

    /**
     * Adds the entity straight to the client world's list with no spawn packet, whereas a real
     * server can only reach the client through packets.
     */
    public void entity(class_1297 entity) {
        class_310.method_1551().field_1687.entities.add(entity);
    }

    public void disconnect() {
        class_310.method_1551().disconnect();
    }

    /** Raw payload bytes on the masquerade channel. */
    public void send(byte[] payload) {
        // Passes the bytes to the client within this same call, with no connection to cross as a
        // real server's payload would.
        ClientPlayNetworking.arrive(CHANNEL, payload);
    }

    public void zoneInfo(String name, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
            int triggerRadius, boolean whitelisted, Integer style) {
        send(packet(0x01, out -> {
            out.writeUTF(name);
            for (int v : new int[] {minX, minY, minZ, maxX, maxY, maxZ, triggerRadius}) out.writeInt(v);
            out.writeByte(whitelisted ? 1 : 0);
            if (style != null) out.writeByte(style);
        }));
    }

    public void zoneRemove(String name) {
        send(packet(0x02, out -> out.writeUTF(name)));
    }

    public void transition(String zone, boolean toMasq) {
        send(packet(0x03, out -> {
            out.writeUTF(zone);
            out.writeByte(toMasq ? 1 : 0);
        }));
    }

    /** WAVE_REVEAL with {@code count} as sent, followed by the chunks given as x, z pairs. */
    public void waveReveal(String zone, double x, double y, double z, float speed, boolean hiding, int count,
            int... chunks) {
        send(packet(0x04, out -> {
            out.writeUTF(zone);
            out.writeDouble(x);
            out.writeDouble(y);
            out.writeDouble(z);
            out.writeFloat(speed);
            out.writeByte(hiding ? 1 : 0);
            out.writeInt(count);
            for (int c : chunks) out.writeInt(c);
        }));
    }

    public void waveCancel(String zone) {
        send(packet(0x05, out -> out.writeUTF(zone)));
    }

    /** ZONE_EDIT_VIS with {@code count} as sent, followed by the chunks given as x, z pairs. */
    public void zoneEditVis(String zone, int count, int... chunks) {
        send(packet(0x06, out -> {
            out.writeUTF(zone);
            out.writeInt(count);
            for (int c : chunks) out.writeInt(c);
        }));
    }

    public void mainWorldInfo(String namespace, String path) {
        send(packet(0x11, out -> {
            out.writeUTF(namespace);
            out.writeUTF(path);
        }));
    }

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    private static byte[] packet(int id, Body body) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(id);
            body.write(out);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
