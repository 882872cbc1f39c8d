// Stand-in for Minecraft's AdvancementNode: an advancement in the tree the client shows.
package net.minecraft.advancements;

public class AdvancementNode {
    private final AdvancementHolder holder;

    public AdvancementNode(AdvancementHolder holder) {
        this.holder = holder;
    }

    public AdvancementHolder holder() { return holder; }
}
