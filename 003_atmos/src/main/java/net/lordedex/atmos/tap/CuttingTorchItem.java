/*
 * The torch keeps its cutting gas in the TORCH_GAS data component. Refills come from clicked
 * blocks through TankFill, and from other fluid handlers through Tank. Clicking a wellhead records
 * it in TARGETS under the player's UUID and starts a continuous use. Each use tick, the client
 * draws flame where the player aims and the server checks the target and aim, then asks the
 * wellhead to cut. The cut ends when the wellhead stops answering GOING, when the target is gone,
 * or when the player releases. TARGETS is static, so every torch on the server shares it.
 */
package net.lordedex.atmos.tap;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.templates.FluidHandlerItemStack;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.registry.AtmosComponents;
import net.lordedex.atmos.registry.AtmosItems;
import net.lordedex.atmos.registry.AtmosTags;

/**
 * The cutting torch: holds cutting gas and is held on a wellhead to cut it.
 */
public final class CuttingTorchItem extends Item {

    /**
     * Far longer than any cut, so the use never runs out by itself; onUseTick and releaseUsing end
     * it instead.
     */
    private static final int USE_TICKS = 72_000;
    private static final int SPARK_TICKS = 4;
    /**
     * Package-visible; here it spaces the aim reminder to one message every ten game ticks.
     */
    static final int TELL_TICKS = 10;
    /** Cooldown after a cut stops. */
    private static final int REST_TICKS = 40;
    private static final int BAR_WIDTH = 13;
    private static final int BAR_COLOUR = 0xD9A23A;

    /** The wellhead each player started cutting, cleared on release or when the cut stops. */
    private static final Map<UUID, BlockPos> TARGETS = new ConcurrentHashMap<>();

    public CuttingTorchItem(Item.Properties properties) {
        super(properties);
    }

