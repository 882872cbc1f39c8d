package net.lordedex.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.ResourceLocation;

/** Reads the advancements a player has completed, from the client's own synced copy of
 *  the book.
 *
 *  <p>{@link ClientAdvancements} only reports progress to its single listener, so this
 *  sets a listener to collect the finished ones and then clears the slot again. */
public final class AdvancementBook {

    private AdvancementBook() {}

    /** Every advancement under a namespace that the client's book counts as done. */
    public static Set<ResourceLocation> earned(String namespace) {
        Set<ResourceLocation> done = new HashSet<>();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Without a connection, such as at the title screen, the set comes back empty.
        if (connection == null) return done;
        ClientAdvancements book = connection.getAdvancements();
        // Setting a listener replays the book's current progress to it at once, so the set is
        // filled before this call returns.
        book.setListener(new ClientAdvancements.Listener() {
            @Override public void onUpdateAdvancementProgress(AdvancementNode node,
                                                               AdvancementProgress progress) {
                ResourceLocation id = node.holder().id();
                // Only an exact namespace match counts, and only progress that is fully done.
                if (progress.isDone() && id.getNamespace().equals(namespace)) done.add(id);
            }
            @Override public void onSelectedTabChanged(AdvancementHolder tab) {}
            @Override public void onAddAdvancementRoot(AdvancementNode node) {}
            @Override public void onRemoveAdvancementRoot(AdvancementNode node) {}
            @Override public void onAddAdvancementTask(AdvancementNode node) {}
            @Override public void onRemoveAdvancementTask(AdvancementNode node) {}
            @Override public void onAdvancementsCleared() {}
        });
        // Clearing the slot drops this collector, so the book no longer holds it or the set.
        book.setListener(null);
        return done;
    }
}
