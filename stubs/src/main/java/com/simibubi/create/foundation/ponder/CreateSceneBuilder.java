// Stand-in for Create's CreateSceneBuilder: a scene builder with Create's kinetic steps, over Ponder's.
package com.simibubi.create.foundation.ponder;

import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.Selection;

public class CreateSceneBuilder {
    private final SceneBuilder scene;

    public CreateSceneBuilder(SceneBuilder scene) {
        this.scene = scene;
    }

    public void title(String sceneId, String key) { scene.title(sceneId, key); }

    public void configureBasePlate(int xOffset, int zOffset, int size) { scene.configureBasePlate(xOffset, zOffset, size); }

    public void showBasePlate() { scene.showBasePlate(); }

    public void idle(int ticks) { scene.idle(ticks); }

    public CreateWorldInstructions world() { return new CreateWorldInstructions(scene.world()); }

    public SceneBuilder.OverlayInstructions overlay() { return scene.overlay(); }

    public SceneBuilder.EffectInstructions effects() { return scene.effects(); }

    /** Ponder's world steps, and the speed of kinetic blocks. */
    public static class CreateWorldInstructions {
        private final SceneBuilder.WorldInstructions world;

        CreateWorldInstructions(SceneBuilder.WorldInstructions world) {
            this.world = world;
        }

        public void showSection(Selection selection, net.minecraft.core.Direction fadeInDirection) { world.showSection(selection, fadeInDirection); }

        public void setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, boolean spawnParticles) {
            world.setBlock(pos, state, spawnParticles);
        }

        public void modifyBlock(net.minecraft.core.BlockPos pos, java.util.function.UnaryOperator<net.minecraft.world.level.block.state.BlockState> change,
                boolean spawnParticles) {
            world.modifyBlock(pos, change, spawnParticles);
        }

        /**
         * The body is empty in this stub, so nothing turns. In Create, this step sets the speed of
         * the kinetic block entities in the selection, so the scene shows them rotating.
         */
        public void setKineticSpeed(Selection selection, float speed) {}
    }
}
