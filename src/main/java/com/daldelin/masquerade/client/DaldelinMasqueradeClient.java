/*
 * Client entry point that creates one zone manager, one wave reveal manager and one zone edit
 * renderer, registers the payload types, and then hooks them into the game's tick, world-render
 * and resource-reload events. At the end of each client tick it first checks whether a pending
 * transition has finished. It then ticks zones and waves, but only while a world is present.
 * Rendering captures matrices before entities are drawn, and draws the zone editor and then the
 * pipeline after translucent geometry. Other classes reach the managers through the static
 * instance, which is set when initialization starts.
 */
package com.daldelin.masquerade.client;

import com.daldelin.masquerade.client.network.MasqueradeNetworkHandler;
import com.daldelin.masquerade.client.network.MasqueradePayload;
import com.daldelin.masquerade.client.network.MasqueradeTransitionState;
import com.daldelin.masquerade.client.render.FullscreenQuad;
import com.daldelin.masquerade.client.render.MasqueradeRenderPipeline;
import com.daldelin.masquerade.client.render.WaveRenderer;
import com.daldelin.masquerade.client.render.ZoneEditRenderer;
import com.daldelin.masquerade.client.wave.WaveRevealManager;
import com.daldelin.masquerade.client.zone.ClientZoneManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaldelinMasqueradeClient implements ClientModInitializer {

    public static final String MOD_ID = "votivemasquerade";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Stays null until onInitializeClient runs, so getInstance can return null, and the mixins
     * check for that.
     */
    private static DaldelinMasqueradeClient instance;

    private ClientZoneManager zoneManager;
    private WaveRevealManager waveRevealManager;
    private MasqueradeNetworkHandler networkHandler;
    private ZoneEditRenderer zoneEditRenderer;

    @Override
    public void onInitializeClient() {
        instance = this;
        zoneManager = new ClientZoneManager();
        waveRevealManager = new WaveRevealManager();
        zoneEditRenderer = new ZoneEditRenderer();

        // The managers are built before the network handler because the handler is given this
        // instance and can reach them through the getters below.
        MasqueradePayload.register();
        networkHandler = new MasqueradeNetworkHandler(this);

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (MasqueradeTransitionState.isTransitioning()) {
                // 转换完成检测：玩家所在区块已加载到 ClientChunkManager 时，判定转换完成。
                if (client.field_1724 != null && client.field_1687 != null) {
                    // The transition ends on the first tick where the player's current chunk
                    // reports as loaded. Until then it stays open and is checked again each tick.
                    int chunkX = client.field_1724.method_31476().field_9181;
                    int chunkZ = client.field_1724.method_31476().field_9180;
                    if (client.field_1687.method_2935().method_12123(chunkX, chunkZ)) {
                        MasqueradeTransitionState.endTransition();
                        LOGGER.info("[Masquerade] Transition complete.");
                    }
                }
            }

            // This runs after the transition check on the same tick, and only while a world
            // exists, so nothing advances while no world is loaded.
            if (client.field_1687 != null) {
                zoneManager.tick(client);
                waveRevealManager.tick();
            }
        });

        // Capturing matrices here, before entities, means the wave renderer holds this frame's
        // matrices before the after-translucent pass below runs.
        WorldRenderEvents.BEFORE_ENTITIES.register(context -> WaveRenderer.captureMatrices(context));

        WorldRenderEvents.AFTER_TRANSLUCENT.register(context -> {
            // The zone editor overlay is drawn before the pipeline on every frame.
            zoneEditRenderer.render(context);
            MasqueradeRenderPipeline.render(context);
        });

        ResourceManagerHelper.get(class_3264.field_14188)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        return class_2960.method_60655(MOD_ID, "shader_reload");
                    }

                    @Override
                    public void method_14491(class_3300 manager) {
                        // A resource reload only destroys these three objects, and disconnect runs
                        // the same three calls in the same order.
                        WaveRenderer.destroy();
                        MasqueradeRenderPipeline.destroy();
                        FullscreenQuad.destroy();
                    }
                });

        LOGGER.info("DaldelinMasquerade Client v3 initialized.");
    }

    public static DaldelinMasqueradeClient getInstance() {
        return instance;
    }

    public ClientZoneManager getZoneManager() {
        return zoneManager;
    }

    public WaveRevealManager getWaveRevealManager() {
        return waveRevealManager;
    }

    public MasqueradeNetworkHandler getNetworkHandler() {
        return networkHandler;
    }

    public ZoneEditRenderer getZoneEditRenderer() {
        return zoneEditRenderer;
    }
}
