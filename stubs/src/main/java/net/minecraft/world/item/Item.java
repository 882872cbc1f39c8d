// Stand-in for Minecraft's Item: an item kind with its properties.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    @Override public Item asItem() { return this; }

    /** Called when a dropped stack of this item is destroyed (burnt, fallen into the void...). */
    public void onDestroyed(net.minecraft.world.entity.item.ItemEntity entity) {}

    /** Adds lines to the item's tooltip. */
    public void appendHoverText(ItemStack stack, TooltipContext context, java.util.List<net.minecraft.network.chat.Component> lines, TooltipFlag flag) {}

    /** What a tooltip is built with. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }

    public int getDefaultMaxStackSize() { return properties.maxStack; }

    public int getMaxDamage() { return properties.maxDamage; }

    /** The attribute modifiers the item gives where it is held or worn, as its properties set them. */
    public net.minecraft.world.item.component.ItemAttributeModifiers getDefaultAttributeModifiers() { return properties.attributes; }

    /** The item has hit an entity for its holder; true when that counts as using it as a weapon (a plain item: no). */
    public boolean hurtEnemy(ItemStack stack, net.minecraft.world.entity.LivingEntity target, net.minecraft.world.entity.LivingEntity attacker) {
        return false;
    }

    /** After a hit landed with the item: what the hit does to it (a plain item: nothing). */
    public void postHurtEnemy(ItemStack stack, net.minecraft.world.entity.LivingEntity target, net.minecraft.world.entity.LivingEntity attacker) {}

    public Holder.Reference<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.holderOf(this); }

    public String getDescriptionId() {
        var id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : id.toLanguageKey("item");
    }

    /** The block the player looks at, within reach, traced from the eyes. */
    public static net.minecraft.world.phys.BlockHitResult getPlayerPOVHitResult(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.level.ClipContext.Fluid fluid) {
        var eye = player.getEyePosition();
        var look = player.getLookAngle();
        // Samples every 0.05 blocks to a fixed 5-block reach and always reports UP; Minecraft
        // clips exactly to the player's interaction range.
        for (double t = 0; t <= 5.0; t += 0.05) {
            var at = eye.add(look.scale(t));
            var pos = net.minecraft.core.BlockPos.containing(at);
            var state = level.getBlockState(pos);
            // Any fluid mode but NONE stops at any fluid here; Minecraft's SOURCE_ONLY passes
            // flowing fluid.
            if (!state.isAir() && (state.getFluidState().isEmpty() || fluid != net.minecraft.world.level.ClipContext.Fluid.NONE)) {
                return new net.minecraft.world.phys.BlockHitResult(at, net.minecraft.core.Direction.UP, pos, false);
            }
        }
        var end = eye.add(look.scale(5.0));
        return net.minecraft.world.phys.BlockHitResult.miss(end, net.minecraft.core.Direction.UP, net.minecraft.core.BlockPos.containing(end));
    }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    /** The properties an item is built with. */
    public static class Properties {
        int maxStack = 64;
        int maxDamage;
        net.minecraft.world.item.component.ItemAttributeModifiers attributes = net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY;

        /** The attribute modifiers the item gives (a weapon's attack damage, a piece's armour). */
        public Properties attributes(net.minecraft.world.item.component.ItemAttributeModifiers attributes) {
            this.attributes = attributes;
            return this;
        }

        public Properties stacksTo(int max) {
            this.maxStack = max;
            return this;
        }

        public Properties durability(int damage) {
            this.maxDamage = damage;
            this.maxStack = 1;
            return this;
        }

        net.minecraft.world.food.FoodProperties food;

        /** A food: its stacks carry the food component from the start. */
        public Properties food(net.minecraft.world.food.FoodProperties food) {
            this.food = food;
            return this;
        }
    }

    /** A component every stack of this item has unless its own patch sets it (only food is stood in). */
    public Object defaultComponent(net.minecraft.core.component.DataComponentType<?> type) {
        return type == net.minecraft.core.component.DataComponents.FOOD ? properties.food : null;
    }

    /** This item, carried on the cursor, is clicked onto a slot: true when the item handled the click itself. */
    public boolean overrideStackedOnOther(ItemStack stack, net.minecraft.world.inventory.Slot slot, net.minecraft.world.inventory.ClickAction action,
            net.minecraft.world.entity.player.Player player) {
        return false;
    }

    /** Using the item in the air: a food is held up to eat; a plain item does nothing. */
    public net.minecraft.world.InteractionResultHolder<ItemStack> use(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // No hunger check here; Minecraft fails unless the player can eat.
        if (held.get(net.minecraft.core.component.DataComponents.FOOD) == null) return net.minecraft.world.InteractionResultHolder.pass(held);
        player.startUsingItem(hand);
        return net.minecraft.world.InteractionResultHolder.consume(held);
    }

    /** Using the item on a block, after the block had its say. */
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** NeoForge's hook: using the item on a block, before the block has its say. */
    public net.minecraft.world.InteractionResult onItemUseFirst(ItemStack stack, net.minecraft.world.item.context.UseOnContext context) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** Each tick the item sits in an entity's inventory. */
    public void inventoryTick(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity entity, int slot, boolean selected) {}

    /** Ticks the item can be held in use; 0 for an item that is not held in use. */
    public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity entity) {
        return stack.get(net.minecraft.core.component.DataComponents.FOOD) != null ? 32 : 0;
    }

    /**
     * NONE even for food here; Minecraft gives food EAT.
     */
    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }

    /** Each tick while held in use. */
    public void onUseTick(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity, ItemStack stack, int remaining) {}

    /** Let go before the use ran out. */
    public void releaseUsing(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity, int remaining) {}

    /** The use ran its full time; answers what is left in hand. */
    public ItemStack finishUsingItem(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity) {
        net.minecraft.world.food.FoodProperties food = stack.get(net.minecraft.core.component.DataComponents.FOOD);
        if (food == null) return stack;
        if (entity instanceof net.minecraft.world.entity.player.Player eater) {
            // No cap and no saturation here; Minecraft caps food at 20 and adds saturation.
            eater.getFoodData().setFoodLevel(eater.getFoodData().getFoodLevel() + food.nutrition());
        }
        stack.shrink(1);
        return stack;
    }

    public boolean isBarVisible(ItemStack stack) { return stack.isDamaged(); }

    public int getBarWidth(ItemStack stack) { return Math.round(13f - stack.getDamageValue() * 13f / Math.max(1, stack.getMaxDamage())); }

    public int getBarColor(ItemStack stack) { return 0x00FF00; }

    /** NeoForge's hook: whether swapping stacks in hand replays the equip animation. */
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return !oldStack.equals(newStack);
    }

    public net.minecraft.network.chat.MutableComponent getDescription() { return net.minecraft.network.chat.Component.translatable(getDescriptionId()); }
}
