// Stand-in for Minecraft's ItemStack: an item, a count and the data components set on it.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private int damage;
    private final Map<DataComponentType<?>, Object> components = new IdentityHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { if (this != EMPTY) this.count = count; }

    public void shrink(int by) { setCount(count - by); }

    public void grow(int by) { setCount(count + by); }

    /**
     * A stack's MAX_STACK_SIZE component is ignored here; Minecraft honours it.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    public int getDamageValue() { return damage; }

    /**
     * Only negatives are clamped here; Minecraft also caps at the max damage.
     */
    public void setDamageValue(int damage) { this.damage = Math.max(0, damage); }

    /** The stack's MAX_DAMAGE when set (repairs and grades change it), else the item's durability. */
    public int getMaxDamage() {
        Integer max = get(net.minecraft.core.component.DataComponents.MAX_DAMAGE);
        return max != null ? max : getItem().getMaxDamage();
    }

    /**
     * UNBREAKABLE is not checked here; Minecraft treats such a stack as undamageable.
     */
    public boolean isDamageableItem() { return getMaxDamage() > 0; }

    /** The custom name when one is set, else the item name the stack carries, else the item's translated name. */
    public net.minecraft.network.chat.Component getHoverName() {
        var custom = get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        if (custom == null) custom = get(net.minecraft.core.component.DataComponents.ITEM_NAME);
        return custom != null ? custom : net.minecraft.network.chat.Component.translatable(getItem().getDescriptionId());
    }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return getItem().builtInRegistryHolder().is(tag); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) (components.containsKey(type) || isEmpty() ? components.get(type) : getItem().defaultComponent(type));
    }

    public <T> T set(DataComponentType<? super T> type, T value) {
        @SuppressWarnings("unchecked") T old = (T) (value == null ? components.remove(type) : components.put(type, value));
        return old;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    /** The data set on the stack beyond the item's own (the game's component patch), by kind. */
    public Map<DataComponentType<?>, Object> getComponentsPatch() { return java.util.Collections.unmodifiableMap(components); }

    /** True when no component was set beyond the item's own. */
    public boolean isComponentsPatchEmpty() { return components.isEmpty(); }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        copy.damage = damage;
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    /** The same item, count, damage and components: nothing about the stacks differs. */
    public static boolean matches(ItemStack a, ItemStack b) {
        return a.isEmpty() && b.isEmpty() || isSameItemSameComponents(a, b) && a.getCount() == b.getCount() && a.damage == b.damage;
    }

    /** A hit with this stack landed: whether the item counts it as used as a weapon. */
    public boolean hurtEnemy(net.minecraft.world.entity.LivingEntity target, net.minecraft.world.entity.player.Player attacker) {
        return getItem().hurtEnemy(this, target, attacker);
    }

    /** After a hit landed with this stack: what the hit does to it (a sword wears). */
    public void postHurtEnemy(net.minecraft.world.entity.LivingEntity target, net.minecraft.world.entity.player.Player attacker) {
        getItem().postHurtEnemy(this, target, attacker);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        // Damage is a field here, so stacks worn differently still match; in Minecraft damage is a
        // component and they do not.
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    /**
     * The stack as a tag: its id and count, its damage and custom name when it has them, and the data set on it whose
     * kind is saved (registered with a codec), by the kind's id, as JSON text.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Tag save(HolderLookup.Provider registries) {
        // An empty stack is saved here; Minecraft's save throws on one.
        CompoundTag tag = new CompoundTag();
        // Damage and name go at the top level here, components as JSON text; Minecraft writes them
        // all as NBT under components.
        tag.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(getItem())));
        tag.putInt("count", getCount());
        if (damage > 0) tag.putInt("damage", damage);
        var name = get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        if (name != null) tag.putString("custom_name", name.getString());
        CompoundTag saved = new CompoundTag();
        components.forEach((type, value) -> {
            var id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            com.mojang.serialization.Codec codec = type.codec();
            if (id != null && codec != null) codec.encodeStart(com.mojang.serialization.JsonOps.INSTANCE, value).result()
                    .ifPresent(json -> saved.putString(id.toString(), json.toString()));
        });
        if (!saved.isEmpty()) tag.put("components", saved);
        return tag;
    }

    /** A stack read back from {@link #save}, or EMPTY for an empty or unknown item. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        var id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || id.getPath().isEmpty() || !BuiltInRegistries.ITEM.containsKey(id)) return EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), tag.contains("count") ? tag.getInt("count") : 1);
        if (tag.contains("damage")) stack.setDamageValue(tag.getInt("damage"));
        if (tag.contains("custom_name")) {
            stack.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                    net.minecraft.network.chat.Component.literal(tag.getString("custom_name")));
        }
        CompoundTag saved = tag.getCompound("components");
        for (String key : saved.getAllKeys()) {
            DataComponentType type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.tryParse(key));
            if (type == null || type.codec() == null) continue;
            type.codec().parse(com.mojang.serialization.JsonOps.INSTANCE, com.google.gson.JsonParser.parseString(saved.getString(key))).result()
                    .ifPresent(value -> stack.set(type, value));
        }
        return stack;
    }

    @Override public String toString() { return getCount() + " " + getItem(); }

    /** Wears the stack by the amount, unless the player has infinite materials; at its max damage one breaks and onBreak hears of it. */
    public void hurtAndBreak(int amount, net.minecraft.server.level.ServerLevel level, net.minecraft.server.level.ServerPlayer player,
            java.util.function.Consumer<Item> onBreak) {
        if (!isDamageableItem() || amount <= 0) return;
        if (player != null && player.getAbilities().instabuild) return;
        // No Unbreaking here; Minecraft lets enchantments cut the amount first.
        int worn = getDamageValue() + amount;
        setDamageValue(worn);
        if (worn >= getMaxDamage()) {
            Item item = getItem();
            shrink(1);
            onBreak.accept(item);
        }
    }

    /** Wears the stack the entity holds or wears in the slot. */
    public void hurtAndBreak(int amount, net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.EquipmentSlot slot) {
        if (entity.level() instanceof net.minecraft.server.level.ServerLevel level) {
            // Breaking does nothing more here; Minecraft has the entity show the break in that
            // slot.
            hurtAndBreak(amount, level, entity instanceof net.minecraft.server.level.ServerPlayer player ? player : null, item -> {});
        }
    }

    /** The attribute modifiers, as NeoForge works them out: the stack's own, then what ItemAttributeModifierEvent's listeners make of them. */
    public net.minecraft.world.item.component.ItemAttributeModifiers getAttributeModifiers() {
        var own = get(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS);
        var event = new net.neoforged.neoforge.event.ItemAttributeModifierEvent(this,
                own == null || own.modifiers().isEmpty() ? getItem().getDefaultAttributeModifiers() : own);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        return event.build();
    }

    public ItemStack(net.minecraft.core.Holder<Item> item) {
        this(item.value());
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        @SuppressWarnings("unchecked") T old = (T) components.remove(type);
        return old;
    }

    public boolean isDamaged() { return isDamageableItem() && damage > 0; }

    /** NeoForge's item capabilities: what the registered provider gives for this stack, or null. */
    public <T> T getCapability(net.neoforged.neoforge.capabilities.ItemCapability<T, Void> capability) {
        return capability.getCapability(this, null);
    }

    /** Takes count off this stack into a new one. */
    public ItemStack split(int count) {
        int taken = Math.min(count, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    /** Uses up count, unless the entity is a creative player. */
    public void consume(int count, net.minecraft.world.entity.LivingEntity entity) {
        if (!(entity instanceof net.minecraft.world.entity.player.Player player) || !player.hasInfiniteMaterials()) shrink(count);
    }

    /** A stack read back from a tag, when its item is known. */
    public static java.util.Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return java.util.Optional.empty();
        ItemStack stack = parseOptional(registries, compound);
        return stack.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(stack);
    }
}
