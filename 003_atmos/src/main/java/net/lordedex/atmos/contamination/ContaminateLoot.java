package net.lordedex.atmos.contamination;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.lordedex.api.PolisApi;

/**
 * Stamps generated loot with a contamination layer: box tables take the layer at
 * their origin, boss drops take the layer of the bag being opened, else their origin.
 */
public final class ContaminateLoot extends LootModifier {

    public static final MapCodec<ContaminateLoot> CODEC = RecordCodecBuilder.mapCodec(instance ->
            codecStart(instance).apply(instance, ContaminateLoot::new));
    private static final String ENTITIES = "entities/";

    public ContaminateLoot(LootItemCondition[] conditions) {
        super(conditions);
    }

    /**
     * Stamps the generated stacks in place and returns the same list. Stacks outside the
     * contaminable tag keep no layer.
     */
    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generated, LootContext context) {
        int layer = layerOf(context);
        if (layer == ContaminationRule.NONE) {
            return generated;
        }
        for (ItemStack stack : generated) {
            Contamination.stamp(stack, layer);
        }
        return generated;
    }

    /** What this roll is worth, decided by the table it came from. */
    private static int layerOf(LootContext context) {
        ResourceLocation table = context.getQueriedLootTableId();
        // A roll with no table id is never stamped.
        if (table == null) {
            return ContaminationRule.NONE;
        }
        // Box tables stamp all their contents with the layer at their origin.
        if (ContaminationRule.tableStamps(table.getPath())) {
            return originLayer(context);
        }
        Entity killed = context.getParamOrNull(LootContextParams.THIS_ENTITY);
        // Only entity tables of bosses are stamped. Every other table is left alone.
        if (table.getPath().startsWith(ENTITIES)
                && killed != null && killed.getType().is(Tags.EntityTypes.BOSSES)) {
            // Taking the opening clears it, so a recorded bag layer is used by at most one boss
            // roll on this thread.
            return ContaminationRule.bossRollLayer(
                    Contamination.takeOpening(),
                    originLayer(context));
        }
        return ContaminationRule.NONE;
    }

    /** The layer of the column at the loot's origin, or none without an origin. */
    private static int originLayer(LootContext context) {
        Vec3 origin = context.getParamOrNull(LootContextParams.ORIGIN);
        if (origin == null) {
            return ContaminationRule.NONE;
        }
        String dimension = context.getLevel().dimension().location().toString();
        // Flooring, not casting, keeps negative coordinates in the right column: -0.5 maps to -1.
        // An out-of-range answer becomes no layer.
        return ContaminationRule.valid(PolisApi.server()
                .layerAt(dimension, (int) Math.floor(origin.x), (int) Math.floor(origin.z)));
    }

    @Override
    public MapCodec<? extends ContaminateLoot> codec() {
        return CODEC;
    }
}
