package com.daldelin.masquerade.client.zone;

import com.daldelin.masquerade.client.DaldelinMasqueradeClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;

/**
 * Client-side zone manager.
 * Stores zone data keyed by lower-case zone name.
 */
public class ClientZoneManager {
    private final Map<String, ClientZone> zones = new ConcurrentHashMap<>();
    /** Reusable list for getActiveWaveZones(), avoids allocation every frame. */
    private final List<ClientZone> activeWaveCache = new ArrayList<>();

    public void addZone(ClientZone zone) {
        // Preserve wave animation state if zone already exists
        ClientZone old = zones.get(zone.getName().toLowerCase());
        // Wave state is carried over only while the old wave is active; a finished wave, or a
        // lingering glow, is not copied.
        if (old != null && old.isWaveActive()) {
            zone.copyWaveState(old);
        }
        zones.put(zone.getName().toLowerCase(), zone);
        DaldelinMasqueradeClient.LOGGER.info("Zone added: " + zone.getName() + " (WL=" + zone.isWhitelisted() + ")");
    }

    public void removeZone(String name) {
        zones.remove(name.toLowerCase());
    }

    public ClientZone getZone(String name) {
        return zones.get(name.toLowerCase());
    }

    public Collection<ClientZone> getAllZones() {
        return zones.values();
    }

    /** Called every client tick — advances all zone wave animations. */
    public void tick(class_310 client) {
        // Zones do not tick without a world and a player, so waves and glows stay frozen during
        // loading.
        if (client.field_1687 == null || client.field_1724 == null) return;
        for (ClientZone zone : zones.values()) {
            zone.tick();
        }
    }

    /** Returns zones that have an active wave OR an active entity glow (for renderer). */
    public List<ClientZone> getActiveWaveZones() {
        // The same list is cleared and returned each time, so a caller must finish with it before
        // the next call and must not keep it.
        activeWaveCache.clear();
        for (ClientZone zone : zones.values()) {
            // The 0.01 cutoff leaves out a glow that has nearly faded.
            if (zone.isWaveActive() || zone.getEntityGlow() > 0.01f) {
                activeWaveCache.add(zone);
            }
        }
        return activeWaveCache;
    }

    public void clear() {
        zones.clear();
    }
}
