// Stand-in for Minecraft's ClientPlayNetworkHandler: chunk data, join and respawn, on the stand-in server's connection.
package net.minecraft;

import java.util.Set;

import host.StandInServer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.impl.MixinWeaver;

public class class_634 {
    public final StandInServer server;
    /** The dimension list the client kept from the join packet. */
    public Set<class_5321<class_1937>> dimensions = Set.of();

    public class_634(StandInServer server) {
        this.server = server;
    }

    public void method_11128(class_2672 packet) {
        if (MixinWeaver.inject(class_634.class, "onChunkData", "HEAD", packet)) return;
        class_638 world = class_310.method_1551().field_1687;
        // Only the packet's colour is stored, whereas Minecraft's handler loads the chunk's block
        // and light data.
        if (world != null) world.chunks.put(class_638.pack(packet.method_11523(), packet.method_11524()), packet.colour());
    }

    public void onGameJoin(class_2678 packet) {
        dimensions = MixinWeaver.call(class_634.class, "onGameJoin", "dimensionIds",
                a -> ((class_2678) a[0]).comp_92(), packet);
        class_5321<class_1937> dimension = MixinWeaver.call(class_634.class, "onGameJoin", "dimension",
                a -> ((class_8589) a[0]).dimension(), packet.spawnInfo(), packet);
        class_310 client = class_310.method_1551();
        client.joinWorld(dimension);
        for (ClientPlayConnectionEvents.Join listener : ClientPlayConnectionEvents.JOIN.listeners()) {
            listener.onPlayReady(this, server, client);
        }
    }

    public void onPlayerRespawn(class_8589 spawnInfo) {
        class_5321<class_1937> dimension = MixinWeaver.call(class_634.class, "onPlayerRespawn", "dimension",
                a -> ((class_8589) a[0]).dimension(), spawnInfo, spawnInfo);
        class_310 client = class_310.method_1551();
        // The player is kept when the dimension stays the same, whereas Minecraft's handler
        // creates a new player on every respawn.
        if (!dimension.equals(client.field_1687.dimension())) {
            client.joinWorld(dimension);
            client.method_1507(new class_434());
        }
    }
}
