// Stand-in for Minecraft's Options: the client settings the game reads, at their defaults, and the vanilla key mappings used.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public boolean hideGui;
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", InputConstants.Type.KEYSYM, 341, "key.categories.movement");
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<AttackIndicatorStatus> attackIndicator = new OptionInstance<>(AttackIndicatorStatus.CROSSHAIR);

    /** 0: as large as the window allows. */
    public OptionInstance<Integer> guiScale() { return guiScale; }

    public OptionInstance<Integer> renderDistance() { return renderDistance; }

    /** The field of view, in degrees. */
    public OptionInstance<Integer> fov() { return fov; }

    public OptionInstance<AttackIndicatorStatus> attackIndicator() { return attackIndicator; }

    /** Chunks seen around the player (single player: the setting itself). */
    public int getEffectiveRenderDistance() { return renderDistance.get(); }
}
