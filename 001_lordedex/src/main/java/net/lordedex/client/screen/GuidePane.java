/*
 * Shows the Guide tab as a topic list beside the chosen topic's page, both drawn as scrolling
 * lists. build lays out the split from pageOpen and, when the page is visible and the topic has a
 * section, shrinks the page area to fit an open-section button under it. Each frame, draw binds
 * the topic list and the page. The page's pieces come from a cache keyed by topic and wrap width,
 * built by piecesFor. paragraph fills each translation key with labels, key names, server rules or
 * ClientState values. click and back change chosen and pageOpen and then call screen.rebuild,
 * because the split and the button are only recomputed in build.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.lordedex.api.ContaminationRules;
import net.lordedex.api.OutpostRules;
import net.lordedex.api.PolisApi;
import net.lordedex.api.SealRules;
import net.lordedex.api.SeepSeason;
import net.lordedex.api.TapRules;
import net.lordedex.api.WeatherRules;
import net.lordedex.client.ClientState;
import net.lordedex.client.HudIcon;
import net.lordedex.client.PolisClient;
import net.lordedex.land.LayerGoods;
import net.lordedex.land.Veil;
import net.lordedex.law.Badge;
import net.lordedex.law.Hex;
import net.lordedex.law.RenegadeKind;
import net.lordedex.money.Currency;
import net.lordedex.server.PersonalLoot;
import net.lordedex.server.TollService;

/** The Guide tab: a topic list and the chosen topic's page, its texts wrapped to the pane. */
final class GuidePane extends Pane {

    /**
     * Kinds of page piece; heightOf and drawPiece switch on it, and LEAD and PARAGRAPH share their
     * default branches, differing only in text colour.
     */
    private enum Part { HERO, LEAD, PARAGRAPH, SIGN, FIGURE }

    /**
     * Each topic row is this tall, but its card is drawn 3 pixels shorter so neighbouring cards
     * leave a gap.
     */
    private static final int ROW_H = 24;
    /**
     * Icon size for topic rows and signs, also used to push sign text right by ICON + 6 in both
     * wrapping and drawing.
     */
    private static final int ICON = 16;
    /**
     * Height of the title piece; the title text starts HERO + 6 to the right of the topic icon,
     * which is drawn at double scale.
     */
    private static final int HERO = 32;

    /** The topic list's share of the pane while a page is open. */
    private static final int LIST_SHARE = 38;
    /**
     * Passed with LIST_SHARE to Split.of as the list's limit when a page is open.
     */
    private static final int LIST_MAX = 170;

    /** Most lines one wrapped text block may take. */
    private static final int WRAP_LINES = 32;

    /** Height of one text row. */
    private static final int TEXT_LINE = 10;

    /**
     * One block of a page: the title, a wrapped text block, a sign beside its meaning, or a
     * laid-out figure. Each piece carries its own lines, so the list measures and draws it by them.
     */
    private record Piece(Part part, List<String> lines, HudIcon sign, GuideFigure.Laid figure) {
        /**
         * Text-only piece (title, lead or paragraph); sign and figure stay null.
         */
        Piece(Part part, List<String> lines) {
            this(part, lines, null, null);
        }

        /**
         * Sign piece: the icon is drawn at the row's corner and the lines beside it.
         */
        Piece(Part part, List<String> lines, HudIcon sign) {
            this(part, lines, sign, null);
        }

        /**
         * Figure piece carries no lines, so heightOf measures it by the laid figure's own height.
         */
        Piece(GuideFigure.Laid figure) {
            this(Part.FIGURE, List.of(), null, figure);
        }
    }

    /**
     * Topic rows all take ROW_H.
     */
    private final ScrollList<GuideTopic> topics = new ScrollList<>(ROW_H);
    /**
     * TEXT_LINE is only the base height; draw binds this list with heightOf, so each piece takes
     * its own height.
     */
    private final ScrollList<Piece> page = new ScrollList<>(TEXT_LINE);

    /**
     * Survives closing the page, so back followed by reopening shows the same topic.
     */
    private GuideTopic chosen = GuideTopic.START;
    /** Whether the chosen topic's page is open, rather than only the topic list. */
    private boolean pageOpen;
    /**
     * Zero-sized placeholder until build computes the real split from the pane's area.
     */
    private Split split = Split.of(new Rect(0, 0, 0, 0), LIST_SHARE, LIST_MAX, false);
    /**
     * The rect the page draws and wraps in: the split's detail, less 24 pixels when a section
     * button sits under it.
     */
    private Rect pageArea = new Rect(0, 0, 0, 0);

    /**
     * Cache of the wrapped pieces; wrappedAt starts at -1, which never matches an inner width
     * (always at least 1), so the first pieces() call always wraps.
     */
    private List<Piece> wrapped = List.of();
    private GuideTopic wrappedFor;
    private int wrappedAt = -1;

