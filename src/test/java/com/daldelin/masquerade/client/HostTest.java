package com.daldelin.masquerade.client;

import host.StandInServer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/** Starts the mod through the stand-in loader once per test class (each class runs in its own JVM). */
abstract class HostTest {
    static class_310 client;
    StandInServer server;

    @BeforeAll
    static void startGame() throws Exception {
        FabricLoader.getInstance().launch();
        client = class_310.method_1551();
    }

    @AfterEach
    void leaveWorld() {
        // Disconnects only when a connection exists, so a test that never joined passes through
        // here.
        if (client.method_1562() != null) client.disconnect();
    }

    /** Joins a server that has the masquerade channel, into the overworld. */
    StandInServer join() {
        server = new StandInServer(true);
        server.join("minecraft:overworld", "minecraft:overworld");
        return server;
    }

    static DaldelinMasqueradeClient mod() {
        return DaldelinMasqueradeClient.getInstance();
    }

    static boolean loaded(int x, int z) {
        return client.field_1687.method_2935().method_12123(x, z);
    }
}
