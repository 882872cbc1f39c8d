package net.lordedex;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.resources.ResourceLocation;

/** Thin wrappers over the vanilla calls the mod uses. */
public final class Vanilla {
    private Vanilla() {}

    /** A resource location for the mod's own namespace. */
    public static ResourceLocation id(String path) {
        // Every id made here lives in the "polis" namespace, so id("x") names polis:x whatever the
        // package is called.
        return ResourceLocation.fromNamespaceAndPath("polis", path);
    }

    /** True when the stack carries no components beyond its prototype. */
    public static boolean plain(net.minecraft.world.item.ItemStack stack) {
        return stack.isComponentsPatchEmpty();
    }

    /** The item's default maximum stack size. */
    public static int maxStack(net.minecraft.world.item.Item item) {
        return item.getDefaultMaxStackSize();
    }

    /** Draws one of the mod's own icons at the given top-left, 16 pixels square. */
    public static void icon(net.minecraft.client.gui.GuiGraphics g, String name, int x, int y) {
        // The sprite is looked up as polis:icon/<name> and always drawn 16 by 16, whatever its
        // size in the atlas.
        g.blitSprite(Vanilla.id("icon/" + name), x, y, 16, 16);
    }

    /** The taller of the two vanilla status bar stacks, in pixel rows from the bottom of the screen. */
    public static int hudBars() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Taking the larger side lets something placed above it clear both stacks; left 49 and
        // right 39 gives 49.
        return Math.max(mc.gui.leftHeight, mc.gui.rightHeight);
    }

    /** A common-convention ingot tag. */
    public static net.minecraft.tags.TagKey<net.minecraft.world.item.Item> ingotTag(String metal) {
        // For example, ingotTag("copper") names the tag c:ingots/copper.
        return net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("c", "ingots/" + metal));
    }

    /** The copper bulb's click, used as the toll's sound. */
    public static net.minecraft.sounds.SoundEvent tollClick() {
        return net.minecraft.sounds.SoundEvents.COPPER_BULB_TURN_ON;
    }

    /** What the player is looking at, traced from the player's own point of view. */
    public static net.minecraft.world.phys.BlockHitResult aimedAt(net.minecraft.server.level.ServerPlayer who, net.minecraft.world.level.Level level, net.minecraft.world.level.ClipContext.Fluid through) {
        return net.minecraft.world.item.Item.getPlayerPOVHitResult(level, who, through);
    }

    /** Shuts a JDK HTTP client down at once. */
    public static void stop(java.net.http.HttpClient post) {
        post.shutdownNow();
    }

    /** Awards one criterion of an advancement to the player, by its advancement id; does nothing for an unknown id. */
    public static void award(net.minecraft.server.level.ServerPlayer who, net.minecraft.resources.ResourceLocation advancement, String criterion) {
        var holder = who.server.getAdvancements().get(advancement);
        // An id the server does not know is skipped rather than passed on as a null holder.
        if (holder != null) who.getAdvancements().award(holder, criterion);
    }

    /** A player head wearing the given profile. */
    public static net.minecraft.world.item.ItemStack head(com.mojang.authlib.GameProfile profile) {
        var head = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.PLAYER_HEAD);
        head.set(net.minecraft.core.component.DataComponents.PROFILE, new net.minecraft.world.item.component.ResolvableProfile(profile));
        return head;
    }

    /** Aims the container at one of the mod's loot tables and seeds it; false when the block entity is not a lootable container. */
    public static boolean loot(net.minecraft.world.level.block.entity.BlockEntity box, String table, long seed) {
        if (box instanceof net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity fillable) {
            // The table is always looked up in the polis namespace; loot(box, "chests/x", seed)
            // aims at polis:chests/x.
            fillable.setLootTable(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, id(table)));
            fillable.setLootTableSeed(seed);
            return true;
        }
        return false;
    }

    /** Clears the loot table, marking the container changed. */
    public static void unloot(net.minecraft.world.level.block.entity.BlockEntity box) {
        if (box instanceof net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity fillable) {
            fillable.setLootTable(null);
            // Marking the container changed lets the cleared table be saved with the block entity.
            fillable.setChanged();
        }
    }

    /** The skin a profile wears, from the skin manager's insecure lookup. */
    public static net.minecraft.resources.ResourceLocation skinOf(com.mojang.authlib.GameProfile profile) {
        return net.minecraft.client.Minecraft.getInstance().getSkinManager().getInsecureSkin(profile).texture();
    }

    /** The skin a tab entry wears. */
    public static net.minecraft.resources.ResourceLocation skinOf(PlayerInfo info) {
        return info.getSkin().texture();
    }

    /** The default skin for a uuid. */
    public static net.minecraft.resources.ResourceLocation defaultSkin(java.util.UUID id) {
        return net.minecraft.client.resources.DefaultPlayerSkin.get(id).texture();
    }

    /** The session-service profile with its properties filled, or null. */
    public static com.mojang.authlib.GameProfile filledProfile(java.util.UUID id, String name) {
        // The true flag asks the session service for signed properties; a null result from the
        // service gives null here.
        var result = net.minecraft.client.Minecraft.getInstance().getMinecraftSessionService().fetchProfile(id, true);
        return result == null ? null : result.profile();
    }

    /** Every advancement of a given namespace the player here has earned, as ids. */
    public static java.util.Set<net.minecraft.resources.ResourceLocation> earned(String namespace) {
        return net.lordedex.client.AdvancementBook.earned(namespace);
    }

    /** True for NeoForge fake players. */
    public static boolean fake(net.minecraft.world.entity.Entity entity) {
        return entity instanceof net.neoforged.neoforge.common.util.FakePlayer;
    }

    /** A block entity's NBT with full metadata, or null while it has no level. */
    public static net.minecraft.nbt.CompoundTag beTag(net.minecraft.world.level.block.entity.BlockEntity block) {
        var level = block.getLevel();
        // Saving needs the level's registry access, so a block entity not yet placed in a level
        // answers null.
        return level == null ? null : block.saveWithFullMetadata(level.registryAccess());
    }

    /** An item's saved form, or null for an empty stack. */
    public static net.minecraft.nbt.CompoundTag itemTag(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.Level level) {
        if (stack.isEmpty()) return null;
        // The save answers a general tag; anything other than a compound tag is answered as null.
        return stack.save(level.registryAccess()) instanceof net.minecraft.nbt.CompoundTag tag ? tag : null;
    }

    /** A stack as text, blank for an empty stack. */
    public static String stackText(net.minecraft.world.item.ItemStack stack, net.minecraft.core.RegistryAccess registries) {
        if (stack.isEmpty()) return "";
        // This text is what stackOf reads back, and blank stands for the empty stack in both
        // directions.
        return stack.save(registries) instanceof net.minecraft.nbt.CompoundTag tag ? tag.toString() : "";
    }

    /** The stack a saved piece of text describes, or the empty stack for blank or unreadable text. */
    public static net.minecraft.world.item.ItemStack stackOf(String text, net.minecraft.core.RegistryAccess registries) {
        if (text == null || text.isEmpty()) return net.minecraft.world.item.ItemStack.EMPTY;
        try {
            return net.minecraft.world.item.ItemStack.parseOptional(registries, net.minecraft.nbt.TagParser.parseTag(text));
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException unreadable) {
            // Malformed text makes the tag parser throw, and that is read as the empty stack
            // rather than passed to the caller.
            return net.minecraft.world.item.ItemStack.EMPTY;
        }
    }
}
