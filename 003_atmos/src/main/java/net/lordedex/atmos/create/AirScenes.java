/*
 * Builds the Ponder storyboards that AtmosPonder registers for the scrubber, air gauge, depot
 * board and lung pump. Each static method wraps the given builder in Create's CreateSceneBuilder,
 * titles the scene with a lang key and lays a square base plate. It then runs a fixed script:
 * reveal parts of the scene's structure, set kinetic speed, change block states and show captions,
 * with an idle after each step so the steps play in sequence. Every caption lasts SAY ticks and is
 * followed by a READ pause, and every machine that turns uses TURNING, so all five scenes keep one
 * pace.
 */
package net.lordedex.atmos.create;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.lordedex.atmos.registry.AtmosItems;

/** The Ponder scenes. */
final class AirScenes {

    private static final float TURNING = 32f; // kinetic speed of the shafts in every scene
    private static final int SAY = 70;        // how long a caption stays up
    /**
     * With SAY at 70 and READ at 80, each caption fades 10 ticks before the next step begins, so
     * no two captions in these scenes overlap.
     */
    private static final int READ = 80;       // pause after each caption

    private AirScenes() {}

    /** The scrubber: powering it, fitting a filter, and how an open door breaks the room. */
    static void scrubber(SceneBuilder builder, SceneBuildingUtil util) {
        // The wrapper adds Create's own scene instructions on top of the plain Ponder builder; the
        // first title argument matches the storyboard name this scene is registered under in
        // AtmosPonder.
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("scrubber", "polis_atmos.ponder.scrubber.header");
        // A 7x7 plate from the origin, so x and z run from 0 to 6 and (3,1,3) is the centre block
        // one layer above the plate.
        scene.configureBasePlate(0, 0, 7);
        scene.showBasePlate();
        scene.idle(10);

        BlockPos scrubber = util.grid().at(3, 1, 3);
        // Both the plate block directly under the scrubber and the scrubber itself are selected,
        // so the block beneath turns along with the machine.
        Selection turning = util.select().position(3, 0, 3).add(util.select().position(scrubber));

        // Only the scrubber appears at first; the blocks around it stay hidden until after the
        // filter step.
        scene.world().showSection(util.select().position(scrubber), Direction.DOWN);
        scene.idle(15);
        scene.overlay().showText(SAY).text("polis_atmos.ponder.scrubber.text_1")
                .pointAt(util.vector().blockSurface(scrubber, Direction.WEST)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);

        // Speed is applied only after the first caption, so the scrubber is first seen at rest and
        // then starts turning.
        scene.world().setKineticSpeed(turning, TURNING);
        scene.overlay().showText(SAY).text("polis_atmos.ponder.scrubber.text_2")
                .pointAt(util.vector().blockSurface(scrubber, Direction.WEST)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);

        // The right-click prompt with a pale filter in hand sits on top of the scrubber; the
        // 10-tick idle lets it show before the caption joins it.
        scene.overlay().showControls(util.vector().topOf(scrubber), Pointing.DOWN, SAY).rightClick()
                .withItem(new ItemStack(AtmosItems.FILTER_PALE.get()));
        scene.idle(10);
        scene.overlay().showText(SAY).text("polis_atmos.ponder.scrubber.text_3")
                .pointAt(util.vector().topOf(scrubber)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);

        // The room around the scrubber.
        scene.world().showSection(util.select().fromTo(1, 1, 1, 5, 3, 5)
                .substract(util.select().position(scrubber)), Direction.DOWN);
        scene.idle(20);
        // (2,2,1) lies in the z=1 row, the north edge of the box, so the caption points at its
        // north face.
        scene.overlay().showText(SAY).text("polis_atmos.ponder.scrubber.text_4")
                .pointAt(util.vector().blockSurface(util.grid().at(2, 2, 1), Direction.NORTH))
                .placeNearTarget().attachKeyFrame();
        scene.idle(READ);

        // An open door, then closed again.
        BlockPos doorLow = util.grid().at(4, 1, 1), doorHigh = util.grid().at(4, 2, 1);
        Selection door = util.select().fromTo(4, 1, 1, 4, 2, 1);
        scene.world().modifyBlock(doorLow,
                state -> state.setValue(BlockStateProperties.OPEN, true), false);
        scene.world().modifyBlock(doorHigh,
                state -> state.setValue(BlockStateProperties.OPEN, true), false);
        // The same selection serves as both the outline's key and its area, and the outline lasts
        // as long as the caption.
        scene.overlay().showOutline(PonderPalette.RED, door, door, SAY);
        scene.overlay().showText(SAY).text("polis_atmos.ponder.scrubber.text_5")
                .colored(PonderPalette.RED)
                .pointAt(util.vector().blockSurface(doorLow, Direction.NORTH)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);
        // The door is closed again straight after the pause, so the final step shows the room
        // shut.
        scene.world().modifyBlock(doorLow,
                state -> state.setValue(BlockStateProperties.OPEN, false), false);
        scene.world().modifyBlock(doorHigh,
                state -> state.setValue(BlockStateProperties.OPEN, false), false);

        scene.idle(10);
        // The goggles icon floats over (3,3,3), the top layer directly above the scrubber, with no
        // click prompt, and shows alongside the green caption.
        scene.overlay().showControls(util.vector().topOf(util.grid().at(3, 3, 3)), Pointing.DOWN, SAY)
                .withItem(new ItemStack(AllItems.GOGGLES.get()));
        scene.overlay().showText(SAY).text("polis_atmos.ponder.scrubber.text_6")
                .colored(PonderPalette.GREEN)
                .pointAt(util.vector().blockSurface(scrubber, Direction.WEST)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);
    }

