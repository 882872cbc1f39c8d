// Stand-in for Minecraft's ClientAdvancements: the advancements the server told the client about, and who listens.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;

public class ClientAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();
    private Listener listener;

    /** Sets the listener, first telling it the progress known so far. */
    public void setListener(Listener listener) {
        this.listener = listener;
        // Unlike the game, the listener here hears only progress: never the selected tab, roots or
        // tasks.
        if (listener != null) progress.forEach((holder, p) -> listener.onUpdateAdvancementProgress(new AdvancementNode(holder), p));
    }

    /** The server's update of one advancement's progress (the stand-in's connection calls this). */
    public void update(AdvancementHolder holder, AdvancementProgress p) {
        progress.put(holder, p);
        if (listener != null) listener.onUpdateAdvancementProgress(new AdvancementNode(holder), p);
    }

    /** Hears the advancement tree change. */
    public interface Listener {
        void onUpdateAdvancementProgress(AdvancementNode node, AdvancementProgress progress);

        void onSelectedTabChanged(AdvancementHolder tab);

        void onAddAdvancementRoot(AdvancementNode node);

        void onRemoveAdvancementRoot(AdvancementNode node);

        void onAddAdvancementTask(AdvancementNode node);

        void onRemoveAdvancementTask(AdvancementNode node);

        void onAdvancementsCleared();
    }
}
