/*
 * Describes the figures placed between the paragraphs of guide pages and lays them out for
 * drawing. Each constant ties a topic and a paragraph index to a piece of art, which is either a
 * flow of stage nodes or a picture with numbered item callouts. The page asks after() for the
 * figures to place behind a paragraph. It then calls lay() with the font and column width to get a
 * Laid, whose height() reserves space and whose draw() paints the art well, caption and legend.
 * Both Laid methods rely on the same padding and line step, so they must change together.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.PolisClient;

/**
 * A figure for the guide page.
 *
 * <p>Each figure belongs to a topic and sits after one of its paragraphs
 * ({@link GuideTopic#LEAD} for right after the lead). Flows are rows of stages;
 * pictures are drawings with numbered callouts.
 */
enum GuideFigure {
    /**
     * LEAD is -1, so this figure sits between the lead line and the first paragraph. The rail node
     * takes icon and tab-key pairs, giving four entries here.
     */
    START_OPEN(GuideTopic.START, GuideTopic.LEAD,
            FigureArt.flow(FigureArt.Node.key(PolisClient::openKeyName),
                    FigureArt.Node.rail("bell", "polis.tab.inbox", "map", "polis.tab.land",
                            "scales", "polis.tab.market", "vault", "polis.tab.assets"))),
    MARKET_ORDER(GuideTopic.MARKET, 1, FigureArt.flow(FigureArt.Node.tab("scales", "polis.tab.market"),
            FigureArt.Node.button("polis.ui.sell_command"), FigureArt.Node.sprite("crate", "polis.ui.figure_held"),
            FigureArt.Node.sprite("handshake", "polis.ui.figure_matched"),
            FigureArt.Node.sprite("coin_stack", "polis.ui.figure_paid_less_fee"))),
    LAND_CLAIM(GuideTopic.LAND, 0, FigureArt.flow(FigureArt.Node.key(PolisClient::openKeyName),
            FigureArt.Node.tab("map", "polis.tab.land"), FigureArt.Node.sprite("plot", "polis.ui.figure_pick_chunk"),
            FigureArt.Node.button("polis.ui.claim_homestead"))),
    /**
     * after() scans values() in declaration order. If two figures ever share a topic and
     * paragraph, this order decides which comes first.
     */
    LAND_DEBT(GuideTopic.LAND, 2, FigureDrawings.landDebt()),
    CONTRACT_LIFE(GuideTopic.CONTRACTS, 4, FigureDrawings.contractLife()),
    MINT(GuideTopic.MONEY, 0, FigureArt.flow(FigureArt.Node.metals(),
            FigureArt.Node.tab("vault", "polis.tab.assets"), FigureArt.Node.button("polis.ui.bank_counter"),
            FigureArt.Node.button("polis.ui.mint_all"), FigureArt.Node.sprite("coin_stack", "polis.ui.bank_on_account"),
            FigureArt.Node.button("polis.ui.bank_take"), FigureArt.Node.item("polis:iron_coin"))),
    MINT_LADDER(GuideTopic.MONEY, 1, new FigureDrawings.MintLadder()),
    LAYERS(GuideTopic.DARK_ZONE, 5, new FigureDrawings.Layers()),
    LAYER_GOODS(GuideTopic.HOLDS, 0, new FigureDrawings.Goods()),
    /**
     * Each picture names a namespace, a path and a 160 by 104 size. Each callout carries its
     * number, two coordinates and an item id.
     */
    SEALED_ROOM(GuideTopic.AIR, 4,
            FigureArt.picture("polis_atmos", "air/sealed_room", 160, 104,
                    FigureArt.callout(1, 94, 50, "polis_atmos:scrubber"),
                    FigureArt.callout(2, 86, 12, "create:shaft"),
                    FigureArt.callout(3, 56, 30, "polis_atmos:air_gauge"),
                    FigureArt.callout(4, 110, 34, "minecraft:oak_door"))),
    AIRLOCK(GuideTopic.AIR, 6,
            FigureArt.picture("polis_atmos", "air/airlock", 160, 104,
                    FigureArt.callout(1, 60, 38, "minecraft:iron_door"),
                    FigureArt.callout(2, 101, 52, "minecraft:iron_door"),
                    FigureArt.callout(3, 97, 34, "polis_atmos:air_gauge"),
                    FigureArt.callout(4, 76, 66, "minecraft:comparator"))),
    GREENHOUSE(GuideTopic.BUILDING, 12,
            FigureArt.picture("polis_atmos", "life/greenhouse", 160, 104,
                    FigureArt.callout(1, 97, 47, "polis_atmos:grow_lamp"),
                    FigureArt.callout(2, 95, 25, "create:shaft"),
                    FigureArt.callout(3, 56, 60, "polis_atmos:scrubber"),
                    FigureArt.callout(4, 92, 76, "minecraft:farmland"),
                    FigureArt.callout(5, 111, 40, "minecraft:oak_door"))),
    FARM_LINE(GuideTopic.FARMING, 1,
            FigureArt.picture("polis", "farm/farm_line", 160, 104,
                    FigureArt.callout(1, 30, 17, "create:mechanical_piston"),
                    FigureArt.callout(2, 64, 47, "create:linear_chassis"),
                    FigureArt.callout(3, 72, 63, "create:mechanical_harvester"),
                    FigureArt.callout(4, 125, 50, "sliceanddice:sprinkler"),
                    FigureArt.callout(5, 40, 53, "minecraft:farmland"))),
    OIL_CHAIN(GuideTopic.OIL, GuideTopic.LEAD,
            FigureArt.flow(FigureArt.Node.sprite("hud/oil", "block.polis_atmos.oil_seep"),
                    FigureArt.Node.item("createdieselgenerators:pumpjack_head"), FigureArt.Node.item("polis_atmos:wellhead"),
                    FigureArt.Node.item("createdieselgenerators:crude_oil_bucket"),
                    FigureArt.Node.item("createdieselgenerators:distillation_controller"),
                    FigureArt.Node.item("create:fluid_tank"), FigureArt.Node.item("create:track_station"),
                    FigureArt.Node.tab("scales", "polis.tab.market"), FigureArt.Node.button("polis.tab.oil"))),
    SEEP_SECTION(GuideTopic.OIL, 1,
            FigureArt.picture("polis_atmos", "oil/seep_section", 160, 104,
                    FigureArt.callout(1, 82, 10, "minecraft:campfire"),
                    FigureArt.callout(2, 104, 44, "everdawn:bitumen"),
                    FigureArt.callout(3, 78, 88, "polis_atmos:oil_seep"),
                    FigureArt.callout(4, 112, 92, "minecraft:bedrock"))),
    SURVEY(GuideTopic.OIL, 3, FigureArt.flow(FigureArt.Node.item("polis_atmos:survey_notebook"),
            FigureArt.Node.sprite("hex", "polis.ui.figure_in_the_chunk"), FigureArt.Node.item("polis_atmos:survey_report"),
            FigureArt.Node.sprite("gate", "polis.ui.figure_carried_home"), FigureArt.Node.sprite("map", "polis.ui.figure_charted"))),
    WELLHEAD_TAP(GuideTopic.TAPS, 0,
            FigureArt.picture("polis_atmos", "taps/wellhead_tap", 160, 104,
                    FigureArt.callout(1, 96, 22, "createdieselgenerators:pumpjack_hole"),
                    FigureArt.callout(2, 98, 36, "polis_atmos:wellhead"),
                    FigureArt.callout(3, 66, 50, "create:fluid_pipe"),
                    FigureArt.callout(4, 64, 74, "polis_atmos:oil_seep"))),
    SEAL_STATES(GuideTopic.TAPS, 3, FigureDrawings.sealStates()),
    /**
     * The two with() calls mark those nodes as going alongside the node before them rather than
     * forming separate stages.
     */
    LUBRICANT(GuideTopic.TAPS, 2, FigureArt.flow(FigureArt.Node.item("createdieselgenerators:crude_oil_bucket"),
            FigureArt.Node.item("createdieselgenerators:distillation_controller"),
            FigureArt.Node.item("everdawn:naphtha_drum"), FigureArt.Node.item("everdawn:bitumen_drum").with(),
            FigureArt.Node.item("create:mechanical_mixer"), FigureArt.Node.item("create:blaze_burner").with(),
            FigureArt.Node.item("everdawn:lubricant_drum"), FigureArt.Node.item("create:spout"),
            FigureArt.Node.item("polis_atmos:grease_gun"), FigureArt.Node.item("polis_atmos:wellhead"))),
    TANK_CAR(GuideTopic.HAULING, 3,
            FigureArt.picture("polis_atmos", "hauling/tank_car", 160, 104,
                    FigureArt.callout(1, 116, 60, "create:track_station"),
                    FigureArt.callout(2, 64, 58, "create:portable_fluid_interface"),
                    FigureArt.callout(3, 110, 22, "create:fluid_tank"),
                    FigureArt.callout(4, 46, 40, "create:railway_casing"))),
    WAYBILL(GuideTopic.SUPPLY, 1, FigureArt.flow(FigureArt.Node.tab("scales", "polis.tab.market"),
            FigureArt.Node.button("polis.tab.freight"), FigureArt.Node.item("polis_atmos:consignment_chest"),
            FigureArt.Node.item("polis_atmos:waybill"), FigureArt.Node.sprite("gate", "polis.ui.figure_carried_home"),
            FigureArt.Node.sprite("coin_stack", "polis.ui.figure_fee_yours"))),
    /**
     * PARAGRAPHS - 2 evaluates to 1, so this figure follows the second paragraph ("p2"), whatever
     * paragraph count the topic reports.
     */
    PROTECTION(GuideTopic.ARMOUR, GuideTopic.PARAGRAPHS - 2, new FigureDrawings.Protection()),
    RENEGADE_CLOCKS(GuideTopic.RENEGADES, GuideTopic.PARAGRAPHS - 2, FigureDrawings.renegadeClocks()),
    HOTBAR(GuideTopic.SIGNS, GuideTopic.PARAGRAPHS - 2, new FigureDrawings.Hotbar());

