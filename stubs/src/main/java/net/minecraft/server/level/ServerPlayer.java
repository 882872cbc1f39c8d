// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection, messages and advancements.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final PlayerAdvancements advancements;
    private final List<Component> received = new ArrayList<>();
    private boolean spectator;
    private boolean sneaking;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.advancements = new PlayerAdvancements(this);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }

    public ServerLevel serverLevel() { return level(); }

    public PlayerAdvancements getAdvancements() { return advancements; }

    /** A chat line to this player: kept, and printed to the console. */
    public void sendSystemMessage(Component message) {
        received.add(message);
        System.out.println("[to " + getScoreboardName() + "] " + message.getString());
    }

    /** A line over the hotbar (action bar) or in chat. */
    public void displayClientMessage(Component message, boolean actionBar) {
        received.add(message);
        System.out.println((actionBar ? "[bar " : "[to ") + getScoreboardName() + "] " + message.getString());
    }

    /** Everything this player was sent as text, oldest first. */
    public List<Component> received() { return received; }

    public boolean hasPermissions(int level) { return server.getProfilePermissions(getGameProfile()) >= level; }

    public boolean isSpectator() { return spectator; }

    public void setSpectator(boolean spectator) { this.spectator = spectator; }

    public boolean isSecondaryUseActive() { return sneaking; }

    public void setShiftKeyDown(boolean sneaking) { this.sneaking = sneaking; }

    public ItemStack getMainHandItem() { return getInventory().getSelected(); }

    /** Moves the player, to another level if need be (the stand-in start posts the travel events). */
    public void teleportTo(ServerLevel to, double x, double y, double z, float yaw, float pitch) {
        Traveller hook = traveller;
        if (hook != null) hook.travel(this, to, x, y, z);
        else {
            setLevel(to);
            setPos(x, y, z);
        }
        setYRot(yaw);
        setXRot(pitch);
    }

    /** How a player moves in the stand-in game: set by the start, which posts the events moving causes. */
    public interface Traveller {
        void travel(ServerPlayer player, ServerLevel to, double x, double y, double z);
    }

    public static volatile Traveller traveller;

    private Component tabListName;
    private boolean tabListNamed;

    /** The name the tab list shows, as the mods dress it (TabListNameFormat); null for the plain name. */
    public Component getTabListDisplayName() {
        if (!tabListNamed) refreshTabListName();
        return tabListName;
    }

    /** Asks the mods for the tab-list name again, as the game does when one says it changed. */
    public void refreshTabListName() {
        tabListNamed = true;
        tabListName = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.TabListNameFormat(this)).getDisplayName();
    }

    /** A sound only this player hears; the stand-in has no speakers. */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    /** This player as a command source, at its op level; replies come as chat lines. */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(this::sendSystemMessage, position(), serverLevel(),
                server.getProfilePermissions(getGameProfile()), getScoreboardName(), server, this);
    }

    @Override public boolean isShiftKeyDown() { return isSecondaryUseActive(); }

    private final net.minecraft.stats.StatsCounter stats = new net.minecraft.stats.StatsCounter();

    public net.minecraft.stats.StatsCounter getStats() { return stats; }

    private net.minecraft.core.BlockPos respawnPosition;
    private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> respawnDimension = net.minecraft.world.level.Level.OVERWORLD;

    /** The bed or anchor the player respawns at, or null for the world spawn. */
    public net.minecraft.core.BlockPos getRespawnPosition() { return respawnPosition; }

    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> getRespawnDimension() { return respawnDimension; }

    /** Sets (or, with null, clears) the respawn point, unless PlayerSetSpawnEvent is cancelled. */
    public void setRespawnPosition(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, net.minecraft.core.BlockPos pos, float angle, boolean forced, boolean message) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerSetSpawnEvent(
                this, pos == null ? net.minecraft.world.level.Level.OVERWORLD : dimension, pos, forced)).isCanceled()) return;
        // The angle, forced flag and message are ignored here; Minecraft keeps the first two and
        // tells the player.
        this.respawnDimension = pos == null ? net.minecraft.world.level.Level.OVERWORLD : dimension;
        this.respawnPosition = pos;
    }

    /** The dimension it is in and the respawn point it set, beside what every player saves. */
    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Dimension", level().dimension().location().toString());
        if (respawnPosition == null) return;
        tag.putInt("SpawnX", respawnPosition.getX());
        tag.putInt("SpawnY", respawnPosition.getY());
        tag.putInt("SpawnZ", respawnPosition.getZ());
        // SpawnAngle and SpawnForced, which Minecraft also saves, are not written here.
        tag.putString("SpawnDimension", respawnDimension.location().toString());
    }

    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (!tag.contains("SpawnX")) return;
        respawnPosition = new net.minecraft.core.BlockPos(tag.getInt("SpawnX"), tag.getInt("SpawnY"), tag.getInt("SpawnZ"));
        respawnDimension = net.minecraft.resources.ResourceKey.create(net.minecraft.world.level.Level.DIMENSION_KEY,
                net.minecraft.resources.ResourceLocation.parse(tag.getString("SpawnDimension")));
    }

    /** Where to stand near a spawn point: the point itself, on top of the highest block of its column. */
    public net.minecraft.core.BlockPos adjustSpawnLocation(ServerLevel level, net.minecraft.core.BlockPos spawn) {
        int top = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, spawn.getX(), spawn.getZ());
        // Always the exact column here; Minecraft may pick a random spot within the spawn radius.
        return new net.minecraft.core.BlockPos(spawn.getX(), Math.max(top, spawn.getY()), spawn.getZ());
    }

    /** Opens a menu; the player's client opens its screen. */
    @Override public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        java.util.OptionalInt id = super.openMenu(provider);
        if (id.isPresent()) connection.openScreen(containerMenu, provider.getDisplayName());
        return id;
    }

    /** Closes the open menu; the client's screen of it closes too. */
    @Override public void closeContainer() {
        var closing = containerMenu;
        super.closeContainer();
        if (closing != containerMenu) connection.closeScreen(closing);
    }

    /** Attachments are read by the client straight from the server player in the stand-in. */
    public void syncData(java.util.function.Supplier<? extends net.neoforged.neoforge.attachment.AttachmentType<?>> type) {}
}
