// Stand-in for Minecraft's LocalPlayer: this client's player; it mirrors the integrated server's player (same UUID and profile, its inventory, and its position, look and health copied each client tick); its own messages go to the chat.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class LocalPlayer extends AbstractClientPlayer {
    private final ServerPlayer server;

    public LocalPlayer(ClientLevel level, ServerPlayer server) {
        super(level, server.getGameProfile());
        this.server = server;
        sync();
    }

    /** Copies the server player's place, look and health (the stand-in's stand-in for the game's movement packets). */
    public void sync() {
        setPos(server.getX(), server.getY(), server.getZ());
        setXRot(server.getXRot());
        setYRot(server.getYRot());
        setOnGround(server.onGround());
        setHealth(server.getHealth());
        tickCount = server.tickCount;
    }

    @Override public boolean isLocalPlayer() { return true; }

    /** The server player's data, as the game syncs it to its own client. */
    @Override public <T> T getData(net.neoforged.neoforge.attachment.AttachmentType<T> type) { return server.getData(type); }

    @Override public Inventory getInventory() { return server.getInventory(); }

    public ItemStack getMainHandItem() { return getInventory().getSelected(); }

    public ItemStack getOffhandItem() { return getInventory().offhand.get(0); }

    /** What is worn or held in a slot. */
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> getMainHandItem();
            case OFFHAND -> getOffhandItem();
            case FEET -> getInventory().armor.get(0);
            case LEGS -> getInventory().armor.get(1);
            case CHEST -> getInventory().armor.get(2);
            case HEAD -> getInventory().armor.get(3);
            default -> ItemStack.EMPTY;
        };
    }

    /**
     * The game reads the main arm from the options; this stub always answers right.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public boolean isSpectator() { return server.isSpectator(); }

    public boolean isCreative() { return server.getAbilities().instabuild; }

    /** A line in this client's chat. */
    public void sendSystemMessage(Component message) { Minecraft.getInstance().gui.getChat().addMessage(message); }

    /** A line over the hotbar, or in the chat. */
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) Minecraft.getInstance().gui.setOverlayMessage(message);
        else sendSystemMessage(message);
    }

    /** A sound at the player: accepted, and silent in the stand-in. */
    public void playSound(SoundEvent sound, float volume, float pitch) {}
}