    /** Opens a topic onto its page. Re-choosing the open topic keeps its place in the reading. */
    void show(GuideTopic topic) {
        // Only a different topic resets the page's scroll; enum identity is enough to compare.
        if (topic != chosen) {
            chosen = topic;
            page.reset();
        }
        // The split is only recomputed in build, so this takes effect on the next rebuild.
        pageOpen = true;
    }

    @Override
    void build(Rect area) {
        content = area;
        // The split shows the page only while pageOpen is set.
        split = Split.of(area, LIST_SHARE, LIST_MAX, pageOpen);
        // Going back closes the page and rebuilds so the split returns to the list alone and any
        // section button is dropped.
        screen.addBack(split, () -> {
            pageOpen = false;
            screen.rebuild();
        });
        Rect detail = split.detail();
        // The page fills the whole detail unless a section button needs room below it.
        pageArea = detail;

        // A button under the page opens the section the chosen topic is about.
        String section = screen.sectionKeyAbout(chosen);
        // A null section key means the topic has no section, and then no button is added and the
        // page keeps the full height.
        if (split.showsDetail() && section != null) {
            // 24 pixels covers the 18-pixel button placed at detail.bottom() - 18 plus a 6-pixel
            // gap above it.
            pageArea = detail.aboveBottom(24);
            // Captured here so the button opens the section of the topic chosen at build time,
            // even if chosen changes later.
            GuideTopic topic = chosen;
            Component label = Component.translatable("polis.ui.guide_open",
                    Component.translatable(section));
            // Label width plus room for the icon, capped at the detail width so the button never
            // overflows the pane.
            int width = Math.min(detail.width(),
                    Ui.buttonWidth(font(), label.getString()) + PolisButton.pictureRoom());
            screen.addWidget(new PolisButton(
                    new Rect(detail.x(), detail.bottom() - 18, width, 18),
                    label, PolisButton.Style.PRIMARY, () -> screen.openSectionAbout(topic))
                    .icon(screen.sectionIconAbout(topic)));
        }
    }

    /**
     * Wrapped to the text column's inside edge: pieces are cached by page and pane width, so the
     * per-frame height and paint calls never re-break a paragraph.
     */
    private List<Piece> pieces() {
        // Wraps 3 pixels inside the page area, the same width drawPiece draws in; e.g. a 200-wide
        // area wraps at 197. The floor of 1 keeps the wrap width positive when the area collapses.
        int inner = Math.max(1, pageArea.width() - 3);
        // Rewraps only when the topic or inner width changes; ClientState and rule values are read
        // at wrap time, so they show as they were when the cache was last built.
        if (chosen != wrappedFor || inner != wrappedAt) {
            wrapped = piecesFor(chosen, inner);
            wrappedFor = chosen;
            wrappedAt = inner;
        }
        return wrapped;
    }

    /**
     * Every piece adds 6 pixels of space below. A 3-line paragraph is 3 * 10 + 6 = 36; a one-line
     * sign is max(16, 10) + 6 = 22, so the icon sets the minimum.
     */
    private int heightOf(Piece piece) {
        return switch (piece.part()) {
            case HERO -> HERO + 6;
            case SIGN -> Math.max(ICON, piece.lines().size() * TEXT_LINE) + 6;
            case FIGURE -> piece.figure().height() + 6;
            default -> piece.lines().size() * TEXT_LINE + 6;
        };
    }

    /**
     * Everything the page prints, in order and already wrapped: title, lead, each paragraph with
     * the figures that follow it, and on the signs topic every sign beside its meaning.
     */
    private List<Piece> piecesFor(GuideTopic topic, int width) {
        // Pieces are built in reading order, and the page list shows them in that same order.
        Font font = font();
        List<Piece> pieces = new ArrayList<>();
        pieces.add(new Piece(Part.HERO, List.of(I18n.get(topic.title()))));
        pieces.add(new Piece(Part.LEAD, Ui.wrap(font, I18n.get(topic.lead()), width, WRAP_LINES)));
        // Index -1 asks for the figures placed between the lead and the first paragraph.
        figuresAfter(pieces, topic, -1, font, width);
        // Each paragraph is followed straight away by the figures GuideFigure places after that
        // index.
        for (int i = 0; i < topic.paragraphs(); i++) {
            pieces.add(new Piece(Part.PARAGRAPH,
                    Ui.wrap(font, paragraph(topic, i), width, WRAP_LINES)));
            figuresAfter(pieces, topic, i, font, width);
        }
        if (topic == GuideTopic.SIGNS) {
            // Sign meanings wrap in the column beside the icon, which is ICON + 6 narrower;
            // drawPiece uses the same offset, floored at 1.
            int beside = Math.max(1, width - ICON - 6);
            for (HudIcon sign : HudIcon.values()) {
                pieces.add(new Piece(Part.SIGN,
                        Ui.wrap(font, I18n.get(sign.meaning()), beside, WRAP_LINES), sign));
            }
        }
        return pieces;
    }

