// Stand-in for Minecraft's EntityType: an entity kind, registered in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player");
    public static final EntityType<Entity> PIG = register("pig");
    public static final EntityType<Entity> MINECART = register("minecart");
    public static final EntityType<Entity> ITEM = register("item");
    public static final EntityType<net.minecraft.world.entity.vehicle.Boat> BOAT = register("boat");
    public static final EntityType<net.minecraft.world.entity.decoration.ItemFrame> ITEM_FRAME = register("item_frame");
    public static final EntityType<net.minecraft.world.entity.boss.enderdragon.EndCrystal> END_CRYSTAL = register("end_crystal");
    public static final EntityType<net.minecraft.world.entity.monster.Monster> ENDERMAN = register("enderman");

    private static <T extends Entity> EntityType<T> register(String name) {
        return BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(name), new EntityType<>());
    }

    public String getDescriptionId() {
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "entity.unregistered" : id.toLanguageKey("entity");
    }

    /** Loads this class, registering its kinds. */
    public static void bootstrap() {}

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this)); }

    public net.minecraft.network.chat.Component getDescription() { return net.minecraft.network.chat.Component.translatable(getDescriptionId()); }
}
