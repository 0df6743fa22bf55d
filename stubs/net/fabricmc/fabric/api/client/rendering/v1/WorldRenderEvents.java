// Stand-in for Fabric API's WorldRenderEvents.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

/**
 * Fabric API also has stages such as START, LAST and END that this stub lacks.
 */
public final class WorldRenderEvents {
    public static final Event<BeforeEntities> BEFORE_ENTITIES = new Event<>();
    public static final Event<AfterTranslucent> AFTER_TRANSLUCENT = new Event<>();

    private WorldRenderEvents() {}

    public interface BeforeEntities {
        void beforeEntities(WorldRenderContext context);
    }

    public interface AfterTranslucent {
        void afterTranslucent(WorldRenderContext context);
    }
}