    /** Which blocks in a wall let air through, and what replaces them. */
    static void whatLeaks(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("what_leaks", "polis_atmos.ponder.what_leaks.header");
        // The same 7x7 plate as the scrubber scene, with the scrubber again at the centre.
        scene.configureBasePlate(0, 0, 7);
        scene.showBasePlate();
        scene.idle(10);

        BlockPos scrubber = util.grid().at(3, 1, 3);
        BlockPos shaft = util.grid().at(5, 2, 3);
        BlockPos pane = util.grid().at(3, 2, 5);
        BlockPos chest = util.grid().at(1, 1, 3);

        // Here the whole box, scrubber included, appears in one step and is set turning at once,
        // so the scene goes straight to the walls.
        scene.world().showSection(util.select().fromTo(1, 1, 1, 5, 3, 5),
                Direction.DOWN);
        scene.world().setKineticSpeed(util.select().position(3, 0, 3)
                .add(util.select().position(scrubber)), TURNING);
        scene.idle(20);

        // The three outlined spots sit on three different sides: the shaft at x=5 (east), the pane
        // at z=5 (south) and the chest at x=1 (west); each later caption points at the matching
        // outer face.
        Selection holes = util.select().position(shaft).add(util.select().position(pane))
                .add(util.select().position(chest));
        scene.overlay().showOutline(PonderPalette.RED, holes, holes, SAY);
        scene.overlay().showText(SAY).text("polis_atmos.ponder.what_leaks.text_1")
                .colored(PonderPalette.RED)
                .pointAt(util.vector().blockSurface(pane, Direction.SOUTH)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);

        // Each outlined block is swapped in place, in the order it was listed, each with its own
        // green caption; the encased shaft is set on the X axis so it runs east to west through
        // the east side at (5,2,3).
        scene.world().setBlock(shaft, AllBlocks.ANDESITE_ENCASED_SHAFT.getDefaultState()
                .setValue(BlockStateProperties.AXIS, Direction.Axis.X), true);
        scene.overlay().showText(SAY).text("polis_atmos.ponder.what_leaks.text_2")
                .colored(PonderPalette.GREEN)
                .pointAt(util.vector().blockSurface(shaft, Direction.EAST)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);

        // The pane is replaced by a full glass block.
        scene.world().setBlock(pane, Blocks.GLASS.defaultBlockState(), true);
        scene.overlay().showText(SAY).text("polis_atmos.ponder.what_leaks.text_3")
                .colored(PonderPalette.GREEN)
                .pointAt(util.vector().blockSurface(pane, Direction.SOUTH)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);

        // The chest is replaced by a barrel facing east, toward the inside of the box.
        scene.world().setBlock(chest, Blocks.BARREL.defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.EAST), true);
        scene.overlay().showText(SAY).text("polis_atmos.ponder.what_leaks.text_4")
                .colored(PonderPalette.GREEN)
                .pointAt(util.vector().blockSurface(chest, Direction.WEST)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);

