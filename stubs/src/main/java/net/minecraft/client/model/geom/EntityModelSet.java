// Stand-in for Minecraft's EntityModelSet: the baked model of each registered layer.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new HashMap<>();

    /**
     * Minecraft's class has no such method; its layers come from resource reload.
     */
    public void register(ModelLayerLocation location, Supplier<LayerDefinition> layer) { layers.put(location, layer); }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        Supplier<LayerDefinition> layer = layers.get(location);
        if (layer == null) throw new IllegalArgumentException("No model for layer " + location);
        return layer.get().bakeRoot();
    }
}
