/*
 * The grease gun keeps seal lubricant in the GREASE data component, up to a fixed one-bucket
 * capacity. Clicking a block tries to refill it through TankFill. Tank exposes the same component
 * as an item fluid capability that takes only tagged lubricants. The durability bar and the
 * tooltip both read the held amount.
 */
package net.lordedex.atmos.tap;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.templates.FluidHandlerItemStack;
import net.lordedex.atmos.registry.AtmosComponents;
import net.lordedex.atmos.registry.AtmosItems;
import net.lordedex.atmos.registry.AtmosTags;

/**
 * The grease gun: a one-bucket tank of seal lubricant, exposed as an item
 * fluid capability.
 */
public final class GreaseGunItem extends Item {

    /**
     * Fixed at one bucket, unlike the torch, whose capacity comes from config.
     */
    public static final int CAPACITY_MB = 1_000;
    private static final int BAR_WIDTH = 13;
    private static final int BAR_COLOUR = 0x8A5A1E;

    public GreaseGunItem(Item.Properties properties) {
        super(properties);
    }

    public static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerItem(Capabilities.FluidHandler.ITEM,
                (stack, context) -> new Tank(stack),
                AtmosItems.GREASE_GUN.get());
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        // Passes the fixed capacity and the current amount so TankFill can work out how much fits.
        return TankFill.fromBlock(stack, context, CAPACITY_MB, held(stack),
                "polis_atmos.grease_gun.full", "polis_atmos.grease_gun.nothing");
    }

    private static int held(ItemStack stack) {
        // A stack without the component reads as 0 mB.
        SimpleFluidContent content = stack.getOrDefault(AtmosComponents.GREASE.get(), SimpleFluidContent.EMPTY);
        return content.isEmpty() ? 0 : content.getAmount();
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return held(stack) > 0;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // Example: 250 mB gives 13 × 250 / 1000 = 3.25, shown as 3 segments; the float division
        // keeps the fraction until rounding.
        return Math.round(BAR_WIDTH * held(stack) / (float) CAPACITY_MB);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return BAR_COLOUR;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        int held = held(stack);
        // Shows held and capacity, in mB.
        tooltipComponents.add(Component.translatable("item.polis_atmos.grease_gun.holds", held, CAPACITY_MB)
                .withStyle(ChatFormatting.GRAY));
        tooltipComponents.add(Component.translatable("item.polis_atmos.grease_gun.how").withStyle(ChatFormatting.GRAY));
    }

    /** The gun's fluid tank, accepting seal lubricants only. */
    static final class Tank extends FluidHandlerItemStack {
        Tank(ItemStack container) {
            // Reads and writes the same GREASE component as held(), so the bar and tooltip follow
            // capability fills.
            super(AtmosComponents.GREASE, container, CAPACITY_MB);
        }

        @Override
        public boolean canFillFluidType(FluidStack fluid) {
            // Only fluids in the lubricant tag can go in; isFluidValid applies the same tag.
            return fluid.is(AtmosTags.SEAL_LUBRICANT);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return stack.is(AtmosTags.SEAL_LUBRICANT);
        }
    }
}