    private static void figuresAfter(List<Piece> pieces, GuideTopic topic, int paragraph, Font font,
                                     int width) {
        // Each figure is laid out at the text width once per wrap, and the result is kept in its
        // piece.
        for (GuideFigure figure : GuideFigure.after(topic, paragraph)) {
            pieces.add(new Piece(figure.lay(font, width)));
        }
    }

    /**
     * A topic's paragraph with its figures and labels filled in; court and zone paragraphs read
     * their values from {@link ClientState} and switch wording where a rule is off.
     */
    private static String paragraph(GuideTopic topic, int paragraph) {
        // Paragraph indices start at 0. Cases not listed for a topic fall through to the key with
        // no arguments.
        String key = topic.paragraph(paragraph);
        return switch (topic) {
            case START -> startParagraph(key, paragraph);
            case LAND -> switch (paragraph) {
                case 0 -> I18n.get(key, I18n.get("polis.ui.map_drag"), 16);
                case 1 -> I18n.get(key, I18n.get("polis.ui.charter"),
                        I18n.get("polis.ui.close_ground"));
                case 3 -> I18n.get(key, I18n.get("polis.ui.journal_deeds"),
                        I18n.get("polis.ui.log_strangers"));
                case 4 -> I18n.get(key, PolisClient.inspectKeyName());
                case 5 -> I18n.get(key, I18n.get("polis.ui.log_more"),
                        I18n.get("polis.ui.log_restore"));
                default -> I18n.get(key);
            };
            case AIR -> paragraph == 1
                    ? I18n.get(key, PolisClient.labelsKeyName()) : I18n.get(key);
            case MARKET -> switch (paragraph) {
                case 2 -> I18n.get(key, Currency.feeShare());
                case 3 -> I18n.get(key, I18n.get("polis.ui.sell_command"),
                        I18n.get("polis.ui.consign_held"));
                case 4 -> I18n.get(key, 16,
                        I18n.get("polis.ui.my_orders"), I18n.get("polis.ui.consign_collect"));
                case 5 -> I18n.get(key, I18n.get("polis.ui.my_orders"),
                        I18n.get("polis.ui.edit_order"));
                default -> I18n.get(key);
            };
            case CONTRACTS -> switch (paragraph) {
                case 0 -> I18n.get(key, I18n.get("polis.ui.kind_delivery"),
                        I18n.get("polis.ui.kind_pay"), I18n.get("polis.ui.kind_collateral"),
                        I18n.get("polis.ui.kind_peace"), I18n.get("polis.ui.kind_ceasefire"));
                case 1 -> I18n.get(key, I18n.get("polis.ui.kind_ceasefire"),
                        I18n.get("polis.ui.kind_pay"));
                case 2 -> I18n.get(key, I18n.get("polis.ui.kind_promise"),
                        I18n.get("polis.ui.dispute"));
                case 3 -> I18n.get(key, I18n.get("polis.ui.claim_debt"));
                case 4 -> I18n.get(key,
                        6L,
                        7L,
                        I18n.get("polis.ui.settle"));
                case 6 -> I18n.get(key, I18n.get("polis.tab.freight"));
                default -> I18n.get(key);
            };
            case MONEY -> switch (paragraph) {
                case 1 -> I18n.get(key, Currency.rateSteps());
                case 2 -> I18n.get(key, I18n.get("polis.ui.orders"));
                default -> I18n.get(key);
            };
            case ROADS -> switch (paragraph) {
                case 0 -> I18n.get(key, I18n.get("polis.ui.declare_way"));
                case 1 -> I18n.get(key, TollService.settleEverySeconds());
                default -> I18n.get(key);
            };
            case HAULING -> switch (paragraph) {
                case 1 -> I18n.get(key, 4);
                case 7 -> I18n.get(key, I18n.get("polis.ui.oil_section_wall"), I18n.get("polis.tab.oil"));
                case 9 -> I18n.get(key, I18n.get("polis.tab.oil"));
                default -> I18n.get(key);
            };
            case SUPPLY -> supplyParagraph(key, paragraph);
            // The arms topics take their arguments from GuideArms instead of this switch.
            case WEAPONS, ARMOUR, GUNS, QUALITY, WEIGHT, BUILDS, NAMED_BLADES ->
                    GuideArms.paragraph(topic, key, paragraph);
            case COURT -> switch (paragraph) {
                case 0 -> I18n.get(key, I18n.get("polis.ui.bring_case"), I18n.get("polis.tab.court"));
                case 1 -> I18n.get(key, I18n.get("polis.ui.journal_deeds"));
                case 2 -> I18n.get(key, 24L,
                        ClientState.benchFloor());
                case 3 -> I18n.get(key, 6L);
                // With the default-judgment rule at zero or below, a separate key replaces the
                // paragraph and gets only the button label.
                case 4 -> ClientState.courtRule(ClientState.CourtRule.DEFAULT_JUDGMENT) > 0
                        ? I18n.get(key, I18n.get("polis.ui.contest_case"),
                                ClientState.courtRule(ClientState.CourtRule.CONTEST_MINUTES))
                        : I18n.get("polis.guide.court.p5_off", I18n.get("polis.ui.contest_case"));
                // With the assembly rule at zero or below, the paragraph switches to its off
                // wording with no arguments.
                case 5 -> ClientState.courtRule(ClientState.CourtRule.ASSEMBLY) > 0
                        ? I18n.get(key,
                                ClientState.courtRule(ClientState.CourtRule.ASSEMBLY_MIN))
                        : I18n.get("polis.guide.court.p6_off");
                case 6 -> I18n.get(key, ClientState.courtRule(ClientState.CourtRule.ABSTAIN_HOURS),
                        ClientState.courtRule(ClientState.CourtRule.DORMANT_DAYS));
                case 7 -> I18n.get(key,
                        ClientState.courtRule(ClientState.CourtRule.JUDGE_PER_ACTIVE));
                case 8 -> I18n.get(key,
                        ClientState.courtRule(ClientState.CourtRule.EXILE_NEEDED),
                        70);
                default -> I18n.get(key);
            };
            case RENEGADES -> switch (paragraph) {
                // Integer division turns the window's milliseconds into whole minutes, e.g.
                // 1_800_000 ms gives 30.
                case 0 -> I18n.get(key, RenegadeKind.first().window() / 60_000L);
                case 1 -> I18n.get(key,
                        Currency.format(RenegadeKind.BLOOD.debt(ClientState.priceIndex())),
                        RenegadeKind.BLOOD.lapseMillis() / 3_600_000L);
                case 2 -> I18n.get(key, Badge.RENEGADE.mark(), Badge.REAPER.mark(),
                        Badge.JUDGE.mark());
                case 4 -> I18n.get(key,
                        Math.max(1, ClientState.reaperSeatCount()),
                        Currency.format(RenegadeKind.first().bounty(ClientState.priceIndex())),
                        Hex.across(RenegadeKind.first().cell()));
                // Without the hunt view the paragraph is replaced by the unavailable wording, so
                // the button labels and key hint are never shown.
                case 8 -> PolisClient.hasHuntView()
                        ? I18n.get(key,
                                I18n.get("polis.tab.wanted"),
                                I18n.get("polis.ui.hide_hunt_areas"),
                                I18n.get("polis.ui.show_hunt_areas"),
                                PolisClient.huntKeyHint())
                        : I18n.get("polis.guide.hunt_areas_unavailable");
                default -> I18n.get(key);
            };
            case LOOT -> paragraph == 2
                    ? I18n.get(key,
                            I18n.get("polis.ui.dark_band_0"),
                            I18n.get("polis.ui.dark_band_2"),
                            I18n.get("polis.ui.dark_band_3"),
                            I18n.get("polis.ui.dark_band_4"),
                            I18n.get("polis.ui.dark_band_5"))
                    : I18n.get(key);
            case WAR -> I18n.get(key);
            case RIFTS -> paragraph == 6 ? Plural.get(key, 7L) : I18n.get(key);
            // Paragraph 0 names the oil topic; each later paragraph i lists the goods of layer i -
            // 1 (paragraph 1 gives layer 0), and its own key is ignored.
            case HOLDS -> paragraph == 0
                    ? I18n.get(key, I18n.get(GuideTopic.OIL.title()))
                    : layerGoods(paragraph - 1);
            case DARK_ZONE -> switch (paragraph) {
                case 5 -> I18n.get(key, Veil.bands());
                case 6 -> I18n.get(key,
                        I18n.get("polis.tab.market"),
                        I18n.get("polis.tab.dark_market"));
                // With zero calm days the plain wording, which takes no number, is used.
                case 7 -> ClientState.calmDays() > 0
                        ? I18n.get(key, ClientState.calmDays())
                        : I18n.get("polis.guide.dark_zone.p8_plain");
                // Without personal loot the shared-loot wording replaces this paragraph.
                case 8 -> I18n.get(PersonalLoot.installed().present() ? key
                        : "polis.guide.dark_zone.p9_shared");
                case 9 -> I18n.get(key, driftLayers());
                case 10 -> I18n.get(key, ClientState.seasonedHours(),
                        ClientState.seasonedDays(), ClientState.driftWeeklyCap());
                case 12 -> I18n.get(key, ClientState.calmDays());
                default -> I18n.get(key);
            };
            case OIL -> switch (paragraph) {
                // The number of known seeps and the sum of their weekly caps; with no seeps both
                // are 0.
                case 5 -> I18n.get(key,
                        ClientState.seeps().size(),
                        ClientState.seeps().stream()
                                .mapToLong(ClientState.SeepMark::weeklyCap).sum());
                case 8 -> I18n.get(key, oilLayers(),
                        2,
                        2);
                case 9 -> I18n.get(key, 4,
                        sharesSaid());
                case 11 -> I18n.get(key,
                        I18n.get("polis.tab.oil"),
                        I18n.get("polis.tab.market"),
                        I18n.get("polis.ui.oil_section_market"),
                        I18n.get("polis.ui.oil_section_wall"),
                        I18n.get("polis.ui.oil_section_seeps"));
                default -> I18n.get(key);
            };
            case TAPS -> tapParagraph(key, paragraph, PolisApi.tapRules());
            case BUILDING -> buildingParagraph(key, paragraph, PolisApi.sealRules());
            case OUTPOSTS -> outpostParagraph(key, paragraph, PolisApi.outpostRules());
            case CONTAMINATION ->
                    contaminationParagraph(key, paragraph, PolisApi.contaminationRules());
            case FARMING -> paragraph == 4
                    ? I18n.get(key, I18n.get(GuideTopic.BUILDING.title()))
                    : I18n.get(key);
            case SIGNS -> switch (paragraph) {
                case 0 -> I18n.get(key, PolisClient.labelsKeyName());
                case 3 -> I18n.get(key, "toggle", "always");
                default -> I18n.get(key);
            };
        };
    }

