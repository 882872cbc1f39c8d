// Stand-in for Minecraft's EntityType: an entity kind, registered in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player");
    public static final EntityType<Entity> PIG = register("pig");
    public static final EntityType<Entity> MINECART = register("minecart");
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace("item"),
            Builder.<net.minecraft.world.entity.item.ItemEntity>of(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC).build("item"));
    public static final EntityType<net.minecraft.world.entity.vehicle.Boat> BOAT = BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace("boat"),
            Builder.of(net.minecraft.world.entity.vehicle.Boat::new, MobCategory.MISC).build("boat"));
    public static final EntityType<net.minecraft.world.entity.decoration.ItemFrame> ITEM_FRAME = register("item_frame");
    public static final EntityType<net.minecraft.world.entity.boss.enderdragon.EndCrystal> END_CRYSTAL = BuiltInRegistries.ENTITY_TYPE.register(
            ResourceLocation.withDefaultNamespace("end_crystal"), Builder.of(net.minecraft.world.entity.boss.enderdragon.EndCrystal::new, MobCategory.MISC).build("end_crystal"));
    public static final EntityType<net.minecraft.world.entity.monster.Monster> ENDERMAN = register("enderman");
    public static final EntityType<net.minecraft.world.entity.monster.Monster> STRAY = register("stray");
    public static final EntityType<net.minecraft.world.entity.animal.Cow> COW = BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace("cow"),
            Builder.of(net.minecraft.world.entity.animal.Cow::new, MobCategory.CREATURE).build("cow"));
    public static final EntityType<net.minecraft.world.entity.animal.horse.Donkey> DONKEY = BuiltInRegistries.ENTITY_TYPE.register(
            ResourceLocation.withDefaultNamespace("donkey"), Builder.of(net.minecraft.world.entity.animal.horse.Donkey::new, MobCategory.CREATURE).build("donkey"));

    /**
     * Registers a kind with no factory and the MISC category, so create gives null for it; in
     * Minecraft such kinds as pig can be made, and pig is a creature and enderman a monster.
     */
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

    public static final EntityType<net.minecraft.world.entity.projectile.FishingHook> FISHING_BOBBER = register("fishing_bobber");
    public static final EntityType<net.minecraft.world.entity.monster.ZombifiedPiglin> ZOMBIFIED_PIGLIN = BuiltInRegistries.ENTITY_TYPE.register(
            ResourceLocation.withDefaultNamespace("zombified_piglin"),
            Builder.of(net.minecraft.world.entity.monster.ZombifiedPiglin::new, MobCategory.MONSTER).build("zombified_piglin"));
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> ZOMBIE = BuiltInRegistries.ENTITY_TYPE.register(
            ResourceLocation.withDefaultNamespace("zombie"),
            Builder.of(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER).build("zombie"));

    /** Makes an entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, net.minecraft.world.level.Level level);
    }

    private EntityFactory<T> factory;
    private MobCategory category = MobCategory.MISC;

    /** Builds a kind that can be made, with its spawn group. */
    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }

        public EntityType<T> build(String id) {
            EntityType<T> type = new EntityType<>();
            type.factory = factory;
            type.category = category;
            return type;
        }
    }

    public MobCategory getCategory() { return category; }

    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) { return BuiltInRegistries.ENTITY_TYPE.holderOf(this).is(tag); }

    /** A new entity of this kind, or null for a kind the stand-in cannot make. */
    public T create(net.minecraft.world.level.Level level) { return factory == null ? null : factory.create(this, level); }

    /** An entity read back from its saved tag (its kind by "id", then its data), as a level loads one; empty for a kind the stand-in cannot make. */
    public static java.util.Optional<Entity> create(net.minecraft.nbt.CompoundTag tag, net.minecraft.world.level.Level level) {
        Entity made = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse(tag.getString("id"))).map(type -> (Entity) type.create(level)).orElse(null);
        if (made != null) made.load(tag);
        return java.util.Optional.ofNullable(made);
    }

    public T spawn(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, MobSpawnType reason) {
        return spawn(level, made -> {}, pos, reason, false, false);
    }

    /** Makes one, stands it at the middle of the block, lets the caller touch it, and adds it to the level. */
    public T spawn(net.minecraft.server.level.ServerLevel level, java.util.function.Consumer<T> before, net.minecraft.core.BlockPos pos,
            MobSpawnType reason, boolean alignToBlock, boolean offsetUp) {
        T made = create(level);
        if (made == null) return null;
        // The fifth argument is ignored and the sixth lifts by exactly one block; Minecraft uses
        // them to work the lift out from the blocks' shapes, and also turns the entity to a random
        // yaw and finishes a mob's spawn.
        made.setPos(pos.getX() + 0.5, pos.getY() + (offsetUp ? 1 : 0), pos.getZ() + 0.5);
        before.accept(made);
        level.addFreshEntity(made);
        return made;
    }
}
