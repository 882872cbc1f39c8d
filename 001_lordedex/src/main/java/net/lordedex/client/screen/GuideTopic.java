package net.lordedex.client.screen;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.lordedex.api.PolisApi;
import net.lordedex.client.ClientState;
import net.lordedex.land.LayerGoods;
import net.lordedex.land.Veil;
import net.lordedex.land.ZoneLootRoll;
import net.lordedex.server.PersonalLoot;

/**
 * A page of the in-world guide.
 */
enum GuideTopic {
    /**
     * Declaration order is the order shown() returns, so it sets the order of the guide's pages.
     */
    START("book"),
    MARKET("scales"),
    LAND("map"),
    ROADS("road"),
    CONTRACTS("scroll"),
    COURT("gavel"),
    MONEY("coin_stack"),
    FARMING("plot"),
    WEAPONS("hud/hunt"),
    ARMOUR("shield"),
    GUNS("hud/bounty"),
    QUALITY("seal_ok"),
    WEIGHT("hud/load"),
    BUILDS("officer"),
    WAR("shield"),
    DARK_ZONE("gate"),
    HOLDS("trophy"),
    LOOT("vault"),
    CONTAMINATION("hud/contaminated"),
    SUPPLY("handshake"),
    AIR("hex"),
    BUILDING("plot"),
    OIL("crate"),
    TAPS("seal_ok"),
    HAULING("freight"),
    OUTPOSTS("banner"),
    RENEGADES("wanted"),
    RIFTS("manhunt"),
    NAMED_BLADES("crown"),
    SIGNS("flag_white");

    /** Paragraph index standing for the lead, before the first paragraph. */
    static final int LEAD = -1;

    /**
     * Paragraph count of a topic that does not name its own.
     */
    static final int PARAGRAPHS = 3;

    /** Item whose presence means Farmer's Delight is installed. */
    private static final String FARMING_MARK = "farmersdelight:cooking_pot";

    private final String icon;

    GuideTopic(String icon) {
        this.icon = icon;
    }

    String icon() {
        return icon;
    }

    /** The topic an entry is filed under; ROADS belongs to LAND. */
    GuideTopic home() {
        return this == ROADS ? LAND : this;
    }

    /**
     * Only topics whose mods or rules are present.
     */
    static List<GuideTopic> shown() {
        // Each filter touches only the topics it names and lets every other topic through. AIR,
        // OIL, HAULING and SUPPLY all hang on the same readings check. Stream order keeps the
        // declaration order.
        return Arrays.stream(values())
                .filter(t -> (t != AIR && t != OIL && t != HAULING && t != SUPPLY) || PolisApi.readingsInstalled())
                .filter(t -> t != HOLDS || LayerGoods.any())
                .filter(t -> t != LOOT || ZoneLootRoll.listed())
                .filter(t -> t != FARMING || FigureArt.known(FARMING_MARK))
                .filter(t -> t != TAPS || PolisApi.tapRules() != null)
                .filter(t -> t != BUILDING || PolisApi.sealRules() != null)
                .filter(t -> t != CONTAMINATION || PolisApi.contaminationRules() != null)
                .filter(t -> t != OUTPOSTS || PolisApi.outpostRules() != null)
                .filter(t -> !GuideArms.ours(t) || GuideArms.shown(t))
                .toList();
    }

    /** Translation key of the page title. */
    String title() {
        // The key comes from the name: DARK_ZONE gives "polis.guide.dark_zone", and its lead is
        // "polis.guide.dark_zone.lead".
        return "polis.guide." + name().toLowerCase(Locale.ROOT);
    }

    /** Translation key of the page's lead line. */
    String lead() {
        return title() + ".lead";
    }

    /**
     * Counts must match the ".p1".."pN" translation keys. ROADS is the only topic left to the
     * default of PARAGRAPHS.
     */
    int paragraphs() {
        return switch (this) {
            case START -> 5;
            case MARKET -> 6;
            case LAND -> 6;
            case CONTRACTS -> 7;
            case COURT -> 9;
            case FARMING -> 5;
            case WEAPONS -> 10;
            // Gives 5, or 6 when the insignia paragraph is shown.
            case ARMOUR -> 5 + (GuideArms.insigniaShown() ? 1 : 0);
            case GUNS -> 6;
            case QUALITY -> 10;
            case WEIGHT -> 7;
            case BUILDS -> 8;
            case WAR -> 9;
            // Ranges from 9 to 13. Drift paragraphs go after the base nine, so figures indexed
            // below 9 keep their place.
            case DARK_ZONE -> 9 + driftParagraphs();
            // One paragraph per veil band after the first.
            case HOLDS -> 1 + Veil.bands();
            case LOOT -> 6;
            case CONTAMINATION -> 7;
            case SUPPLY -> 4;
            case AIR -> 11;
            case BUILDING -> 18;
            case OIL -> 12;
            case TAPS -> 19;
            case HAULING -> 10;
            case OUTPOSTS -> 10;
            case RENEGADES -> 9;
            case RIFTS -> 7;
            case NAMED_BLADES -> 7;
            case SIGNS -> 4;
            default -> PARAGRAPHS;
        };
    }

    /**
     * Extra DARK_ZONE paragraphs about drift, shown only when personal loot is
     * installed and a weekly drift cap is set.
     */
    private static int driftParagraphs() {
        // The cap is read only once personal loot is known to be present.
        if (!PersonalLoot.installed().present()) return 0;
        if (ClientState.driftWeeklyCap() <= 0) return 0;
        // One more paragraph when calm days apply.
        return ClientState.calmDays() > 0 ? 4 : 3;
    }

    /**
     * i is zero-based and the key is one-based: paragraph(0) of TAPS is "polis.guide.taps.p1".
     */
    String paragraph(int i) {
        return title() + ".p" + (i + 1);
    }
}
