// Stand-in for NeoForge's EntityRenderersEvent: the mod bus events where mods give model layers and add render layers.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    /** Where model layers are given. */
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final EntityModelSet models;

        public RegisterLayerDefinitions(EntityModelSet models) {
            this.models = models;
        }

        public void registerLayerDefinition(ModelLayerLocation location, Supplier<LayerDefinition> layer) { models.register(location, layer); }
    }

    /** Where render layers are added to the renderers. */
    public static class AddLayers extends EntityRenderersEvent {
        /**
         * Only player renderers by skin model are given here; NeoForge's AddLayers also hands out
         * the renderer of each entity type.
         */
        private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins;
        private final EntityModelSet models;

        public AddLayers(Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins, EntityModelSet models) {
            this.skins = skins;
            this.models = models;
        }

        public Set<PlayerSkin.Model> getSkins() { return skins.keySet(); }

        public EntityRenderer<? extends Player> getSkin(PlayerSkin.Model model) { return skins.get(model); }

        public EntityModelSet getEntityModels() { return models; }
    }
}
