package net.lordedex.land;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.lordedex.Vanilla;
import net.lordedex.api.DarkZone;
import net.lordedex.api.PolisApi;

/**
 * Applies {@link ZoneLoot} to loot as the game rolls it, using item tags.
 */
public final class ZoneLootRoll {

	private static final Map<ZoneLoot.Group, TagKey<Item>> TAGS = new EnumMap<>(ZoneLoot.Group.class);

	private ZoneLootRoll() { }

	/** Whether stone is in the safe tag, taken as a sign that the loot tags are present. */
	public static boolean listed() {
		return Items.STONE.builtInRegistryHolder().is(SAFE);
	}

	/**
	 * The tag questions asked of item stacks.
	 */
	private static final ZoneLoot.Tags<ItemStack> STACKS = new ZoneLoot.Tags<>() {
		// STACKS reads the tag fields only when called, so it can be built before they are
		// assigned.
		@Override
		public boolean in(ItemStack stack, ZoneLoot.Group group) {
			TagKey<Item> tag = switch (group) {
				case SAFE -> SAFE;
				case DARK_VANILLA -> DARK_VANILLA;
				case JUNK -> JUNK;
				case NEVER -> NEVER;
			};
			return stack.getItem().builtInRegistryHolder().is(tag);
		}

		@Override
		public boolean vanilla(ItemStack stack) {
			// Vanilla means the item's id is in the minecraft namespace.
			return "minecraft".equals(
				stack.getItem().builtInRegistryHolder().key().location().getNamespace()
			);
		}

		@Override
		public boolean deeper(ItemStack stack, int layer) {
			// Index 0 holds the safe place's tag, so layer -1 maps to 0. A layer outside the array
			// has nothing deeper.
			int at = layer + 1;
			return at >= 0 && at < DEEPER.length && stack.getItem().builtInRegistryHolder().is(DEEPER[at]);
		}
	};

	/** Dimension keys as strings, cached. */
	private static final Map<ResourceKey<Level>, String> DIMENSIONS = new ConcurrentHashMap<>();

	/**
	 * Removes, in place, the stacks {@link ZoneLoot} does not keep at the layer of the loot's origin. Only judged tables with an origin and without a block state or damage source are touched, only when the tags are present, and never in a dimension whose window is elsewhere.
	 */
	public static void apply(ObjectArrayList<ItemStack> loot, LootContext context) {
		if (loot.isEmpty()) {
			return;
		}
		ResourceLocation table = context.getQueriedLootTableId();
		if (table == null || !ZoneLoot.judged(table.getPath())) {
			return;
		}
		Vec3 origin = context.getParamOrNull(LootContextParams.ORIGIN);
		// Loot rolled with a block state or a damage source is left as is.
		if (origin == null || context.hasParam(LootContextParams.BLOCK_STATE) || context.hasParam(LootContextParams.DAMAGE_SOURCE)) {
			return;
		}
		// Without the tags, no vanilla item would be kept in the dark and nothing at all at the
		// safe place, so the loot is left alone.
		if (!listed()) {
			return;
		}
		// The string form of each dimension key is built only once.
		String dimension = DIMENSIONS.computeIfAbsent(
			context.getLevel().dimension(),
			key -> key.location().toString()
		);
		DarkZone zone = PolisApi.server();
		if (zone.elsewhere(dimension)) {
			return;
		}
		// The coordinates are floored before the cast so that negative ones fall to the block they
		// lie in: -0.5 becomes -1, not 0.
		int layer = zone.layerAt(dimension, (int) Math.floor(origin.x), (int) Math.floor(origin.z));
		int size = loot.size();
		int kept = 0;
		// Kept stacks move forward in order and the tail is cut off: keeping a and c of [a, b, c]
		// leaves [a, c].
		for (int i = 0; i < size; i++) {
			ItemStack stack = loot.get(i);
			if (ZoneLoot.keeps(stack, STACKS, layer)) {
				loot.set(kept++, stack);
			}
		}
		if (kept < size) {
			loot.size(kept);
		}
	}

	static {
		// Static initializers run in textual order. This block must stay above the fields that
		// read TAGS, or those fields would be null.
		for (ZoneLoot.Group group : ZoneLoot.Group.values()) {
			TAGS.put(group, TagKey.create(Registries.ITEM, Vanilla.id(group.path())));
		}
	}

	private static final TagKey<Item> SAFE = TAGS.get(ZoneLoot.Group.SAFE);
	private static final TagKey<Item> DARK_VANILLA = TAGS.get(ZoneLoot.Group.DARK_VANILLA);
	private static final TagKey<Item> JUNK = TAGS.get(ZoneLoot.Group.JUNK);
	private static final TagKey<Item> NEVER = TAGS.get(ZoneLoot.Group.NEVER);
	private static final TagKey<Item>[] DEEPER = deeperTags();

	/** One deeper-than tag per layer, starting with the safe place at index 0. */
	@SuppressWarnings("unchecked")
	private static TagKey<Item>[] deeperTags() {
		TagKey<Item>[] tags = (TagKey<Item>[]) new TagKey[DarkZone.LAYER_WORDS.size() + 1];
		for (int layer = -1; layer < DarkZone.LAYER_WORDS.size(); layer++) {
			tags[layer + 1] = TagKey.create(Registries.ITEM, Vanilla.id(ZoneLoot.DEEPER + ZoneLoot.place(layer)));
		}
		return tags;
	}
}
