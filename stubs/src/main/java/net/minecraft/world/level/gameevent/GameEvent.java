// Stand-in for Minecraft's GameEvent: a kind of happening in the world (a block placed, a door opened...).
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record GameEvent(int notificationRadius) {
    public static final ResourceKey<Registry<GameEvent>> REGISTRY_KEY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("game_event"));

    public static final Holder.Reference<GameEvent> BLOCK_OPEN = register("block_open");
    public static final Holder.Reference<GameEvent> BLOCK_CLOSE = register("block_close");
    public static final Holder.Reference<GameEvent> BLOCK_PLACE = register("block_place");
    public static final Holder.Reference<GameEvent> BLOCK_DESTROY = register("block_destroy");
    public static final Holder.Reference<GameEvent> BLOCK_CHANGE = register("block_change");
    public static final Holder.Reference<GameEvent> FLUID_PLACE = register("fluid_place");

    private static Holder.Reference<GameEvent> register(String name) {
        Registry<GameEvent> registry = BuiltInRegistries.byKey(REGISTRY_KEY);
        return registry.holderOf(registry.register(ResourceLocation.withDefaultNamespace(name), new GameEvent(16)));
    }
}
