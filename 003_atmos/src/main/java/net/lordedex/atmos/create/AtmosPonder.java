/*
 * Plugs this mod into Ponder: getModId ties it to the polis_atmos namespace, registerScenes links
 * block and item ids to storyboard methods in AirScenes and OilScenes, and registerTags builds the
 * past_the_wall tag and also adds the scrubber and lung pump to Create's kinetic appliances tag.
 * Both registration methods check whether createdieselgenerators is loaded, so the wellhead gets
 * its scene and its tag entry together or not at all.
 */
package net.lordedex.atmos.create;

import com.simibubi.create.infrastructure.ponder.AllCreatePonderTags;

import net.createmod.ponder.api.registration.MultiTagBuilder;
import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.lordedex.atmos.line.LineRegistry;
import net.lordedex.atmos.registry.AtmosBlocks;
import net.lordedex.atmos.registry.AtmosItems;

/**
 * Ponder registrar. {@code polis_atmos:past_the_wall} is this mod's own tag, not Create's.
 */
public final class AtmosPonder implements PonderPlugin {

    /**
     * The mod's own tag id; registerTags gives it a title, description and item before any entries
     * are added to it.
     */
    private static final ResourceLocation PAST_THE_WALL = ResourceLocation.fromNamespaceAndPath(
            "polis_atmos", "past_the_wall");
    /**
     * A mod id checked through ModList; only the wellhead scene and the wellhead's tag entry
     * depend on it.
     */
    private static final String PUMPJACKS = "createdieselgenerators";

    @Override
    public String getModId() {
        return "polis_atmos";
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        // Air
        helper.forComponents(CreateCompat.SCRUBBER.getId())
                .addStoryBoard("scrubber", AirScenes::scrubber)
                .addStoryBoard("what_leaks", AirScenes::whatLeaks);
        helper.forComponents(AtmosBlocks.AIR_GAUGE.getId())
                .addStoryBoard("air_gauge", AirScenes::airGauge);
        helper.forComponents(CreateCompat.DEPOT_BOARD.getId())
                .addStoryBoard("depot_board", AirScenes::depotBoard);
        helper.forComponents(CreateCompat.LUNG_PUMP.getId())
                .addStoryBoard("lung_pump", AirScenes::lungPump);

        // Oil — the wellhead scene only when Create Diesel Generators is loaded.
        if (ModList.get().isLoaded(PUMPJACKS)) {
            // One scene is shared by three components, so the grease gun and cutting torch open
            // the same wellhead storyboard as the block.
            helper.forComponents(AtmosBlocks.WELLHEAD.getId(), AtmosItems.GREASE_GUN.getId(),
                    AtmosItems.CUTTING_TORCH.getId())
                    .addStoryBoard("wellhead", OilScenes::wellhead);
        }
        // The terminal and meter scenes are registered whichever other mods are loaded.
        helper.forComponents(LineRegistry.OIL_TERMINAL.getId())
                .addStoryBoard("oil_terminal", OilScenes::terminal);
        helper.forComponents(LineRegistry.PIPELINE_METER.getId())
                .addStoryBoard("pipeline_meter", OilScenes::meter);
    }

    @Override
    public void registerTags(PonderTagRegistrationHelper<ResourceLocation> helper) {
        helper.registerTag(PAST_THE_WALL)
                .addToIndex()
                .item(AtmosItems.FILTER_YELLOW.get(), true, false)
                .title("polis_atmos.ponder.tag.past_the_wall")
                .description("polis_atmos.ponder.tag.past_the_wall.description")
                .register();

        // The builder is kept in a variable so the wellhead can be appended under the same mod
        // check as its scene; the grease gun and cutting torch have a scene but no entry in this
        // tag.
        MultiTagBuilder.Tag<ResourceLocation> ours = helper.addToTag(PAST_THE_WALL)
                .add(CreateCompat.SCRUBBER.getId())
                .add(AtmosBlocks.AIR_GAUGE.getId())
                .add(CreateCompat.DEPOT_BOARD.getId())
                .add(CreateCompat.LUNG_PUMP.getId())
                .add(LineRegistry.OIL_TERMINAL.getId())
                .add(LineRegistry.PIPELINE_METER.getId());
        if (ModList.get().isLoaded(PUMPJACKS)) {
            ours.add(AtmosBlocks.WELLHEAD.getId());
        }

        // The kinetic machines also go under Create's own tag.
        helper.addToTag(AllCreatePonderTags.KINETIC_APPLIANCES)
                .add(CreateCompat.SCRUBBER.getId())
                .add(CreateCompat.LUNG_PUMP.getId());
    }
}