    private final GuideTopic topic;
    /**
     * Zero-based paragraph index, or LEAD, that after() matches against.
     */
    private final int after;
    private final FigureArt art;

    GuideFigure(GuideTopic topic, int after, FigureArt art) {
        this.topic = topic;
        this.after = after;
        this.art = art;
    }

    /**
     * Passed as the line argument of Ui.wrap for the caption and for every legend line alike.
     */
    private static final int WRAP_LINES = 8;
    /**
     * Pixel step between text lines. height() reserves it and draw() advances by it, so the two
     * stay in step.
     */
    private static final int TEXT_LINE = 10;

    String caption() {
        return "polis.figure." + name().toLowerCase(Locale.ROOT);
    }

    /**
     * Builds a new list on each call. It keeps only figures whose topic and index both match and
     * whose art reports itself available, so missing content yields an empty list rather than a
     * broken figure.
     */
    static List<GuideFigure> after(GuideTopic topic, int paragraph) {
        List<GuideFigure> found = new ArrayList<>();
        for (GuideFigure figure : values()) {
            if (figure.topic == topic && figure.after == paragraph && figure.art.available()) found.add(figure);
        }
        return found;
    }

    /**
     * Breaks the caption and legend into lines and measures the art at the given width.
     */
    Laid lay(Font font, int width) {
        // The art gets the width minus 12, matching the 6-pixel inset on each side in draw(),
        // while caption and legend wrap at the full width. The floor of 1 keeps the width positive
        // on very narrow columns; width 8 gives 1 instead of -4.
        int inner = Math.max(1, width - 12);
        return new Laid(this, art.heightAt(font, inner), Ui.wrap(font, I18n.get(caption()), width, WRAP_LINES), wrapAll(font, art.legend(), width));
    }