    public static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerItem(Capabilities.FluidHandler.ITEM,
                (stack, context) -> new Tank(stack),
                AtmosItems.CUTTING_TORCH.get());
    }

    /** The gas held, in mB. */
    public static int gas(ItemStack stack) {
        // A stack with no gas component falls back to EMPTY, so a fresh torch reads 0 mB.
        SimpleFluidContent content = stack.getOrDefault(AtmosComponents.TORCH_GAS.get(), SimpleFluidContent.EMPTY);
        return content.isEmpty() ? 0 : content.getAmount();
    }

    /**
     * Takes mB from the tank: an amount the tank holds is paid, an amount it
     * does not is left untouched and refused.
     */
    static boolean burn(ItemStack stack, int mb) {
        // A zero or negative amount costs nothing and succeeds without touching the stack.
        if (mb <= 0) {
            return true;
        }
        SimpleFluidContent content = stack.getOrDefault(AtmosComponents.TORCH_GAS.get(), SimpleFluidContent.EMPTY);
        // All or nothing: a partial charge is refused and the stack keeps what it had.
        if (content.isEmpty() || content.getAmount() < mb) {
            return false;
        }
        int left = content.getAmount() - mb;
        // Since the amount is at least mb here, this branch means exactly empty; the component is
        // removed rather than stored at zero.
        if (left <= 0) {
            stack.remove(AtmosComponents.TORCH_GAS.get());
        } else {
            // The held content is copied into a FluidStack so the fluid type stays the same; only
            // the amount changes before it is written back.
            FluidStack rest = content.copy();
            rest.setAmount(left);
            stack.set(AtmosComponents.TORCH_GAS.get(), SimpleFluidContent.copyOf(rest));
        }
        return true;
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        // Tries to fill from the clicked block first, capped by the configured torch capacity and
        // given the current amount.
        return TankFill.fromBlock(stack, context, AtmosConfig.torchGasMb(),
                gas(stack), "polis_atmos.cutting_torch.full", "polis_atmos.cutting_torch.nothing");
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Only a wellhead block entity starts a cut; anything else passes so other interactions
        // can run.
        if (player != null && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof WellheadBlockEntity) {
            if (!context.getLevel().isClientSide) {
                // The target lives only on the server; both sides start using so the use ticks run
                // on each.
                TARGETS.put(player.getUUID(), context.getClickedPos().immutable());
            }
            player.startUsingItem(context.getHand());
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return USE_TICKS;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        if (!(entity instanceof Player player)) {
            return;
        }
        // Re-aimed every tick, because the player can look away mid-cut.
        BlockHitResult pov = getPlayerPOVHitResult(level, player, ClipContext.Fluid.NONE);
        BlockPos aimed = pov.getType() == HitResult.Type.BLOCK ? pov.getBlockPos() : null;
        if (level.isClientSide) {
            // No gas, no flame, unless in creative.
            boolean lit = gas(stack) > 0 || player.getAbilities().instabuild;
            // remaining counts down by one each tick, so flames show every fourth tick, and only
            // on a cuttable wellhead.
            if (aimed != null && remaining % SPARK_TICKS == 0 && lit && level.getBlockEntity(aimed) instanceof WellheadBlockEntity head && head.cuttable()) {
                level.addParticle(ParticleTypes.FLAME, pov.getLocation().x, pov.getLocation().y, pov.getLocation().z, 0, 0.02, 0);
                level.addParticle(ParticleTypes.SMALL_FLAME, pov.getLocation().x, pov.getLocation().y, pov.getLocation().z, 0, 0.05, 0);
            }
            return;
        }
        if (!(player instanceof ServerPlayer cutter)) {
            return;
        }
        BlockPos target = TARGETS.get(cutter.getUUID());
        // No target means it was released or cleared; a target with no wellhead means the block is
        // gone. Either way the use stops.
        if (target == null || !(level.getBlockEntity(target) instanceof WellheadBlockEntity wellhead)) {
            cutter.stopUsingItem();
            return;
        }
        if (!target.equals(aimed)) {
            // Aimed away from the wellhead: remind the player now and then, keep the use going.
            if (level.getGameTime() % TELL_TICKS == 0) {
                cutter.displayClientMessage(Component.translatable("polis_atmos.wellhead.cut_aim")
                        .withStyle(ChatFormatting.YELLOW), true);
            }
            return;
        }
        // Any stroke result other than GOING ends the cut: the target is dropped, use stops and
        // the torch rests for REST_TICKS.
        if (wellhead.cutBy(cutter, stack) != WellheadBlockEntity.Stroke.GOING) {
            TARGETS.remove(cutter.getUUID());
            cutter.stopUsingItem();
            cutter.getCooldowns().addCooldown(this, REST_TICKS);
        }
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        if (!level.isClientSide) {
            // Only the server holds a target, so only the server clears it.
            TARGETS.remove(entity.getUUID());
        }
    }

    /** No re-equip animation while the same item stays in the same slot. */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // isSameItem ignores components, so gas drawn during a cut does not count as a new item.
        return slotChanged || !ItemStack.isSameItem(oldStack, newStack);
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return gas(stack) > 0;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // Example with 1000 mB capacity: 500 mB gives round(6.5) = 7 of 13. Math.max keeps a zero
        // capacity from dividing by zero, and Math.min caps the bar if the held gas exceeds a
        // lowered configured capacity.
        return Math.min(BAR_WIDTH, Math.round((float) (BAR_WIDTH * gas(stack)) / Math.max(1, AtmosConfig.torchGasMb())));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return BAR_COLOUR;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        int held = gas(stack);
        tooltipComponents.add(Component.translatable("item.polis_atmos.cutting_torch.gas", held, AtmosConfig.torchGasMb())
                .withStyle(ChatFormatting.GRAY));
        // A non-positive rate yields -1, and the minutes line is then left out.
        int minutes = CutRule.minutesOfGas(held, AtmosConfig.cutGasMbPerMinute());
        if (minutes >= 0) {
            tooltipComponents.add(Component.translatable("item.polis_atmos.cutting_torch.gas_minutes", minutes)
                    .withStyle(ChatFormatting.GRAY));
        }
        tooltipComponents.add(Component.translatable("item.polis_atmos.cutting_torch.how").withStyle(ChatFormatting.GRAY));
    }

    /** The torch's fluid tank, accepting cutting gas only. */
    static final class Tank extends FluidHandlerItemStack {
        Tank(ItemStack container) {
            // Capacity is read from config each time a tank is built, so it follows config
            // changes.
            super(AtmosComponents.TORCH_GAS, container, AtmosConfig.torchGasMb());
        }

        @Override
        public boolean canFillFluidType(FluidStack fluid) {
            // Only fluids in the cutting-gas tag can go in; isFluidValid applies the same tag.
            return fluid.is(AtmosTags.CUTTING_GAS);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return stack.is(AtmosTags.CUTTING_GAS);
        }
    }
}
