/*
 * Plays one scripted session against a StandInServer and prints what the client sees at each
 * stage. It launches the loader and sends main-world info before the join. It fills ground around
 * the zone and dumps the packets the client sent back. It then syncs the zone "arena", starts a
 * reveal over its 3 x 3 chunks, and ticks and renders until the reveal state for that zone is
 * gone, saving one mid-wave frame. Last it shows the edit overlay, sends a transition and
 * disconnects. Each stage depends on the one before: the wave needs the zone, and the zone lookup
 * needs the tick after zoneInfo.
 */
package example;

import com.daldelin.masquerade.client.DaldelinMasqueradeClient;
import com.daldelin.masquerade.client.wave.WaveRevealState;
import com.daldelin.masquerade.client.zone.ClientZone;

import host.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/** Starts the mod on the stand-in host and plays one server session: zone, wave reveal, edit overlay, transition. */
public class MasqueradeExample {
    public static void main(String[] args) throws Exception {
        FabricLoader.getInstance().launch();
        class_310 client = class_310.method_1551();
        StandInServer server = new StandInServer(true);

        // Main-world info goes out before the join and the next tick delivers it, so the join into
        // world_masq resolves to the world this info names.
        server.mainWorldInfo("minecraft", "overworld");
        client.tick();
        server.join("minecraft:world_masq", "minecraft:world_masq", "minecraft:the_nether", "minecraft:overworld");
        System.out.println("Joined minecraft:world_masq; client world is " + client.field_1687.dimension().method_29177()
                + ", dimension list " + client.method_1562().dimensions);
        client.field_1724.setPos(24, 100, 80);
        // Ground covers chunks -3..5 by -3..6 except the zone's own 0..2 by 0..2 square, which
        // stays empty until the wave sends it.
        for (int x = -3; x <= 5; x++) {
            for (int z = -3; z <= 6; z++) {
                if (x < 0 || x > 2 || z < 0 || z > 2) server.chunk(x, z, 0x4C8C3A);
            }
        }
        // The handshake goes out on the twentieth tick after the join, so with fewer ticks the
        // received list printed below would be empty.
        client.tick(20);
        for (byte[] bytes : server.received) {
            // Each packet sent back starts with a one-byte id followed by a modified-UTF string,
            // which is how the handshake is written.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            System.out.println("Server received packet 0x" + Integer.toHexString(in.readByte()) + " \"" + in.readUTF() + "\"");
        }

        // The zone spans blocks 0..47 by 60..90 by 0..47, which is chunks 0..2 by 0..2, the square
        // left empty above.
        server.zoneInfo("arena", 0, 60, 0, 47, 90, 47, 16, false, 0);
        client.tick();
        ClientZone zone = DaldelinMasqueradeClient.getInstance().getZoneManager().getZone("arena");
        System.out.println("Zone '" + zone.getName() + "' on the client: [" + zone.getMinX() + "," + zone.getMinY() + ","
                + zone.getMinZ() + " -> " + zone.getMaxX() + "," + zone.getMaxY() + "," + zone.getMaxZ() + "]");
        // Nine x, z pairs, matching the count 9 passed to waveReveal.
        int[] chunks = {0, 0, 0, 1, 0, 2, 1, 0, 1, 1, 1, 2, 2, 0, 2, 1, 2, 2};
        server.waveReveal("arena", 24, 64, 24, 0.3f, false, 9, chunks);
        // These chunks are held by the reveal rather than loaded on arrival, and they appear over
        // the following ticks as the fog passes.
        for (int i = 0; i < chunks.length; i += 2) server.chunk(chunks[i], chunks[i + 1], 0xB07A3C);
        System.out.println("9 chunk packets sent; loaded now: " + loaded(client, chunks));

        File midWave = new File("target/example-wave.png");
        // The loop ends once the manager has dropped the reveal state for "arena", or after 60
        // ticks, and tick 18 is saved as a mid-wave frame.
        for (int tick = 1; tick <= 60; tick++) {
            client.tick();
            client.render();
            System.out.println("tick " + tick + ": loaded " + loaded(client, chunks));
            if (tick == 18) client.savePng(midWave);
            WaveRevealState state = DaldelinMasqueradeClient.getInstance().getWaveRevealManager().getState("arena");
            if (state == null) break;
        }
        System.out.println("Wave frame saved: " + midWave.getPath());

        // The count 3 is followed by three chunk pairs, (0,0), (1,0) and (1,1); RenderTest shows
        // that a count of 0 clears the overlay.
        server.zoneEditVis("arena", 3, 0, 0, 1, 0, 1, 1);
        client.tick();
        client.render();
        File overlay = new File("target/example-zone-edit.png");
        client.savePng(overlay);
        System.out.println("Zone edit frame saved: " + overlay.getPath());

        // A transition with false stops the zone's wave expanding; TransitionTest shows that true
        // starts a transition.
        server.transition("arena", false);
        client.tick(2);
        System.out.println("Transition sent; world " + client.field_1687.dimension().method_29177());
        server.disconnect();
        // Disconnecting clears every client zone, so this prints 0.
        System.out.println("Disconnected; zones left: "
                + DaldelinMasqueradeClient.getInstance().getZoneManager().getAllZones().size());
    }

    /**
     * Collects each x, z pair from chunks for which the world's method_12123 check holds, as
     * "[x,z]" tokens separated by spaces, or "none" when no pair passes; chunks must hold an even
     * number of ints.
     */
    private static String loaded(class_310 client, int[] chunks) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < chunks.length; i += 2) {
            if (client.field_1687.method_2935().method_12123(chunks[i], chunks[i + 1])) {
                out.append(" [").append(chunks[i]).append(',').append(chunks[i + 1]).append(']');
            }
        }
        return out.length() == 0 ? "none" : out.toString().trim();
    }
}