    /** Each dark-zone layer with its drift days, joined into one line. */
    private static String driftLayers() {
        // One entry per band from 0 to Veil.bands() - 1, each with that band's drift days, joined
        // by a middle dot.
        var said = new ArrayList<String>();
        for (int layer = 0; layer < Veil.bands(); layer++) {
            said.add(I18n.get("polis.guide.dark_zone.drift_layer",
                    I18n.get("polis.ui.dark_band_" + layer), ClientState.driftDays(layer)));
        }
        return String.join(" \u00b7 ", said);
    }

    /**
     * Paragraphs 0 to 3 fill in tab and button names; index 4 and above take the default branch.
     */
    private static String startParagraph(String key, int paragraph) {
        return switch (paragraph) {
            case 0 -> I18n.get(key, I18n.get("polis.tab.land"),
                    I18n.get("polis.ui.claim_homestead"));
            case 1 -> I18n.get(key, I18n.get("polis.tab.assets"),
                    I18n.get("polis.ui.assets_coins"), I18n.get("polis.ui.bank_counter"));
            case 2 -> I18n.get(key, I18n.get("polis.tab.market"),
                    I18n.get("polis.ui.sort_demand"));
            case 3 -> I18n.get(key, I18n.get(GuideTopic.HOLDS.title()),
                    I18n.get(GuideTopic.AIR.title()));
            // Without personal loot the shared-loot wording applies.
            default -> I18n.get(PersonalLoot.installed().present()
                    ? key : "polis.guide.start.p5_shared");
        };
    }

