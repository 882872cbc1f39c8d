package net.lordedex.atmos.create;

import com.simibubi.create.AllItems;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.lordedex.atmos.registry.AtmosItems;

/** The oil line's Ponder scenes: the wellhead on its seep, the terminal, and the pipeline meter. */
final class OilScenes {

    private static final int SAY = 70;        // how long a caption stays up
    private static final int READ = 80;       // pause after each caption

    private OilScenes() {}

    /** The wellhead: set on a tap, fed lubricant by the grease gun, read by hand, cut by the torch. */
    static void wellhead(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("wellhead", "polis_atmos.ponder.wellhead.header");
        scene.configureBasePlate(0, 0, 5);
        scene.showBasePlate();
        scene.idle(10);

        BlockPos wellhead = util.grid().at(2, 1, 2);
        scene.world().showSection(util.select().position(wellhead), Direction.DOWN);
        scene.idle(15);
        scene.overlay().showText(SAY).text("polis_atmos.ponder.wellhead.text_1")
                .pointAt(util.vector().blockSurface(wellhead, Direction.WEST)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);

        scene.overlay().showControls(util.vector().topOf(wellhead), Pointing.DOWN, SAY).rightClick()
                .withItem(new ItemStack(AtmosItems.GREASE_GUN.get()));
        scene.overlay().showText(SAY).text("polis_atmos.ponder.wellhead.text_2")
                .pointAt(util.vector().topOf(wellhead)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);

        scene.overlay().showControls(util.vector().topOf(wellhead), Pointing.DOWN, SAY).rightClick();
        scene.overlay().showText(SAY).text("polis_atmos.ponder.wellhead.text_3")
                .pointAt(util.vector().blockSurface(wellhead, Direction.NORTH)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);

        scene.overlay().showControls(util.vector().topOf(wellhead), Pointing.DOWN, SAY).rightClick()
                .withItem(new ItemStack(AtmosItems.CUTTING_TORCH.get()));
        scene.overlay().showText(SAY).text("polis_atmos.ponder.wellhead.text_4")
                .colored(PonderPalette.RED)
                .pointAt(util.vector().topOf(wellhead)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);
    }

    /** The oil terminal: the line's week to whoever uses it, and to goggles. */
    static void terminal(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("oil_terminal", "polis_atmos.ponder.oil_terminal.header");
        scene.configureBasePlate(0, 0, 5);
        scene.showBasePlate();
        scene.idle(10);

        BlockPos terminal = util.grid().at(2, 1, 2);
        scene.world().showSection(util.select().position(terminal), Direction.DOWN);
        scene.idle(15);
        scene.overlay().showText(SAY).text("polis_atmos.ponder.oil_terminal.text_1")
                .pointAt(util.vector().blockSurface(terminal, Direction.WEST)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);

        scene.overlay().showControls(util.vector().topOf(terminal), Pointing.DOWN, SAY).rightClick();
        scene.overlay().showText(SAY).text("polis_atmos.ponder.oil_terminal.text_2")
                .pointAt(util.vector().topOf(terminal)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);

        scene.overlay().showControls(util.vector().topOf(terminal), Pointing.DOWN, SAY)
                .withItem(new ItemStack(AllItems.GOGGLES.get()));
        scene.overlay().showText(SAY).text("polis_atmos.ponder.oil_terminal.text_3")
                .colored(PonderPalette.GREEN)
                .pointAt(util.vector().blockSurface(terminal, Direction.WEST)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);
    }

    /** The pipeline meter: set into a line, named with a name tag, read onto paper past the wall. */
    static void meter(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("pipeline_meter", "polis_atmos.ponder.pipeline_meter.header");
        scene.configureBasePlate(0, 0, 5);
        scene.showBasePlate();
        scene.idle(10);

        BlockPos meter = util.grid().at(2, 1, 2);
        scene.world().showSection(util.select().fromTo(0, 1, 2, 4, 1, 2), Direction.DOWN);
        scene.idle(15);
        scene.overlay().showText(SAY).text("polis_atmos.ponder.pipeline_meter.text_1")
                .pointAt(util.vector().blockSurface(meter, Direction.NORTH)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);

        scene.overlay().showControls(util.vector().topOf(meter), Pointing.DOWN, SAY).rightClick()
                .withItem(new ItemStack(Items.NAME_TAG));
        scene.overlay().showText(SAY).text("polis_atmos.ponder.pipeline_meter.text_2")
                .pointAt(util.vector().topOf(meter)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);

        scene.overlay().showControls(util.vector().topOf(meter), Pointing.DOWN, SAY).rightClick()
                .withItem(new ItemStack(Items.PAPER));
        scene.overlay().showText(SAY).text("polis_atmos.ponder.pipeline_meter.text_3")
                .pointAt(util.vector().topOf(meter)).placeNearTarget().attachKeyFrame();
        scene.idle(READ);
    }
}