    /**
     * Wraps each legend line with the page's wrapper.
     */
    private static List<String> wrapAll(Font font, List<String> lines, int width) {
        List<String> wrapped = new ArrayList<>();
        // A long legend line can turn into several wrapped lines; they are added in order, so the
        // legend keeps its sequence.
        for (String line : lines) wrapped.addAll(Ui.wrap(font, line, width, WRAP_LINES));
        return wrapped;
    }

    /** A figure laid out at a width: the art's height and the wrapped caption and legend. */
    record Laid(GuideFigure figure, int artHeight, List<String> caption, List<String> legend) {
        int height() {
            // Adds 12 for the well padding, 3 for the gap under the well and one text step per
            // line. For example, art 104 high with 2 caption and 3 legend lines gives 104 + 12 + 3
            // + 5 × 10 = 169.
            return artHeight + 12 + 3 + (caption.size() + legend.size()) * TEXT_LINE;
        }

        /** Draws the art in a well, then the caption and legend lines below it. */
        void draw(Gfx graphics, Font font, Rect row, int mouseX, int mouseY) {
            // The well is the art height plus 12, and inset(6) hands the art back exactly
            // artHeight within it, matching the width used in lay().
            Rect well = new Rect(row.x(), row.y(), row.width(), artHeight + 12);
            Skin.well(graphics, well);
            figure.art.draw(graphics, font, well.inset(6), mouseX, mouseY);
            // Text starts 3 pixels below the well, the same gap counted in height().
            int y = well.bottom() + 3;
            for (String line : caption) {
                // Caption lines are drawn first in one fixed colour, and legend lines follow in a
                // second.
                graphics.text(font, line, row.x(), y, -5856874);
                y += TEXT_LINE;
            }
            for (String line : legend) {
                graphics.text(font, line, row.x(), y, -7370113);
                y += TEXT_LINE;
            }
        }
    }
}
