// Stand-in for Ponder's SceneBuilder: builds a scene's steps; the stand-in records its title, its texts and how long it runs.
package net.createmod.ponder.api.scene;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class SceneBuilder {
    private String id = "";
    private String titleKey = "";
    private final List<String> texts = new ArrayList<>();
    private int ticks;

    public String id() { return id; }

    public String titleKey() { return titleKey; }

    /** The lang keys of the texts shown, in order. */
    public List<String> texts() { return texts; }

    public int ticks() { return ticks; }

    public void title(String sceneId, String key) {
        this.id = sceneId;
        this.titleKey = key;
    }

    public void configureBasePlate(int xOffset, int zOffset, int size) {}

    public void showBasePlate() {}

    public void idle(int ticks) { this.ticks += ticks; }

    public WorldInstructions world() { return new WorldInstructions(); }

    public OverlayInstructions overlay() { return new OverlayInstructions(); }

    public EffectInstructions effects() { return new EffectInstructions(); }

    /**
     * World instructions have empty bodies and change no blocks, where Ponder's add scene steps
     * that show, place or alter them.
     */
    public class WorldInstructions {
        public void showSection(Selection selection, Direction fadeInDirection) {}

        public void setBlock(BlockPos pos, BlockState state, boolean spawnParticles) {}

        public void modifyBlock(BlockPos pos, UnaryOperator<BlockState> change, boolean spawnParticles) {}
    }

    public class OverlayInstructions {
        public TextElementBuilder showText(int duration) { return new TextElementBuilder(); }

        public InputElementBuilder showControls(Vec3 at, Pointing direction, int duration) { return new InputElementBuilder(); }

        public void showOutline(PonderPalette colour, Object slot, Selection selection, int duration) {}
    }

    public class EffectInstructions {
        public void indicateRedstone(BlockPos pos) {}
    }

    /**
     * Only text() records anything; the other calls ignore their arguments, where Ponder's set the
     * text's anchor, placement, key frame and colour.
     */
    public class TextElementBuilder {
        public TextElementBuilder text(String key) {
            texts.add(key);
            return this;
        }

        public TextElementBuilder pointAt(Vec3 at) { return this; }

        public TextElementBuilder placeNearTarget() { return this; }

        public TextElementBuilder attachKeyFrame() { return this; }

        public TextElementBuilder colored(PonderPalette colour) { return this; }
    }

    public class InputElementBuilder {
        public InputElementBuilder rightClick() { return this; }

        public InputElementBuilder withItem(ItemStack stack) { return this; }
    }
}
