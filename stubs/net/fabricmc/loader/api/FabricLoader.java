// Stand-in for Fabric Loader: reads fabric.mod.json and its mixin configs, then runs the client entry points.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.impl.MixinWeaver;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Set<String> mods = new HashSet<>();

    public static FabricLoader getInstance() { return INSTANCE; }

    public boolean isModLoaded(String id) { return mods.contains(id); }

    /** The host installs another mod by id. */
    public void addMod(String id) {
        mods.add(id);
    }

    /** Loads every mod on the classpath: records its id, applies its mixins, then calls the client entry points. */
    public void launch() throws Exception {
        ClassLoader loader = FabricLoader.class.getClassLoader();
        List<ClientModInitializer> entrypoints = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject mod = read(url);
            mods.add(mod.get("id").getAsString());
            if (mod.has("mixins")) {
                for (JsonElement configName : mod.getAsJsonArray("mixins")) {
                    // Each mixins entry must be a plain string here, whereas Fabric Loader also
                    // accepts an object naming a config and an environment.
                    JsonObject config = read(loader.getResource(configName.getAsString()));
                    String pkg = config.get("package").getAsString();
                    for (String side : new String[] {"mixins", "client"}) {
                        if (!config.has(side)) continue;
                        for (JsonElement name : config.getAsJsonArray(side)) {
                            MixinWeaver.register(Class.forName(pkg + "." + name.getAsString()));
                        }
                    }
                }
            }
            JsonObject points = mod.getAsJsonObject("entrypoints");
            if (points != null && points.has("client")) {
                // Only string client entries run, and main entrypoints are never run; Fabric
                // Loader also accepts object entries and runs main before client.
                for (JsonElement entry : points.getAsJsonArray("client")) {
                    entrypoints.add((ClientModInitializer) Class.forName(entry.getAsString())
                            .getDeclaredConstructor().newInstance());
                }
            }
        }
        for (ClientModInitializer entrypoint : entrypoints) entrypoint.onInitializeClient();
    }

    private static JsonObject read(URL url) throws Exception {
        try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }
}