    /**
     * Every paragraph from index 3 up takes the survey preset label.
     */
    private static String supplyParagraph(String key, int paragraph) {
        return switch (paragraph) {
            case 0 -> I18n.get(key, I18n.get("polis.tab.market"),
                    I18n.get("polis.ui.sort_demand"));
            case 1 -> I18n.get(key, I18n.get("polis.tab.freight"));
            case 2 -> I18n.get(key, I18n.get("polis.ui.kind_delivery"),
                    I18n.get("polis.ui.preset_guard"));
            default -> I18n.get(key, I18n.get("polis.ui.preset_survey"));
        };
    }

    /** The goods found in one dark-zone layer, or a note that there are none. */
    private static String layerGoods(int layer) {
        // Goods are named by their item descriptions in the order LayerGoods returns them.
        String band = I18n.get("polis.ui.dark_band_" + layer);
        List<String> names = new ArrayList<>();
        for (Item good : LayerGoods.of(layer)) {
            names.add(good.getDescription().getString());
        }
        return names.isEmpty()
                ? I18n.get("polis.guide.holds.layer_none", band)
                : I18n.get("polis.guide.holds.layer", band, String.join(" \u00b7 ", names));
    }

    /** Tap paragraphs with the server's tap rules; without rules the plain text stands. */
    private static String tapParagraph(String key, int paragraph, TapRules r) {
        // Without tap rules from the server the paragraph is returned with no arguments.
        if (r == null) return I18n.get(key);
        return switch (paragraph) {
            case 2 -> I18n.get(key, r.feedMb(), r.feedHours(), r.capHours());
            case 3 -> I18n.get(key, r.softHours());
            case 4 -> I18n.get(key, r.cutMinutes(), r.softCutMinutes(), r.cutWindowMinutes());
            case 5 -> I18n.get(key, r.torchGasMb(), r.cutGasMbPerMinute());
            case 6 -> I18n.get(key, r.cutReach());
            case 8 -> I18n.get(key, r.wildPercent());
            case 9 -> I18n.get(key, r.hardPerMember(), r.activeHours(), r.activeDays());
            case 10 -> I18n.get(key, r.freshHours(), r.freshDays());
            case 14 -> I18n.get(key, I18n.get("polis.ui.preset_guard"));
            case 15 -> I18n.get(key, 24);
            case 16 -> I18n.get(key, 16);
            case 17 -> I18n.get(key, 64, 7);
            case 18 -> I18n.get(key, I18n.get("polis.tab.inbox"));
            default -> I18n.get(key);
        };
    }

