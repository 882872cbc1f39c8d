/*
 * Hands each generated loot list to ZoneLootRoll.apply and returns that same list, so the result
 * is whatever the roll leaves in it. The codec must be registered before the modifier can be
 * decoded, which needs register to be called with the mod event bus.
 */
package net.lordedex.loot;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.lordedex.land.ZoneLootRoll;

/** The {@code polis:zone_filter} loot modifier; hands generated loot to {@link ZoneLootRoll}. */
public final class ZoneFilter extends LootModifier {

  /**
   * The codec holds only the conditions inherited from LootModifier; there are no further fields.
   */
  public static final MapCodec<ZoneFilter> CODEC =
      RecordCodecBuilder.mapCodec(inst -> codecStart(inst).apply(inst, ZoneFilter::new));

  private static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> SERIALIZERS =
      DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "polis");
  static {
    // The static block only queues the entry under the polis namespace; it takes effect once
    // register attaches SERIALIZERS to the bus.
    SERIALIZERS.register("zone_filter", () -> CODEC);
  }

  public ZoneFilter(LootItemCondition[] conditions) {
    super(conditions);
  }

  public static void register(IEventBus modBus) {
    SERIALIZERS.register(modBus);
  }

  @Override
  protected ObjectArrayList<ItemStack> doApply(
      ObjectArrayList<ItemStack> loot, LootContext context) {
    // The list object is returned unchanged, so changes made in place are kept.
    ZoneLootRoll.apply(loot, context);
    return loot;
  }

  @Override
  public MapCodec<? extends IGlobalLootModifier> codec() {
    return CODEC;
  }
}
