// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mods play.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    /**
     * The game registers each of these sounds, and this stub registers none; its three holders are
     * direct ones, not bound to any registry.
     */
    public static final net.minecraft.core.Holder<SoundEvent> NOTE_BLOCK_PLING = net.minecraft.core.Holder.direct(event("block.note_block.pling"));
    public static final SoundEvent VILLAGER_NO = event("entity.villager.no");
    public static final SoundEvent COPPER_BULB_TURN_ON = event("block.copper_bulb.turn_on");

    private static SoundEvent event(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(name));
    }

    public static final SoundEvent AMETHYST_BLOCK_CHIME = event("block.amethyst_block.chime");
    public static final SoundEvent BELL_BLOCK = event("block.bell.use");
    public static final SoundEvent BOOK_PAGE_TURN = event("item.book.page_turn");
    public static final SoundEvent UI_LOOM_TAKE_RESULT = event("ui.loom.take_result");
    public static final net.minecraft.core.Holder<SoundEvent> UI_BUTTON_CLICK = net.minecraft.core.Holder.direct(event("ui.button.click"));

    public static final SoundEvent PLAYER_ATTACK_SWEEP = event("entity.player.attack.sweep");
    public static final SoundEvent GRINDSTONE_USE = event("block.grindstone.use");
    public static final SoundEvent SMITHING_TABLE_USE = event("block.smithing_table.use");
    public static final SoundEvent BOOK_PUT = event("item.book.put");
    public static final SoundEvent ANVIL_LAND = event("block.anvil.land");
    public static final SoundEvent BUCKET_EMPTY = event("item.bucket.empty");
    public static final SoundEvent UI_CARTOGRAPHY_TABLE_TAKE_RESULT = event("ui.cartography_table.take_result");
    public static final net.minecraft.core.Holder<SoundEvent> ARMOR_EQUIP_LEATHER = net.minecraft.core.Holder.direct(event("item.armor.equip_leather"));
}