    /**
     * Building paragraphs with the server's seal rules; the weather paragraphs take the weather
     * rules. Without rules the plain text stands.
     */
    private static String buildingParagraph(String key, int paragraph, SealRules r) {
        // Without seal rules every building paragraph, the weather ones included, is returned with
        // no arguments.
        if (r == null) return I18n.get(key);
        return switch (paragraph) {
            case 2 -> I18n.get(key, r.maxExtent());
            case 3 -> I18n.get(key, r.reserveSeconds());
            case 4 -> I18n.get(key, figure(r.draughtFilters()));
            case 5 -> I18n.get(key,
                    filtersByLayer(r.filterByLayer()),
                    I18n.get("polis.ui.dark_band_" + r.fuelFromLayer()));
            case 8 -> I18n.get(key,
                    I18n.get("polis.ui.dark_band_" + r.ratedFromLayer()),
                    figure(r.perUnratedFace()));
            case 10 -> I18n.get(key, r.regenPercent(), r.condensateMb());
            case 11 -> I18n.get(key,
                    I18n.get("polis.ui.dark_band_" + r.frostFromLayer()),
                    r.frostPercent());
            case 12 -> I18n.get(key,
                    I18n.get("polis.ui.dark_band_" + r.lampsFromLayer()),
                    r.lampReach());
            // Only these indices read the weather rules; weatherParagraph's default branch is what
            // serves 17.
            case 14, 15, 17 -> weatherParagraph(key, paragraph, PolisApi.weatherRules());
            default -> I18n.get(key);
        };
    }

