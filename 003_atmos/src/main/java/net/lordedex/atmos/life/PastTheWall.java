/*
 * Passes a loot roll only where the roll's origin stands inside a layer at or past a configured
 * minimum. The codec reads that minimum from JSON, the declared origin parameter lets loot tables
 * check that they supply it, and test floors the origin's x and z to a block column and asks the
 * server API for the layer there.
 */
package net.lordedex.atmos.life;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;
import net.minecraft.world.phys.Vec3;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.registry.AtmosLoot;

/**
 * Loot condition that passes where the loot's origin lies inside a layer of at least {@code min_layer}.
 */
public record PastTheWall(int minLayer) implements LootItemCondition {

    /** The largest {@code min_layer} the codec accepts. */
    private static final int DEEPEST = 6;

    /**
     * The field is optional with default 0, so leaving it out passes anywhere inside any layer;
     * values outside 0 to 6 fail decoding.
     */
    public static final MapCodec<PastTheWall> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(Codec.intRange(0, DEEPEST).optionalFieldOf("min_layer", 0).forGetter(PastTheWall::minLayer))
            .apply(instance, PastTheWall::new));

    @Override
    public LootItemConditionType getType() {
        return AtmosLoot.PAST_THE_WALL.get();
    }

    @Override
    public Set<LootContextParam<?>> getReferencedContextParams() {
        return Set.of(LootContextParams.ORIGIN);
    }

    @Override
    public boolean test(LootContext context) {
        Vec3 origin = context.getParamOrNull(LootContextParams.ORIGIN);
        // With no origin there is no column to look up, so the condition fails.
        if (origin == null) {
            return false;
        }
        String dimension = context.getLevel().dimension().location().toString();
        // Flooring maps x = -0.5 to column -1, where a plain cast would give 0.
        int layer = PolisApi.server().layerAt(
                dimension, (int) Math.floor(origin.x), (int) Math.floor(origin.z));
        // Layer -1 means outside every layer; the separate check keeps it failing even for a
        // record built with a negative minLayer without the codec.
        return layer != -1 && layer >= this.minLayer;
    }
}
