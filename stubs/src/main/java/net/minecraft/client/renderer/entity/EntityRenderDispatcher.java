// Stand-in for Minecraft 1.20.1's EntityRenderDispatcher.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    /** renderers: the entity renderers by type (the stand-in renders no entities, so it holds none). */
    private final Map<EntityType<?>, EntityRenderer<?>> f_114362_ = new HashMap<>();
}