    /**
     * Whole numbers print without decimals; anything else with two.
     */
    private static String figure(double value) {
        // 3.0 prints "3", while 2.5 prints "2.50"; Locale.ROOT keeps a dot as the decimal sign
        // whatever the player's locale.
        return value == Math.rint(value)
                ? String.valueOf((long) value)
                : String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Runs of consecutive layers that share a filter, as "layer, layer: filter"; layers past the
     * end of the list use its last entry.
     */
    private static String filtersByLayer(List<String> filters) {
        // An empty list returns "" at once, which also keeps the index below from reaching -1.
        if (filters.isEmpty()) return "";
        List<String> runs = new ArrayList<>();
        List<String> layers = new ArrayList<>();
        String current = null;
        for (int layer = 0; layer < Veil.bands(); layer++) {
            // Layers past the list's end reuse its last entry: filters [a, b] with four bands give
            // "band0: a · band1, band2, band3: b", each filter being a translation key.
            String filter = filters.get(Math.min(filters.size() - 1, layer));
            // A change of filter closes the run so far and starts a new run at this layer.
            if (current != null && !current.equals(filter)) {
                runs.add(String.join(", ", layers) + ": " + I18n.get(current));
                layers.clear();
            }
            current = filter;
            layers.add(I18n.get("polis.ui.dark_band_" + layer));
        }
        // The last run is never closed inside the loop, so it is added here.
        runs.add(String.join(", ", layers) + ": " + I18n.get(current));
        return String.join(" \u00b7 ", runs);
    }

    /**
     * Weather paragraphs with the server's weather rules; without rules the plain text stands.
     */
    private static String weatherParagraph(String key, int paragraph, WeatherRules r) {
        // Without weather rules the paragraph is returned with no arguments.
        if (r == null) return I18n.get(key);
        return switch (paragraph) {
            case 14 -> I18n.get(key, r.leastAWeek(), r.mostAWeek(),
                    I18n.get("polis.ui.dark_band_" + r.bornFromLayer()),
                    figure(r.hoursPerLayer()), r.widthPercent(), figure(r.doseFactor()));
            case 15 -> I18n.get(key, r.crackPercentHour());
            default -> I18n.get(key, r.warnMinutes());
        };
    }

    /**
     * Outpost paragraphs with the server's outpost rules; without rules the plain text stands.
     */
    private static String outpostParagraph(String key, int paragraph, OutpostRules r) {
        // Without outpost rules the paragraph is returned with no arguments.
        if (r == null) return I18n.get(key);
        return switch (paragraph) {
            case 0 -> I18n.get(key, r.minCells(), r.maturationMinutes(), r.perParty());
            case 3 -> I18n.get(key, r.derelictDays());
            case 4 -> I18n.get(key, r.kitsPerMuster(), r.priceCeiling());
            case 6 -> I18n.get(key, r.counterSlots(), r.priceCeiling());
            case 8 -> I18n.get(key, I18n.get("polis.ui.deliver_at"));
            default -> I18n.get(key);
        };
    }

    /**
     * Contamination paragraphs with the server's contamination rules, shallow figures against the
     * first band and deep ones against band 6; without rules the plain text stands.
     */
    private static String contaminationParagraph(String key, int paragraph, ContaminationRules r) {
        // Without contamination rules the paragraph is returned with no arguments.
        if (r == null) return I18n.get(key);
        // Shallow figures are set against band 0's name (rose) and deep ones against band 6's
        // (heart).
        String rose = I18n.get("polis.ui.dark_band_0");
        String heart = I18n.get("polis.ui.dark_band_6");
        return switch (paragraph) {
            case 1 -> I18n.get(key,
                    figure(r.activeShallow()), rose,
                    figure(r.activeDeep()), heart);
            case 2 -> I18n.get(key, figure(r.pocket()), r.pocketCap(), figure(r.overCap()));
            case 3 -> I18n.get(key,
                    figure(r.foodShallowMinutes()), rose,
                    figure(r.foodDeepMinutes()), heart);
            case 4 -> I18n.get(key, r.minSpeed(), r.waterMb(), r.loadsPerFilter());
            case 5 -> I18n.get(key,
                    figure(r.deconShallowSeconds()), rose,
                    figure(r.deconDeepSeconds()), heart,
                    figure(r.fieldFilterFactor()));
            default -> I18n.get(key);
        };
    }

    /**
     * Per layer of the known seeps: the hours the summed weekly cap takes at the summed flow, and
     * the breath day of the first seep in that layer, if any.
     */
    private static String oilLayers() {
        // A TreeMap so layers are listed in ascending order. Slots are [0] summed weekly cap, [1]
        // summed flow, [2] breath day, with -1 meaning none found yet.
        Map<Integer, long[]> layers = new TreeMap<>();
        for (ClientState.SeepMark seep : ClientState.seeps()) {
            // cap, flow, breath
            long[] sums = layers.computeIfAbsent(seep.layer(), l -> new long[]{0L, 0L, -1L});
            sums[0] += seep.weeklyCap();
            sums[1] += seep.flowMb();
            // The breath day is taken from the first seep in the layer whose day is not negative;
            // later seeps leave it as it is.
            if (sums[2] < 0) sums[2] = seep.breathDay();
        }
        // With no known seeps a single "none" line replaces the list.
        if (layers.isEmpty()) return I18n.get("polis.guide.oil.layers_none");
        List<String> said = new ArrayList<>();
        for (Map.Entry<Integer, long[]> layer : layers.entrySet()) {
            long[] sums = layer.getValue();
            // Rounds cap * 1000 / flow, so a cap of 6 over a flow of 2000 gives 3; zero or
            // negative flow gives 0 instead of dividing by zero.
            long hours = sums[1] <= 0 ? 0 : Math.round(sums[0] * 1000.0 / sums[1]);
            String band = I18n.get("polis.ui.dark_band_" + layer.getKey());
            // Layers with no breath day use the quiet wording, which has no day argument.
            said.add(sums[2] < 0
                    ? I18n.get("polis.guide.oil.layer_quiet", band, hours)
                    : I18n.get("polis.guide.oil.layer",
                            band, hours, I18n.get(SeepSeason.dayKey(sums[2]))));
        }
        return String.join(" \u00b7 ", said);
    }

    /** The seep shares for two and three seeps, in percent. */
    private static String sharesSaid() {
        List<String> said = new ArrayList<>();
        for (int seeps = 2; seeps <= 3; seeps++) {
            List<String> parts = new ArrayList<>();
            // part * 100 / 10000 is integer division, so 3333 gives 33 and 5000 gives 50; each
            // seep count's shares are joined with "/".
            for (int part : SeepSeason.shares(seeps)) {
                parts.add(String.valueOf(part * 100 / 10000));
            }
            said.add(String.join("/", parts));
        }
        return String.join(" \u00b7 ", said);
    }

    @Override
    void draw(Gfx graphics, int mouseX, int mouseY) {
        Font font = font();
        // The topic list is rebound to GuideTopic.shown() every frame, so its contents track that
        // call.
        if (split.showsList()) {
            topics.bind(split.list(), GuideTopic.shown());
            drawTopics(graphics, font, mouseX, mouseY);
        }
        if (split.showsDetail()) {
            // The page is rebound every frame with cached pieces, measured piece by piece by
            // heightOf.
            page.bind(pageArea, pieces(), this::heightOf);
            drawPage(graphics, font, mouseX, mouseY);
        }
    }

    private void drawTopics(Gfx graphics, Font font, int mouseX, int mouseY) {
        Rect area = topics.area();
        // Clips drawing to the list area so rows scrolled partly out are cut at its edges.
        graphics.enableScissor(area.x(), area.y(), area.right(), area.bottom());
        for (int i = 0; i < topics.count(); i++) {
            Rect row = topics.rowAt(i);
            // Rows the list reports as not showing are skipped.
            if (!topics.showing(row)) continue;
            GuideTopic topic = topics.at(i);
            boolean selected = topic == chosen;
            // The card is 3 pixels narrower and shorter than the row, leaving gaps between cards.
            Rect cell = row.withWidth(row.width() - 3).withHeight(ROW_H - 3);
            boolean hovered = cell.contains(mouseX, mouseY);
            Skin.card(graphics, cell, hovered ? 1f : 0f, selected, 0xFFE0842A);
            // From here on the selected topic's icon is drawn at full alpha, like a hovered one.
            hovered |= selected;
            int textX = cell.x() + 6 + ICON + 6;
            // A 9-pixel text line centred in the card, starting after the icon and its 6-pixel
            // margins.
            Rect text = new Rect(textX, cell.y() + (cell.height() - 9) / 2,
                    Math.max(0, cell.right() - 6 - textX), 9);
            graphics.icon(topic.icon(), cell.x() + 6, cell.y() + (cell.height() - ICON) / 2,
                    hovered ? 1f : 0.75f);
            Ui.text(graphics, font, text, I18n.get(topic.title()),
                    selected ? 0xFFF2EFE6 : 0xFFA6A196);
        }
        graphics.disableScissor();
        topics.drawBar(graphics, mouseX, mouseY);
    }

    private void drawPage(Gfx graphics, Font font, int mouseX, int mouseY) {
        Rect area = page.area();
        graphics.enableScissor(area.x(), area.y(), area.right(), area.bottom());
        for (int i = 0; i < page.count(); i++) {
            Rect row = page.rowAt(i);
            if (!page.showing(row)) continue;
            drawPiece(graphics, font, row, page.at(i), mouseX, mouseY);
        }
        graphics.disableScissor();
        page.drawBar(graphics, mouseX, mouseY);
    }

    private void drawPiece(Gfx graphics, Font font, Rect row, Piece piece, int mouseX, int mouseY) {
        // The same 3-pixel inset that pieces() wraps to, so wrapped lines fit the width they are
        // drawn in.
        int width = row.width() - 3;
        switch (piece.part()) {
            case HERO -> {
                // The topic icon is drawn at 0,0 inside a frame scaled by 2 at the row's corner,
                // filling the HERO square.
                graphics.scaled(row.x(), row.y(), 2, () -> graphics.icon(chosen.icon(), 0, 0));
                int x = row.x() + HERO + 6;
                // The title is inset 7 pixels from top and bottom, so its box is HERO - 14 = 18
                // tall.
                Ui.display(graphics, font, new Rect(x, row.y() + 7,
                        Math.max(0, row.x() + width - x), HERO - 14),
                        piece.lines().get(0), 0xFFF2EFE6);
            }
            case SIGN -> {
                piece.sign().draw(graphics, row.x(), row.y(), 1f);
                Ui.Column text = new Ui.Column(
                        new Rect(row.x() + ICON + 6, row.y(), width - ICON - 6, row.height()));
                for (String line : piece.lines()) {
                    Ui.text(graphics, font, text.row(TEXT_LINE), line, 0xFFA6A196);
                }
            }
            // Figures draw themselves and get the mouse position.
            case FIGURE -> piece.figure().draw(graphics, font, row.withWidth(width), mouseX, mouseY);
            default -> {
                // Each line takes the next TEXT_LINE-high row of the column.
                Ui.Column text = new Ui.Column(row.withWidth(width));
                int color = piece.part() == Part.LEAD ? 0xFFF2EFE6 : 0xFFA6A196;
                for (String line : piece.lines()) {
                    Ui.text(graphics, font, text.row(TEXT_LINE), line, color);
                }
            }
        }
    }

    @Override
    boolean click(int mouseX, int mouseY, int button) {
        // Only the topic list takes clicks here; clicks on the page are left unhandled.
        if (!split.showsList()) return false;
        int row = topics.indexAt(mouseX, mouseY);
        if (row < 0) return false;
        GuideTopic picked = topics.at(row);
        // A rebuild is needed when the page was closed or a different topic was picked.
        boolean changed = !pageOpen || picked != chosen;
        pageOpen = true;
        if (picked != chosen) {
            chosen = picked;
            page.reset();
        }
        // A fresh page needs its section button under it; re-picking the open topic does not.
        if (changed) screen.rebuild();
        return true;
    }

    @Override
    boolean scroll(double mouseX, double mouseY, double amount) {
        // Scrolling goes to whichever list is under the cursor, the topic list first.
        if (split.showsList() && topics.area().contains(mouseX, mouseY)) {
            return topics.scrollBy(amount);
        }
        if (split.showsDetail() && page.area().contains(mouseX, mouseY)) {
            return page.scrollBy(amount);
        }
        return false;
    }

    @Override
    boolean back() {
        // When the split has nothing to go back from, false leaves the back action to the caller.
        if (split.back() == null) return false;
        pageOpen = false;
        // Rebuild so the split returns to showing the list without the page.
        screen.rebuild();
        return true;
    }
}
