package net.lordedex.atmos.oil;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.lordedex.api.PolisApi;

/**
 * Adds a survey map to generated loot: it marks a point near a well that is
 * not yet charted, on the same layer and in the same dimension as the loot.
 */
public final class SurveyMaps extends LootModifier {
	public static final MapCodec<SurveyMaps> CODEC = RecordCodecBuilder.mapCodec(inst -> codecStart(inst)
			.apply(inst, SurveyMaps::new));

	/** Least distance of the mark from the well. */
	static final int NEAR = 64;
	/** Greatest distance of the mark from the well. */
	static final int FAR = NEAR * 2;

	private static final byte SCALE = 2;
	private static final ResourceLocation DERRICK = ResourceLocation.fromNamespaceAndPath("polis_atmos", "derrick");
	private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("polis_atmos/oil");

	public SurveyMaps(LootItemCondition[] conditions) {
		super(conditions);
	}

	@Override
	protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generated, LootContext context) {
		Vec3 origin = context.getParamOrNull(LootContextParams.ORIGIN);
		ServerLevel level = context.getLevel();
		// Loot generated without an origin is left as it is.
		if (origin == null)
			return generated;
		String dimension = level.dimension().location().toString();
		int layer = PolisApi.server().layerAt(dimension, (int) Math.floor(origin.x), (int) Math.floor(origin.z));
		var rumoured = rumoured(dimension, layer);
		if (rumoured.isEmpty())
			return generated;
		var random = context.getRandom();
		// rumoured is non-empty here, so the bound is positive.
		Well well = rumoured.get(random.nextInt(rumoured.size()));
		// The mark lies in a random direction, NEAR to FAR blocks from the well.
		double angle = random.nextDouble() * 2 * Math.PI;
		// The bound is inclusive, giving 64 to 128 blocks.
		int away = NEAR + random.nextInt(FAR - NEAR + 1);
		BlockPos mark = new BlockPos(
				well.x() + (int) Math.round(Math.cos(angle) * away), level.getSeaLevel(),
				well.z() + (int) Math.round(Math.sin(angle) * away));
		ItemStack map = MapItem.create(level, mark.getX(), mark.getZ(), SCALE, true, true);
		// The biome preview is drawn before the mark goes on.
		MapItem.renderBiomePreviewMap(level, map);
		markOn(level, map, mark);
		map.set(DataComponents.ITEM_NAME, Component.translatable("polis_atmos.survey_map"));
		generated.add(map);
		return generated;
	}

	/** Uncharted wells, other than heart wells, on this layer of the wells' dimension. */
	private static java.util.List<Well> rumoured(String dimension, int layer) {
		var rumoured = new ArrayList<Well>();
		var list = Wells.list();
		// A layer of -1 means the origin lies outside every layer.
		if (layer == -1 || !dimension.equals(list.dimension()))
			return rumoured;
		for (Well well : list.wells())
			if (well.layer() == layer && !Wells.heart(well) && !PolisApi.records().charted(well.id()))
				rumoured.add(well);
		return rumoured;
	}

	/** Marks the map with Moonlight's derrick when Moonlight is loaded, else with a red cross. */
	private static void markOn(Level level, ItemStack map, BlockPos mark) {
		// Reached by reflection, so Moonlight is never needed to build or run. Any failure falls
		// through to the red cross.
		if (net.neoforged.fml.ModList.get().isLoaded("moonlight")) {
			try {
				var helper = Class.forName("net.mehvahdjukaar.moonlight.api.map.MapHelper");
				var add = helper.getMethod("addTargetDecorationToItem", Level.class, ItemStack.class,
						BlockPos.class, ResourceLocation.class, int.class);
				// The method is static, so the receiver is null.
				add.invoke(null, level, map, mark, DERRICK, 0);
				return;
			} catch (ReflectiveOperationException | RuntimeException | LinkageError unreadable) {
				LOGGER.warn("oil: Moonlight would not mark a survey map, so it wears the red cross - {}",
						unreadable.toString());
			}
		}
		// Never leave a survey map unmarked.
		MapItemSavedData.addTargetDecoration(map, mark, "+", MapDecorationTypes.RED_X);
	}

	@Override
	public MapCodec<? extends SurveyMaps> codec() {
		return CODEC;
	}
}
