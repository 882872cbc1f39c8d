package net.lordedex.atmos.registry;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.lordedex.api.DarkZone;

/**
 * Every data tag the mod uses, as {@code namespace:path}: shared tags under {@code polis}, the
 * mod's own under {@code polis_atmos}.
 */
public final class AtmosTags {

    private AtmosTags() {}

    // --- Shared tags (polis namespace) -----------------------------------------------------

    public static final TagKey<Item> BREATHES_DEEP = item("polis", "breathes_deep");

    /**
     * Tags in the polis namespace are shared, so other content can add entries to the same tag.
     */
    public static final TagKey<Item> BREATHES_FAR = item("polis", "breathes_far");

    /** The whole filter ladder. */
    public static final TagKey<Item> FILTERS = item("polis_atmos", "filters");

    /** Oil drums. */
    public static final TagKey<Item> OIL_DRUMS = item("polis", "oil_drums");

    // --- Further item tags ------------------------------------------------------------------

        // Oil items that can be hauled.
        public static final TagKey<Item> HAUL_OIL = item("polis", "haul_oil");

    /**
     * The namespace, not the section heading, decides which tag this is. This one reads
     * polis_atmos:hot_meals.
     */
    public static final TagKey<Item> HOT_MEALS = item("polis_atmos", "hot_meals");

    /** Items that can be contaminated. */
    public static final TagKey<Item> CONTAMINABLE = item("polis_atmos", "contaminable");

    /** Sealed food. */
    public static final TagKey<Item> SEALED_FOOD = item("polis_atmos", "sealed_food");

    /** Items that seal food. */
    public static final TagKey<Item> SEALS_FOOD = item("polis_atmos", "seals_food");

    /**
     * Entity type tags use the entity type registry, so they sit apart from the item helper.
     */
    public static final TagKey<EntityType<?>> BLOOM_CARRIERS = TagKey.create(
            Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("polis_atmos", "bloom_carriers"));

    public static final TagKey<EntityType<?>> BREATHES_SULPHUR = TagKey.create(
            Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("polis_atmos", "breathes_sulphur"));

    /** Fluids the scrubber burns. */
    public static final TagKey<Fluid> SCRUBBER_FUEL = TagKey.create(
            Registries.FLUID, ResourceLocation.fromNamespaceAndPath("polis_atmos", "scrubber_fuel"));

        // Heavy fluids.
        public static final TagKey<Fluid> HEAVY_FLUIDS = TagKey.create(
                Registries.FLUID, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("polis", "heavy_fluids"));

        // Fluids that can be hauled.
        public static final TagKey<Fluid> HAUL_FLUIDS = TagKey.create(
                net.minecraft.core.registries.Registries.FLUID, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("polis", "haul_fluids"));

        // Fluids that lubricate seals.
        public static final TagKey<Fluid> SEAL_LUBRICANT = TagKey.create(
                Registries.FLUID, ResourceLocation.fromNamespaceAndPath("polis_atmos", "seal_lubricant"));

    /** What the cutting torch burns. */
    public static final TagKey<Fluid> CUTTING_GAS = TagKey.create(
            Registries.FLUID, ResourceLocation.fromNamespaceAndPath("polis_atmos", "cutting_gas"));

    /** Block tags, all in the {@code polis_atmos} namespace. */
    public static final class Blocks {

        private Blocks() {}

        /**
         * Every block tag is fixed to polis_atmos. RATED builds its entries through this helper,
         * giving polis_atmos:rated/<word> with one tag per layer word, in the same order as
         * LAYER_WORDS.
         */
        private static TagKey<Block> block(final String path) {
            return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("polis_atmos", path));
        }

        /**
         * Block tags are read from the block tag files of polis_atmos. An empty tag there simply
         * matches no block.
         */
        public static final TagKey<Block> AIR_PASSES = block("air_passes");

        public static final TagKey<Block> SEALS = block("seals");

        public static final TagKey<Block> NEEDS_CLEAN_AIR = block("needs_clean_air");

        public static final TagKey<Block> SEEP_HOSTS = block("seep_hosts");

        public static final TagKey<Block> WELL_GROUND = block("well_ground");

        /** One tag per layer, from {@code DarkZone.LAYER_WORDS}. */
        public static final List<TagKey<Block>> RATED = DarkZone.LAYER_WORDS.stream()
                .map(word -> block("rated/" + word)).toList();

        public static final TagKey<Block> SCRUBBER_HEAT = block("scrubber_heat");

        public static final TagKey<Block> FRONT_CRACKS = block("front_cracks");

        public static final TagKey<Block> FRONT_TEARS = block("front_tears");
    }

    /**
     * Item tags pass their namespace explicitly, so the same helper serves both the polis and
     * polis_atmos tags.
     */
    private static TagKey<Item> item(final String id, final String path) {
        return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath(id, path));
    }
}
