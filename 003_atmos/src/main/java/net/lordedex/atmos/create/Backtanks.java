package net.lordedex.atmos.create;

import com.simibubi.create.content.equipment.armor.BacktankUtil;
import com.simibubi.create.content.equipment.armor.DivingHelmetItem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.fluids.FluidType;
import net.lordedex.atmos.air.TankRule;

/**
 * Create's backtanks used as the player's air supply. The spend decision lives in {@link TankRule};
 * this class only reads Create's state and passes it in.
 */
public final class Backtanks {

    private Backtanks() {}

    /** Is a diving helmet worn, with air left in some backtank? */
    public static boolean breathing(ServerPlayer player) {
        // True only when a helmet is worn and at least one backtank has air left.
        return DivingHelmetItem.isWornBy(player) && !BacktankUtil.getAllWithAir(player).isEmpty();
    }

    /** Pay a second's worth of air out of the first tank that has air, if {@link TankRule} says we spend. */
    public static void spendOneSecond(ServerPlayer player) {
        List<ItemStack> tanks = BacktankUtil.getAllWithAir(player);
        // The tank list is read once and shared by the decision and the spend. get(0) throws on an
        // empty list, so weSpend must answer false when its second argument is false.
        if (TankRule.weSpend(DivingHelmetItem.isWornBy(player), !tanks.isEmpty(), createSpends(player, tanks)))
            BacktankUtil.consumeAir(player, tanks.get(0), 1);
    }

    /** Total air across all backtanks, in seconds. */
    public static int secondsLeft(ServerPlayer player) {
        int air = 0;
        // Sums air over every tank that has any. The result is 0 when there are none.
        for (ItemStack tank : BacktankUtil.getAllWithAir(player)) air += BacktankUtil.getAir(tank);
        return air;
    }

    /** Whether Create itself would spend air this second. */
    private static boolean createSpends(ServerPlayer player, List<ItemStack> tanks) {
        // The helmet counts as fireproof only if it carries the FIRE_RESISTANT component.
        boolean helmetFireproof = DivingHelmetItem.getWornItem(player).has(DataComponents.FIRE_RESISTANT);
        // One fireproof tank among several is enough.
        boolean tankFireproof = tanks.stream().anyMatch(t -> t.has(DataComponents.FIRE_RESISTANT));
        return TankRule.createSpends(player.isInLava(), helmetFireproof, tankFireproof, canBreathe(player));
    }

    /**
     * Can the player breathe without the suit: eyes in air or a bubble column, or else water
     * breathing, a fluid that cannot drown them, or invulnerability.
     */
    private static boolean canBreathe(ServerPlayer player) {
        FluidType eyes = player.getEyeInFluidType();
        // The block at eye height, floored to the grid, used for the bubble-column test.
        BlockPos head = BlockPos.containing(
                player.getX(), player.getEyeY(), player.getZ());
        // A bubble column is tested by block because the fluid type at the eyes there is water,
        // which would not count as air.
        if (eyes.isAir() || player.level().getBlockState(head).is(Blocks.BUBBLE_COLUMN))
            return true;
        return MobEffectUtil.hasWaterBreathing(player)
                || !player.canDrownInFluidType(eyes) || player.getAbilities().invulnerable;
    }
}
