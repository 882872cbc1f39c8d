package net.lordedex.atmos.create;

import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;

/**
 * The oil line's Ponder scenes: the wellhead on its seep, the terminal, and the pipeline meter. The scenes
 * themselves are engine work not written here: each is a blank placeholder that only names itself.
 */
final class OilScenes {

    /**
     * Holds only static scene builders; there are no instances.
     */
    private OilScenes() {}

    /**
     * Each builder sets only the scene's id and its header key; nothing else is staged.
     */
    static void wellhead(SceneBuilder builder, SceneBuildingUtil util) {
        builder.title("wellhead", "polis_atmos.ponder.wellhead.header");
    }

    static void terminal(SceneBuilder builder, SceneBuildingUtil util) {
        builder.title("oil_terminal", "polis_atmos.ponder.oil_terminal.header");
    }

    static void meter(SceneBuilder builder, SceneBuildingUtil util) {
        builder.title("pipeline_meter", "polis_atmos.ponder.pipeline_meter.header");
    }
}