        // The last two captions carry no colour and point at the scrubber and at (3,3,3) above it,
        // ending the scene with no further block changes.
        scene.overlay().showText(SAY).text("polis_atmos.ponder.what_leaks.text_5")
                .pointAt(util.vector().blockSurface(scrubber, Direction.WEST)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);
        scene.overlay().showText(SAY).text("polis_atmos.ponder.what_leaks.text_6")
                .pointAt(util.vector().topOf(util.grid().at(3, 3, 3))).placeNearTarget().attachKeyFrame();
        scene.idle(READ);
    }

    /**
     * Shows the air gauge alone, then a comparator and lamp placed in a row to its west, with the
     * lamp lit by setting block states directly.
     */
    static void airGauge(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("air_gauge", "polis_atmos.ponder.air_gauge.header");
        // A 5x5 plate: gauge, comparator and lamp sit in the z=2 row at x=3, 2 and 1, each one
        // block west of the one before.
        scene.configureBasePlate(0, 0, 5);
        scene.showBasePlate();
        scene.idle(10);

        BlockPos gauge = util.grid().at(3, 1, 2);
        BlockPos comparator = util.grid().at(2, 1, 2);
        BlockPos lamp = util.grid().at(1, 1, 2);

        scene.world().showSection(util.select().position(gauge), Direction.DOWN);
        scene.idle(15);
        scene.overlay().showText(SAY).text("polis_atmos.ponder.air_gauge.text_1")
                .pointAt(util.vector().blockSurface(gauge, Direction.WEST)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);
        // This caption has no key frame, so it belongs to the same chapter as the first.
        scene.overlay().showText(SAY).text("polis_atmos.ponder.air_gauge.text_2")
                .pointAt(util.vector().topOf(gauge)).placeNearTarget();
        scene.idle(READ);

        // The comparator and lamp appear 5 ticks apart, in the order the signal travels.
        scene.world().showSection(util.select().position(comparator), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(lamp), Direction.DOWN);
        scene.idle(15);
        // The gauge powers the comparator; the comparator lights the lamp.
        scene.world().modifyBlock(comparator,
                state -> state.setValue(BlockStateProperties.POWERED, true), false);
        scene.world().modifyBlock(lamp, state -> state.setValue(BlockStateProperties.LIT, true), false);
        scene.effects().indicateRedstone(lamp);
        scene.overlay().showText(SAY).text("polis_atmos.ponder.air_gauge.text_3")
                .pointAt(util.vector().topOf(comparator)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);
        scene.overlay().showText(SAY).text("polis_atmos.ponder.air_gauge.text_4")
                .pointAt(util.vector().blockSurface(lamp, Direction.WEST)).placeNearTarget();
        scene.idle(READ);
    }

    /**
     * Shows a turning scrubber with the depot board one block to its west, then a goggles icon
     * over the board.
     */
    static void depotBoard(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("depot_board", "polis_atmos.ponder.depot_board.header");
        scene.configureBasePlate(0, 0, 5);
        scene.showBasePlate();
        scene.idle(10);

        // The board at (1,1,2) is one block west of the scrubber at (2,1,2); the block at (3,1,2),
        // east of the scrubber, is revealed between them without a caption.
        BlockPos scrubber = util.grid().at(2, 1, 2);
        BlockPos board = util.grid().at(1, 1, 2);
        scene.world().showSection(util.select().position(scrubber), Direction.DOWN);
        // Speed is set in the same tick the scrubber appears, so it is already turning when the
        // board arrives.
        scene.world().setKineticSpeed(util.select().position(2, 0, 2)
                .add(util.select().position(scrubber)), TURNING);
        scene.idle(5);
        scene.world().showSection(util.select().position(3, 1, 2), Direction.DOWN);
        scene.idle(10);
        scene.world().showSection(util.select().position(board), Direction.DOWN);
        scene.idle(15);

        scene.overlay().showText(SAY).text("polis_atmos.ponder.depot_board.text_1")
                .pointAt(util.vector().blockSurface(board, Direction.WEST)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);
        scene.overlay().showControls(util.vector().topOf(board), Pointing.DOWN, SAY)
                .withItem(new ItemStack(AllItems.GOGGLES.get()));
        scene.overlay().showText(SAY).text("polis_atmos.ponder.depot_board.text_2")
                .pointAt(util.vector().blockSurface(board, Direction.WEST)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);
        // The third caption has no key frame and points at the board's north face instead of its
        // west face.
        scene.overlay().showText(SAY).text("polis_atmos.ponder.depot_board.text_3")
                .pointAt(util.vector().blockSurface(board, Direction.NORTH)).placeNearTarget();
        scene.idle(READ);
    }

    /**
     * Reveals two blocks west of the pump, then the pump, then gives it speed and a right-click
     * prompt.
     */
    static void lungPump(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("lung_pump", "polis_atmos.ponder.lung_pump.header");
        scene.configureBasePlate(0, 0, 5);
        scene.showBasePlate();
        scene.idle(10);

        BlockPos pump = util.grid().at(2, 1, 2);

        // The blocks at (1,1,2) and (1,1,3) appear before the pump; the third caption later points
        // back at (1,1,2).
        scene.world().showSection(util.select().fromTo(1, 1, 2, 1, 1, 3), Direction.DOWN);
        scene.idle(10);
        scene.world().showSection(util.select().position(pump), Direction.DOWN);
        scene.idle(15);
        scene.overlay().showText(SAY).text("polis_atmos.ponder.lung_pump.text_1")
                .pointAt(util.vector().blockSurface(pump, Direction.NORTH)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);

        // The cog runs the pump.
        scene.world().setKineticSpeed(util.select().position(2, 0, 2)
                .add(util.select().position(pump)), TURNING);
        scene.overlay().showText(SAY).text("polis_atmos.ponder.lung_pump.text_2")
                .pointAt(util.vector().blockSurface(pump, Direction.NORTH)).placeNearTarget();
        scene.idle(READ);
        // No item is attached, so the prompt shows a right-click with an empty hand.
        scene.overlay().showControls(util.vector().topOf(pump), Pointing.DOWN, SAY).rightClick();
        scene.overlay().showText(SAY).text("polis_atmos.ponder.lung_pump.text_3")
                .pointAt(util.vector().topOf(util.grid().at(1, 1, 2))).placeNearTarget().attachKeyFrame();
        scene.idle(READ);
        // The last caption is red and points at the top of the pump.
        scene.overlay().showText(SAY).text("polis_atmos.ponder.lung_pump.text_4")
                .colored(PonderPalette.RED).pointAt(util.vector().topOf(pump)).placeNearTarget();
        scene.idle(READ);
    }
}
