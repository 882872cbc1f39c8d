// Stand-in for Minecraft's PlayerAdvancements: the criteria one player has earned; a finished advancement is announced.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();
    /** The player's client, told of each change (set when the player has one). */
    private BiConsumer<AdvancementHolder, AdvancementProgress> client;

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder, h -> new AdvancementProgress(h.value().criteria()));
    }

    /** Grants one criterion; true when it was not yet granted. A finished advancement is announced in chat. */
    public boolean award(AdvancementHolder holder, String criterion) {
        AdvancementProgress p = getOrStartProgress(holder);
        boolean done = p.isDone();
        if (!p.grantProgress(criterion)) return false;
        // Always announced here; Minecraft announces only when the advancement's display asks for
        // it and the gamerule allows.
        if (!done && p.isDone()) {
            player.server.broadcast(Component.literal(player.getScoreboardName() + " has made the advancement [")
                    .append(holder.value().title()).append("]"));
        }
        if (client != null) client.accept(holder, p);
        return true;
    }

    /** Whether the advancement is finished. */
    public boolean done(AdvancementHolder holder) { return getOrStartProgress(holder).isDone(); }

    public void client(BiConsumer<AdvancementHolder, AdvancementProgress> client) {
        this.client = client;
        if (client != null) progress.forEach(client);
    }
}
