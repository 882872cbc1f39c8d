/*
 * Builds a person's profile page in two passes: `lay` measures everything once for a given width
 * into a `Page` of rectangles relative to the page's origin, and `draw` and `linkAt` later shift
 * those rectangles by the scroll origin they are given. Each stat tile comes from its own builder
 * that reads `ClientState` and, when present, the server's `ProfileAnswer`, whose numbers take
 * priority over what the client holds. The tile order set in `tilesOf` is the order `draw` expects
 * in its `widgets` array. The local player's achievement set is cached in static fields with a
 * two-second refresh and a revision counter, shared by `lay`, `forgetEarned` and
 * `milestoneRevision`.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.lordedex.Vanilla;
import net.lordedex.client.ClientState;
import net.lordedex.client.Faces;
import net.lordedex.group.Group;
import net.lordedex.group.GroupRole;
import net.lordedex.land.Title;
import net.lordedex.law.Badge;
import net.lordedex.law.Tariff;
import net.lordedex.post.Link;
import net.lordedex.reputation.TrustProfile;
import net.lordedex.server.Milestone;

/**
 * A person's profile page: the header with avatar, badges and groups, the stat
 * tiles with their hover cards and links, the vouch rows and, on your own page,
 * the milestone grid. This class lays the page out and draws it; the screen
 * hands it the mouse and takes links back.
 */
final class ProfileView {
    /**
     * Every member is static, so no instance is ever made.
     */
    private ProfileView() {}

    /** The avatar's face size. */
    static final int FACE = 32;

    /** One row of the badge strip. */
    private static final int BADGE_ROW = 11;

    /** The least height of the column beside the avatar. */
    private static final int BESIDE_H = 44;
    /** A group chip's height. */
    private static final int GROUP_H = 18;
    /** A block heading: the icon, then what it is. */
    private static final int HEADING_H = 16;

    /** One milestone cell, on the grid. */
    private static final int CELL = 18;
    /** The gap between milestone cells. */
    private static final int CELL_GAP = 2;

    /** The narrowest tile width the column counts are set by. */
    private static final int TILE_MIN = 140;

    /** One day in milliseconds. */
    private static final long DAY_MILLIS = 86_400_000L;

    /** How long a read of the achievements is kept. */
    private static final long EARNED_MILLIS = 2_000L;

    /** The achievements as the local player has them, and when that was last asked. */
    private static Set<ResourceLocation> earned = Set.of();
    /**
     * `Long.MIN_VALUE` marks the set as never read, so the next `earned()` call reads it at once
     * whatever the clock says.
     */
    private static long earnedAt = Long.MIN_VALUE;

    /** Bumped each time the earned set changes. */
    private static int earnedRevision;

    /** Who is shown, with what is known of them. */
    record Person(UUID id, TrustProfile trust, ClientState.ProfileAnswer answer, boolean self) {
        /** The name, or the unknown placeholder when none is known. */
        String name() {
            // A null trust profile, or one whose name is null or empty, falls through to the
            // placeholder.
            String raw = trust == null ? "" : trust.name();
            return raw != null && !raw.isEmpty()
                    ? raw
                    : I18n.get("polis.ui.pf_unknown");
        }
    }

    /** A stat tile, its hover card and the place it leads, if it leads anywhere. */
    record Tile(StatTile.Spec spec, String link, HoverCard card, Rect at) {}

    /** A group the person belongs to, and where its chip sits. */
    record GroupSpot(Group group, GroupRole role, Rect at) {
        /** The sprite for the person's role in the group. */
        String sprite() {
            // The switch has no default, so a new `GroupRole` constant must be given a sprite here
            // before this builds.
            return switch (role) {
                case OWNER -> "crown";
                case OFFICER -> "officer";
                case MEMBER -> "banner";
            };
        }
    }

    /** One swatch of the achievement grid. */
    record Cell(Milestone milestone, ItemStack icon, boolean earned, Rect at) {}

    /** A heading over a row of people. */
    record FaceRow(String headingKey, String empty, List<EntityChip> chips, List<Rect> spots,
                   Rect heading, Rect body) {}

    /** The whole page, measured for one width. */
    record Page(
            Person person,
            Rect header,
            List<GroupSpot> groups,
            List<Tile> tiles,
            List<FaceRow> faces,
            Rect milestonesHeading,
            List<Cell> cells,
            int earned,
            int height) {}

    /** Lays the page out for the given width. */
    static Page lay(Font font, int width, Person person) {
        // The column beside the avatar is at least 44 high, or taller when the framed avatar is.
        int beside = Math.max(Avatar.outer(FACE), BESIDE_H);
        // The group rows start under the avatar column.
        List<GroupSpot> groups = layGroups(
                font,
                person.id(),
                Math.max(0, width - 12),
                6 + beside + 3);
        // Measured from the bottom of the avatar column, so it includes the 3-pixel gap above the
        // first chip row. For example, with `beside` at 44 and one row of chips, the chips sit at
        // y 53 with bottom 71, so `groupsHeight` is 71 - 50 = 21 and the header is 6 + 44 + 21 + 6
        // = 77 high.
        int groupsHeight = groups.isEmpty()
                ? 0
                : groups.get(groups.size() - 1).at().bottom() - (6 + beside);
        // The header always sits at the page origin; `linkAt` still adds its x and y when it maps
        // group chips.
        Rect header = new Rect(0, 0, width, 6 + beside + groupsHeight + 6);
        int y = header.bottom() + 10;
        // Three tiles to a row when they fit, then two, then one.
        List<Tile> tiles = new ArrayList<>();
        // These thresholds are exactly where tiles of at least `TILE_MIN` fit with 6-pixel gaps: 3
        // × 140 + 2 × 6 = 432 and 2 × 140 + 6 = 286.
        int columns = width >= 432
                ? 3
                : width >= 286 ? 2 : 1;
        // Integer division leaves any spare pixels at the right edge. At width 500 there are three
        // columns, each (500 - 12) / 3 = 162 wide.
        int tileWidth = Math.max(0, (width - 6 * (columns - 1)) / columns);
        int tileHeight = StatTile.height(true);
        // These come back with a null `at`; the loop below rebuilds each one with its placed
        // rectangle.
        List<Tile> specs = tilesOf(person);
        for (int i = 0; i < specs.size(); i++) {
            // Tiles fill rows left to right. With three columns, tile index 4 lands in column 1 of
            // row 1.
            Rect at = new Rect(
                    (i % columns) * (tileWidth + 6),
                    y + (i / columns) * (tileHeight + 6),
                    tileWidth,
                    tileHeight);
            Tile spec = specs.get(i);
            tiles.add(new Tile(spec.spec(), spec.link(), spec.card(), at));
        }
        // Moves the cursor to 10 pixels below the last tile row.
        if (!tiles.isEmpty()) {
            y = tiles.get(tiles.size() - 1).at().bottom() + 10;
        }
        // Who vouches for the person, then whom the person vouches for.
        List<FaceRow> faces = new ArrayList<>();
        TrustProfile trust = person.trust();
        // The vouched-by row is always laid out, so an empty list still gets its heading and
        // message. The message differs between your own page and someone else's.
        FaceRow vouchers = layFaces(
                font,
                "polis.ui.pf_vouched_by",
                I18n.get(person.self() ? "polis.ui.no_vouchers" : "polis.ui.no_vouchers_for"),
                trust == null ? Map.of() : trust.vouchers(),
                width,
                y);
        faces.add(vouchers);
        y = vouchers.body().bottom();
        // The vouches-for row appears only when there is someone in it, so its empty text is never
        // shown and is left blank.
        if (trust != null && !trust.vouchedFor().isEmpty()) {
            FaceRow vouches = layFaces(
                    font,
                    "polis.ui.pf_vouches_for",
                    "",
                    trust.vouchedFor(),
                    width,
                    y + 10);
            faces.add(vouches);
            y = vouches.body().bottom();
        }
        // The milestone grid is only shown on your own profile.
        Rect milestonesHeading = null;
        List<Cell> cells = new ArrayList<>();
        int earned = 0;
        // The grid needs both your own profile and a known local player id; otherwise
        // `milestonesHeading` stays null, which is how `drawMilestones` knows to skip it.
        if (person.self() && ClientState.selfId() != null) {
            // May trigger a fresh read if the cached set is older than two seconds.
            Set<ResourceLocation> done = earned();
            milestonesHeading = new Rect(0, y + 10, width, HEADING_H);
            int top = milestonesHeading.bottom() + 3;
            // As many to a row as fit, floored at one.
            int perRow = Math.max(1, (width + CELL_GAP) / (CELL + CELL_GAP));
            Milestone[] all = Milestone.values();
            for (int i = 0; i < all.length; i++) {
                // `earned` counts only cells whose milestone id is in the read set; the total
                // shown beside it is the number of cells.
                boolean has = done.contains(all[i].id());
                earned += has ? 1 : 0;
                cells.add(new Cell(
                        all[i],
                        ItemPickerModal.stackOf(all[i].icon()),
                        has,
                        new Rect((i % perRow) * (CELL + CELL_GAP), top + (i / perRow) * (CELL + CELL_GAP), CELL, CELL)));
            }
            // The page ends at the bottom of the last cell row, or under the heading if there are
            // no milestones.
            y = cells.isEmpty() ? milestonesHeading.bottom() : cells.get(cells.size() - 1).at().bottom();
        }
        // `earned` is the count of earned milestones, not the cached set; the height is floored at
        // zero.
        return new Page(person, header, groups, tiles, faces, milestonesHeading, cells, earned, Math.max(0, y));
    }

    /** Reads the achievements again on the next call instead of waiting out the refresh. */
    static void forgetEarned() {
        // Only the timestamp is reset. The revision still changes only if the next read differs
        // from the cached set.
        earnedAt = Long.MIN_VALUE;
    }

    /** Lays out the chips of the groups the person belongs to, wrapping rows. */
    private static List<GroupSpot> layGroups(Font font, UUID id, int width, int top) {
        // Returns an empty list for an unknown person. Chips follow the order of
        // `ClientState.groups()`, and positions are relative to the header card, with the card's
        // 6-pixel inset already added to x.
        List<GroupSpot> spots = new ArrayList<>();
        if (id == null) {
            return spots;
        }
        int x = 0;
        int y = top;
        for (Group group : ClientState.groups()) {
            if (!group.isMember(id)) {
                continue;
            }
            // Adds 20 pixels of lead-in before the name, matching where `drawHeader` starts the
            // text (1 + 16 + 3), plus 6 after it. The result is capped at the row width.
            int chip = Math.min(width, 20 + font.width(group.name()) + 6);
            // As many as fit, then over.
            if (x > 0 && x + chip > width) {
                x = 0;
                y += GROUP_H + 3;
            }
            // `roleOf` is asked only for groups where `isMember` was true.
            spots.add(new GroupSpot(group, group.roleOf(id), new Rect(6 + x, y, chip, GROUP_H)));
            x += chip + 3;
        }
        return spots;
    }

    /**
     * Places a heading band, then wraps person chips below it with 6-pixel horizontal and 3-pixel
     * vertical gaps, in the map's iteration order. `chips` and `spots` are parallel lists by
     * index. With no people, the body is 9 high to hold the empty message.
     */
    private static FaceRow layFaces(
            Font font, String headingKey, String empty, Map<UUID, String> people, int width, int top) {
        Rect heading = new Rect(0, top, width, HEADING_H);
        int bodyTop = heading.bottom() + 3;
        int y = bodyTop;
        List<EntityChip> chips = new ArrayList<>();
        List<Rect> spots = new ArrayList<>();
        int x = 0;
        for (Map.Entry<UUID, String> entry : people.entrySet()) {
            // A name wider than the row is clipped to the row width; as with groups, a chip is
            // wrapped only if something already sits on its line.
            int chip = Math.min(width, EntityChip.width(font, entry.getValue()));
            // A chip that does not fit begins the next row.
            if (x > 0 && x + chip > width) {
                x = 0;
                y += EntityChip.HEIGHT + 3;
            }
            chips.add(new EntityChip(entry.getKey(), entry.getValue()));
            spots.add(new Rect(x, y, chip, EntityChip.HEIGHT));
            x += chip + 6;
        }
        // An empty row is one line of text high.
        int bodyHeight = chips.isEmpty() ? 9 : spots.get(spots.size() - 1).bottom() - bodyTop;
        return new FaceRow(headingKey, empty, chips, spots, heading, new Rect(0, bodyTop, width, bodyHeight));
    }

    /** The tiles for the person, not yet placed. */
    private static List<Tile> tilesOf(Person person) {
        // Four tiles are always present, and up to four more are conditional. `draw` and the
        // screen match tiles to widgets by this position, so changing the order moves widgets onto
        // other tiles.
        List<Tile> tiles = new ArrayList<>();
        tiles.add(reputation(person));
        tiles.add(wanted(person));
        tiles.add(court(person));
        tiles.add(land(person));
        // Coins and goods are only shown on your own profile.
        if (person.self()) {
            // Coins and goods read the local player's own figures from `ClientState`, not the
            // shown person's, which is why they are added only on your own page.
            tiles.add(coins());
            tiles.add(goods());
        }
        Tile council = council(person);
        if (council != null) {
            tiles.add(council);
        }
        Tile reapers = reapers(person);
        if (reapers != null) {
            tiles.add(reapers);
        }
        return tiles;
    }

    /**
     * The position is left null until `lay` places the tile.
     */
    private static Tile tile(StatTile.Spec spec, String link, HoverCard card) {
        return new Tile(spec, link, card, null);
    }

    /** Joins the non-empty sentences with spaces. */
    private static String paragraph(String... sentences) {
        // Skips null and empty pieces, so if every piece is missing the result is the empty string
        // rather than stray spaces.
        List<String> kept = new ArrayList<>();
        for (String sentence : sentences) {
            if (sentence != null && !sentence.isEmpty()) {
                kept.add(sentence);
            }
        }
        return String.join(" ", kept);
    }

    /** The line telling where a tile's link goes, or null when there is no link. */
    private static String goes(String link, String sectionKey) {
        // A null result here is dropped by `paragraph`, so tiles without a link get no "goes to"
        // line.
        return link == null
                ? null
                : I18n.get("polis.ui.pf_goes", I18n.get(sectionKey));
    }

    // Reputation

    private static Tile reputation(Person person) {
        TrustProfile trust = person.trust();
        TrustRecord record = TrustRecord.of(trust);
        int signed = record.signed();
        int kept = record.kept();
        // Without a trust profile, the breach and voucher counts fall back to zero.
        int broken = trust == null ? 0 : trust.breached();
        int vouchers = trust == null ? 0 : trust.vouchers().size();
        String label = I18n.get("polis.ui.pf_tile_reputation");
        // Breaches take priority over everything else. With none, a record that is not yet decided
        // shows its own wording; otherwise the no-breaches line appears.
        String first = broken > 0
                ? Plural.get("polis.ui.pf_breaches", broken)
                : !record.decided() ? record.words() : I18n.get("polis.ui.pf_no_breaches");
        String sub = first + " \u00b7 " + Plural.get("polis.ui.pf_vouchers", vouchers);
        // Only the broken row changes colour, and only when there is at least one breach.
        HoverCard card = HoverCard.of(label)
                .row(I18n.get("polis.ui.pf_row_signed"), String.valueOf(signed), -856090)
                .row(I18n.get("polis.ui.pf_row_kept"), String.valueOf(kept), -10562642)
                .row(I18n.get("polis.ui.pf_row_broken"), String.valueOf(broken), broken > 0 ? -2857905 : -856090)
                .row(I18n.get("polis.ui.pf_row_vouchers"), String.valueOf(vouchers), -856090);
        ClientState.ProfileAnswer answer = person.answer();
        if (answer != null) {
            // These extra rows exist only once the server has answered; pacts fields 1, 2 and 3
            // feed the kept-with, this-month and away rows.
            long recent = answer.number("pacts", 2);
            long away = answer.number("pacts", 3);
            card.row(I18n.get("polis.ui.pf_row_kept_with"), String.valueOf(answer.number("pacts", 1)), -856090)
                    .row(
                            I18n.get("polis.ui.pf_row_breaches_month"),
                            String.valueOf(recent),
                            recent > 0 ? -2857905 : -856090)
                    .row(I18n.get("polis.ui.pf_row_breaches_away"), String.valueOf(away), -856090);
        }
        // The note uses different wording for your own page and for someone else's.
        if (trust != null && trust.vouchBurns() > 0) {
            card.text(Plural.get(
                    person.self() ? "polis.ui.vouch_burns" : "polis.ui.vouch_burns_them",
                    trust.vouchBurns()));
        }
        // The reputation tile has a card but no link, so clicking it goes nowhere.
        return tile(StatTile.Spec.of(label, record.figure(), record.tone(), sub), null, card);
    }

    // Wanted

    private static Tile wanted(Person person) {
        ClientState.ProfileAnswer answer = person.answer();
        TrustProfile trust = person.trust();
        UUID id = person.id();
        // A person counts as marked only when the id is known and the client lists them as
        // renegade.
        boolean marked = id != null && ClientState.renegade(id);
        // The server's answer wins; without one, fall back to what the client holds.
        long killings = answer != null
                ? answer.number("hunt", 1)
                : trust == null ? 0 : trust.killings();
        // Each figure falls back independently. Without an answer, killings and caught come from
        // the trust profile (or zero), and pool and owed come from the client's renegade tables.
        long caught = answer != null
                ? answer.number("hunt", 2)
                : trust == null ? 0 : trust.caught();
        long pool = answer != null
                ? answer.number("hunt", 6)
                : ClientState.renegadePool(id);
        long owed = answer != null
                ? answer.number("hunt", 5)
                : id == null ? 0 : ClientState.renegadeOwes(id);
        String label = I18n.get("polis.tab.wanted");
        List<String> line = new ArrayList<>();
        // A bounty on the person is the first thing on the tile.
        if (pool > 0) {
            // For example, a pool of 50, two killings and no catches produce a subline of the
            // bounty, then the killings, joined by a middle dot.
            line.add(I18n.get("polis.ui.pf_bounty", pool));
        }
        // The killings entry is always present, so the subline is never empty.
        line.add(killings > 0
                ? Plural.get("polis.ui.pf_killings", killings)
                : I18n.get("polis.ui.pf_killings_none"));
        if (caught > 0) {
            line.add(Plural.get("polis.ui.pf_caught", caught));
        }
        HoverCard card = HoverCard.of(label)
                .row(I18n.get("polis.ui.rec_killings"), String.valueOf(killings), killings > 0 ? -2857905 : -856090)
                .row(I18n.get("polis.ui.rec_caught"), String.valueOf(caught), -856090);
        // The outlasted count has no client-side fallback, so it appears only when the server has
        // answered.
        if (answer != null) {
            card.row(I18n.get("polis.ui.rec_outlasted"), String.valueOf(answer.number("hunt", 3)), -856090);
        }
        if (owed > 0) {
            card.row(I18n.get("polis.ui.pf_row_owed"), I18n.get("polis.ui.pf_coins", owed), -2857905);
        }
        if (pool > 0) {
            card.row(I18n.get("polis.ui.pf_row_bounty"), I18n.get("polis.ui.pf_coins", pool), -609188);
        }
        // Only a marked person's tile leads to the wanted list; for others, the card keeps the
        // note but has no "goes to" line.
        String link = marked ? Link.blood() : null;
        card.text(paragraph(
                I18n.get("polis.ui.pf_wanted_note", Tariff.recordDays()),
                goes(link, "polis.tab.wanted")));
        // The headline is a marked or clean word, not a number; the counts live in the subline and
        // the card.
        StatTile.Spec spec = StatTile.Spec.of(
                label,
                I18n.get(marked ? "polis.ui.pf_wanted_marked" : "polis.ui.pf_wanted_clean"),
                marked ? -2857905 : -5856874,
                String.join(" \u00b7 ", line));
        return tile(spec, link, card);
    }

    // Court

    private static Tile court(Person person) {
        // Scans every case string from the client. It counts the open ones the person is party to
        // and keeps the first open case and the first case of any state as link targets.
        ClientState.ProfileAnswer answer = person.answer();
        String label = I18n.get("polis.tab.court");
        // Count the open cases the person is party to, and remember one to link to.
        int open = 0;
        String openCase = null;
        String anyCase = null;
        String name = person.trust() == null ? null : person.trust().name();
        for (String raw : ClientState.cases()) {
            // Fields are separated by semicolons, and field 0 is used as the case id.
            // `String.split` drops trailing empty fields, and those count against the eight-field
            // minimum.
            String[] parts = raw.split(";");
            if (parts.length < 8 || !partyTo(parts, person.id(), name)) {
                continue;
            }
            if (anyCase == null) {
                anyCase = parts[0];
            }
            if (ClientState.caseOpen(parts)) {
                open++;
                if (openCase == null) {
                    openCase = parts[0];
                }
            }
        }
        // An open case is preferred as the link target; otherwise the first case the person was
        // ever party to is used.
        String chosen = openCase != null ? openCase : anyCase;
        String link = complaintLink(chosen);
        HoverCard card = HoverCard.of(label);
        String sub;
        // Until the server answers, the subline says the data is being asked for, and the card has
        // no rows.
        if (answer == null) {
            sub = I18n.get("polis.ui.profile_asking");
        } else {
            long convicted = answer.number("court", 3);
            long fines = answer.number("court", 6);
            String guilty =
                    Plural.get("polis.ui.convicted_mark", convicted);
            // With no convictions the line reads clean. Otherwise it gives the conviction count,
            // with the fines added only when they are above zero.
            sub = convicted == 0
                    ? I18n.get("polis.ui.pf_court_clean")
                    : fines > 0
                            ? guilty + " \u00b7 " + I18n.get("polis.ui.pf_fines", fines)
                            : guilty;
            // The court fields are 1 brought, 2 against, 3 convicted, 4 acquitted and 6 fines, as
            // the row labels pair them.
            card.row(I18n.get("polis.ui.rec_brought"), String.valueOf(answer.number("court", 1)), -856090)
                    .row(I18n.get("polis.ui.rec_against"), String.valueOf(answer.number("court", 2)), -856090)
                    .row(I18n.get("polis.ui.rec_convicted"), String.valueOf(convicted), convicted > 0 ? -2857905 : -856090)
                    .row(I18n.get("polis.ui.rec_acquitted"), String.valueOf(answer.number("court", 4)), -856090)
                    .row(I18n.get("polis.ui.pf_row_fines"), I18n.get("polis.ui.pf_coins", fines), -856090);
        }
        // An open case gives the tile a different colour; a standing on your own page, set below,
        // overrides it.
        int colour = open > 0 ? -609188 : -5856874;
        // On your own profile the marks against you and the fine they carry are shown too.
        String standing = null;
        if (person.self()) {
            int marks = PolisScreen.marksAgainstMe();
            int priors = PolisScreen.priorsAgainstMe();
            if (marks > 0) {
                // Heavy means at least 40 marks or at least two priors. Forty-five marks with no
                // priors is heavy; ten marks with one prior is not.
                boolean heavy = marks >= 40 || priors >= 2;
                standing = Plural.get(
                        heavy ? "polis.ui.law_standing_heavy" : "polis.ui.law_standing",
                        marks,
                        marks,
                        Tariff.of(marks, priors).fine());
                colour = heavy ? -2857905 : -609188;
            }
        }
        // A null standing and a null link give an empty note.
        card.text(paragraph(standing, goes(link, "polis.tab.court")));
        return tile(
                StatTile.Spec.of(
                        label,
                        Plural.get("polis.ui.pf_open_cases", open),
                        colour,
                        sub),
                link,
                card);
    }

    /** The link to a complaint by its id, or null when the id is missing or malformed. */
    private static String complaintLink(String id) {
        // A missing id or one that is not a whole number yields no link, rather than an exception
        // reaching the layout.
        if (id == null) {
            return null;
        }
        try {
            return Link.complaint(Long.parseLong(id));
        } catch (NumberFormatException malformed) {
            return null;
        }
    }

    /** Whether the person is a party to the case: by id, or by name when the case names no ids. */
    private static boolean partyTo(String[] parts, UUID id, String name) {
        // Ids take precedence. Names in fields 1 and 2 are compared, ignoring case, only when the
        // case carries neither a complainant nor an accused id; the length check guards this
        // method's own indexing.
        ClientState.CaseParties sides = ClientState.casePartiesOf(parts);
        if (sides.complainant() == null && sides.accused() == null) {
            return name != null && !name.isEmpty() && parts.length > 2
                    && (name.equalsIgnoreCase(parts[1]) || name.equalsIgnoreCase(parts[2]));
        }
        // Once any id is present, the name is ignored, and an unknown person never matches.
        return id != null && (id.equals(sides.complainant()) || id.equals(sides.accused()));
    }

    // Land

    private static Tile land(Person person) {
        // Every title the person owns counts once toward `chunks`, and owning any homestead sets
        // the flag.
        UUID id = person.id();
        int chunks = 0;
        boolean homestead = false;
        if (id != null) {
            for (Title title : ClientState.titles()) {
                if (id.equals(title.owner())) {
                    chunks++;
                    homestead |= title.homestead();
                }
            }
        }
        String label = I18n.get("polis.tab.land");
        // The taxed-plots row below comes from a separate client count, not from `chunks`.
        String link = landLink(id);
        HoverCard card = HoverCard.of(label)
                .row(I18n.get("polis.ui.pf_row_chunks"), String.valueOf(chunks), -856090)
                .row(I18n.get("polis.ui.pf_row_taxed"), String.valueOf(ClientState.plotsOf(id)), -856090)
                .text(goes(link, "polis.tab.land"));
        return tile(
                StatTile.Spec.of(
                        label,
                        Plural.get("polis.ui.pf_chunks", chunks),
                        -856090,
                        I18n.get(
                                homestead
                                        ? "polis.ui.pf_homestead_yes"
                                        : "polis.ui.pf_homestead_no")),
                link,
                card);
    }

    /** A link to the person's land: a homestead in this dimension, else the local plot
     * nearest the middle of their local holdings, else any plot elsewhere. */
    static String landLink(UUID id) {
        // Within the current dimension, the first homestead found is returned at once. Other local
        // titles are collected, and the first title in another dimension is kept as a last resort.
        if (id == null) {
            return null;
        }
        String here = ClientState.dimension();
        List<Title> local = new ArrayList<>();
        Title elsewhere = null;
        for (Title title : ClientState.titles()) {
            if (!id.equals(title.owner())) {
                continue;
            }
            if (title.dimension().equals(here)) {
                if (title.homestead()) {
                    return parcel(title);
                }
                local.add(title);
            } else if (elsewhere == null) {
                elsewhere = title;
            }
        }
        if (local.isEmpty()) {
            return elsewhere == null ? null : parcel(elsewhere);
        }
        // No homestead here: take the plot nearest the middle of the local ones.
        double midX = 0;
        double midZ = 0;
        for (Title title : local) {
            midX += title.chunkX();
            midZ += title.chunkZ();
        }
        midX /= local.size();
        midZ /= local.size();
        // Seeding `best` with the first title means a non-empty list always yields a plot. The
        // strict less-than keeps the earlier title when two are equally near.
        Title best = local.get(0);
        double bestDistance = Double.MAX_VALUE;
        for (Title title : local) {
            double dx = title.chunkX() - midX;
            double dz = title.chunkZ() - midZ;
            if (dx * dx + dz * dz < bestDistance) {
                bestDistance = dx * dx + dz * dz;
                best = title;
            }
        }
        return parcel(best);
    }

    private static String parcel(Title title) {
        // Points at the block in the middle of the chunk: chunk 3 maps to block 56, and chunk -1
        // maps to block -8.
        return Link.parcel(title.chunkX() * 16 + 8, title.chunkZ() * 16 + 8, title.dimension());
    }

    // Assets

    /** Coins in the bank and in the purse, shown as one total. */
    private static Tile coins() {
        // The headline is the sum of bank and purse as an `int`; the subline and card show the two
        // parts separately.
        String label = I18n.get("polis.ui.assets_coins");
        int account = ClientState.account();
        int purse = ClientState.balance();
        HoverCard card = HoverCard.of(label)
                .row(I18n.get("polis.ui.pf_row_bank"), I18n.get("polis.ui.pf_coins", account), -856090)
                .row(I18n.get("polis.ui.pf_row_purse"), I18n.get("polis.ui.pf_coins", purse), -856090)
                .text(goes(Link.bank(), "polis.tab.assets"));
        return tile(
                StatTile.Spec.of(
                        label,
                        I18n.get("polis.ui.pf_coins", account + purse),
                        -856090,
                        I18n.get("polis.ui.your_account", account)
                                + " \u00b7 "
                                + I18n.get("polis.ui.your_purse", purse)),
                Link.bank(),
                card);
    }

    private static Tile goods() {
        String label = I18n.get("polis.ui.assets_goods");
        // The count colours the headline and chooses the subline; zero gives the none wording.
        int stored = ClientState.stored();
        HoverCard card = HoverCard.of(label)
                .row(I18n.get("polis.ui.pf_row_waiting"), String.valueOf(stored), -856090)
                .text(goes(Link.store(), "polis.tab.assets"));
        return tile(
                StatTile.Spec.of(
                        label,
                        String.valueOf(stored),
                        stored > 0 ? -10562642 : -5856874,
                        I18n.get(
                                stored > 0
                                        ? "polis.ui.pf_goods_waiting"
                                        : "polis.ui.pf_goods_none")),
                Link.store(),
                card);
    }

    // The houses

    /** A seat on the bench or among the reapers, with the two counts that seat keeps;
     * {@code since} is 0 when unknown. */
    private record Seat(boolean seated, long since, int terms, int first, int second) {}

    /** The seat from the profile answer when it has one, else from the seat rows;
     * null when neither knows the person. */
    private static Seat seat(Person person, String tag, List<ClientState.SeatRow> rows, boolean bench) {
        // A profile answer that has a row for the tag wins. Its fields are 1 seated (any value
        // above zero), 2 since, 3 terms, 4 and 5 the two counts, the last three narrowed to `int`.
        // Otherwise a seat row for the person's id counts as a current seat.
        ClientState.ProfileAnswer answer = person.answer();
        if (answer != null && answer.row(tag) != null) {
            return new Seat(
                    answer.number(tag, 1) > 0,
                    answer.number(tag, 2),
                    (int) answer.number(tag, 3),
                    (int) answer.number(tag, 4),
                    (int) answer.number(tag, 5));
        }
        for (ClientState.SeatRow row : rows) {
            // The first row whose player matches is used.
            if (row.player().equals(person.id())) {
                // The bench counts votes cast and missed, the reapers catches and repeats.
                return bench
                        ? new Seat(true, row.since(), row.terms(), row.cast(), row.missed())
                        : new Seat(true, row.since(), row.terms(), row.caught(), row.repeats());
            }
        }
        return null;
    }

    /** Whether the seat is held and, when known, for how long. */
    private static String seatLine(Seat seat) {
        // A current seat with an unknown start time (`since` of zero or less) reads as seated now,
        // without a length.
        if (!seat.seated()) {
            return I18n.get("polis.ui.pf_not_seated");
        }
        return seat.since() > 0
                ? I18n.get(
                        "polis.ui.pf_seated_for", Ui.duration(ClientState.now() - seat.since()))
                : I18n.get("polis.ui.pf_seated_now");
    }

    private static Tile council(Person person) {
        // The lookup is skipped entirely when the person's id is unknown.
        Seat seat = person.id() == null ? null : seat(person, "bench", ClientState.benchSeats(), true);
        // Only for someone seated now or before.
        if (seat == null || (!seat.seated() && seat.terms() == 0)) {
            return null;
        }
        String label = I18n.get("polis.tab.council");
        HoverCard card = HoverCard.of(label)
                .row(I18n.get("polis.ui.rec_bench_terms"), String.valueOf(seat.terms()), -856090)
                .row(I18n.get("polis.ui.rec_bench_cast"), String.valueOf(seat.first()), -856090)
                .row(
                        I18n.get("polis.ui.rec_bench_missed"),
                        String.valueOf(seat.second()),
                        seat.second() > 0 ? -609188 : -856090)
                .text(goes(Link.bench(), "polis.tab.council"));
        return tile(
                StatTile.Spec.of(
                        label,
                        Plural.get("polis.ui.pf_terms", seat.terms()),
                        seat.seated() ? -609188 : -856090,
                        seatLine(seat)),
                Link.bench(),
                card);
    }

    /** The reaper tile, only for someone seated now or before. */
    private static Tile reapers(Person person) {
        // Same rule as the council tile: the tile is absent when the id is unknown, the person has
        // no seat, or they were never seated.
        Seat seat = person.id() == null ? null : seat(person, "reaper", ClientState.reaperSeats(), false);
        if (seat == null || (!seat.seated() && seat.terms() == 0)) {
            return null;
        }
        String label = I18n.get("polis.ui.reaper_seats");
        HoverCard card = HoverCard.of(label)
                .row(I18n.get("polis.ui.rec_reaper_terms"), String.valueOf(seat.terms()), -856090)
                .row(I18n.get("polis.ui.rec_reaper_caught"), String.valueOf(seat.first()), -856090);
        // Repeats appear only when there are some. The flagged row depends on reaper field 6 of
        // the server answer alone.
        if (seat.second() > 0) {
            card.row(
                    I18n.get("polis.ui.pf_row_repeats"), String.valueOf(seat.second()), -2857905);
        }
        ClientState.ProfileAnswer answer = person.answer();
        if (answer != null && answer.number("reaper", 6) > 0) {
            card.row(
                    I18n.get("polis.ui.pf_row_flagged"),
                    I18n.get("polis.ui.pf_yes"),
                    -856090);
        }
        // Reaper seats lead to the wanted list, so the "goes to" line names that section.
        card.text(goes(Link.blood(), "polis.tab.wanted"));
        return tile(
                StatTile.Spec.of(
                        label,
                        Plural.get("polis.ui.pf_terms", seat.terms()),
                        seat.seated() ? -8599569 : -856090,
                        seatLine(seat)),
                Link.blood(),
                card);
    }

    // Drawing

    @FunctionalInterface
    interface Hover {
        /** The hover fade for a key, given whether it is lit. */
        float of(String key, boolean lit);
    }

    /** Draws a laid-out page. {@code widgets} marks, tile by tile, the tiles drawn as
     * widgets this frame; those are not drawn here. */
    static void draw(Gfx graphics, Font font, Page page, int x, int y, Rect view, boolean[] widgets, Hover hover) {
        // Hover only counts while the pointer is inside the view.
        Gfx seen = graphics.pointerIn(view) ? graphics : new Gfx(graphics.raw());
        // The scissor clips everything to the view and is turned off once all four parts are
        // drawn. Drawing and hit tests go through `seen`, while hover cards and the scissor go
        // through `graphics`.
        graphics.enableScissor(view.x(), view.y(), view.right(), view.bottom());
        drawHeader(seen, font, page, x, y, hover);
        for (int i = 0; i < page.tiles().size(); i++) {
            Tile tile = page.tiles().get(i);
            Rect at = tile.at().offset(x, y);
            // A `widgets` array shorter than the tile list means the remaining tiles are drawn
            // here. The hover card is offered either way.
            if (i >= widgets.length || !widgets[i]) {
                StatTile.draw(seen, font, at, tile.spec());
            }
            if (seen.pointerIn(at)) {
                tile.card().offer(graphics, seen.pointerX(), seen.pointerY());
            }
        }
        for (FaceRow faces : page.faces()) {
            drawFaces(seen, font, faces, x, y);
        }
        drawMilestones(seen, font, page, x, y);
        graphics.disableScissor();
    }

    /**
     * Draws the header card, avatar, name, badge strip, trust meter or wording, dates line and
     * group chips, all from the page's header rectangle shifted by the origin.
     */
    private static void drawHeader(Gfx graphics, Font font, Page page, int x, int y, Hover hover) {
        Person person = page.person();
        Rect card = page.header().offset(x, y);
        Skin.card(graphics, card, 0, false, -609188);
        // The 6-pixel inset matches the 6 added to chip x and the 12 taken off the width in
        // `layGroups`.
        Rect inner = card.inset(6, 6);
        UUID id = person.id();
        // Presence is shown only for other people; on your own page the avatar never shows as
        // online.
        boolean online = !person.self() && id != null && online(person);
        Avatar.draw(graphics, id, person.name(), inner.x(), inner.y(), FACE, online);

        Rect beside = inner.rightOf(Avatar.outer(FACE) + 6);
        Ui.display(graphics, font, beside.withHeight(18), person.name(), -856090);

        // Badges, as many as fit on the line.
        int badgesY = beside.y() + 18 + 3 + 1;
        // Badges start 22 pixels below the column top, under the 18-high name line. `Skin.pill`
        // returns the width it drew, and a 3-pixel gap follows.
        int cursor = beside.x();
        if (id != null) {
            for (Badge badge : ClientState.badgesOf(id)) {
                String word = I18n.get(badge.key());
                // The strip stops at the first badge that does not fit, so later badges are left
                // out even if they are shorter.
                if (cursor + Ui.badgeWidth(font, word) > beside.right()) {
                    break;
                }
                cursor += Skin.pill(graphics, font, cursor, badgesY, word, colourOf(badge)) + 3;
            }
        }

        TrustRecord record = TrustRecord.of(person.trust());
        // A decided record gets a meter only if more than 16 pixels remain after the badges. An
        // undecided one shows its wording in whatever space is left, and a decided one with no
        // room shows nothing.
        if (record.decided() && beside.right() - cursor > 16) {
            Skin.meter(
                    graphics,
                    new Rect(cursor, badgesY + 2, beside.right() - cursor, 5),
                    record.share(),
                    record.tone());
        } else if (!record.decided()) {
            Ui.fitted(
                    graphics,
                    font,
                    record.words(),
                    cursor,
                    badgesY,
                    beside.right() - cursor,
                    -7370113);
        }

        // The dates line sits 35 pixels below the column top: the name line, a gap, one 11-high
        // badge row and another gap.
        String dates = datesLine(person, online);
        if (!dates.isEmpty()) {
            Ui.fitted(
                    graphics,
                    font,
                    dates,
                    beside.x(),
                    beside.y() + 18 + 3 + 11 + 3,
                    beside.width(),
                    -5856874);
        }

        for (GroupSpot spot : page.groups()) {
            // Chip rectangles are stored relative to the header, so they are shifted by the card's
            // drawn position.
            Rect at = spot.at().offset(card.x(), card.y());
            boolean lit = graphics.pointerIn(at);
            // Keying the fade by group id keeps each chip's hover fade separate.
            Skin.plate(graphics, at, hover.of("pf-group:" + spot.group().id(), lit));
            graphics.icon(spot.sprite(), at.x() + 1, at.y() + 1);
            int textX = at.x() + 1 + 16 + 3;
            Ui.fitted(
                    graphics,
                    font,
                    spot.group().name(),
                    textX,
                    at.y() + 4 + 1,
                    at.right() - 3 - textX,
                    lit ? -856090 : -5856874);

            if (lit) {
                // `Locale.ROOT` keeps the role's translation key the same whatever the user's
                // locale.
                String role = I18n.get("polis.role." + spot.role().name().toLowerCase(Locale.ROOT));
                graphics.setTooltipForNextFrame(Component.literal(
                        I18n.get("polis.ui.pf_group_tip", spot.group().name(), role)), graphics.pointerX(), graphics.pointerY());
            }
        }
    }

    /** Whether the person is online now. */
    private static boolean online(Person person) {
        return Faces.online(person.id());
    }

    /** The local player's achievements, read at most every two seconds. */
    static Set<ResourceLocation> earned() {
        // Re-reads only when unread or when two seconds have passed since the last read.
        // `Set.copyOf` takes a fixed snapshot, and the revision goes up only when the snapshot
        // differs from the cached one, so callers can watch `milestoneRevision` to know when to
        // lay the page out again.
        long now = Util.getMillis();
        if (earnedAt == Long.MIN_VALUE || now - earnedAt >= EARNED_MILLIS) {
            earnedAt = now;
            Set<ResourceLocation> read = Set.copyOf(Vanilla.earned(Milestone.HOMESTEAD_CLAIMED.id().getNamespace()));
            if (!read.equals(earned)) {
                earned = read;
                earnedRevision++;
            }
        }
        return earned;
    }

    static int milestoneRevision() {
        // Calling `earned()` first means the revision returned reflects a read no older than the
        // refresh interval.
        earned();
        return earnedRevision;
    }

    /** The member-since and, for others, the online or last-seen line. */
    private static String datesLine(Person person, boolean online) {
        // The member-since part needs a server answer; a first-seen value of zero or less reads as
        // unknown. Whole days are floored, so 3.5 days show as 3, and a first-seen time in the
        // future clamps to today.
        List<String> parts = new ArrayList<>();
        ClientState.ProfileAnswer answer = person.answer();
        long now = ClientState.now();
        if (answer != null) {
            long first = answer.number("who", 1);
            if (first <= 0) {
                parts.add(I18n.get("polis.ui.pf_member_unknown"));
            } else {
                long days = Math.max(0, (now - first) / DAY_MILLIS);
                parts.add(days == 0
                        ? I18n.get("polis.ui.pf_member_today")
                        : Plural.get("polis.ui.pf_member_days", days));
            }
        }
        if (!person.self()) {
            // Last seen prefers the server's "who" field 2 and falls back to the trust profile.
            // Being online replaces it, and a value of zero or less adds nothing.
            long lastSeen = answer != null
                    ? answer.number("who", 2)
                    : person.trust() == null ? 0 : person.trust().lastSeen();
            if (online) {
                parts.add(I18n.get("polis.ui.rec_online"));
            } else if (lastSeen > 0) {
                parts.add(I18n.get("polis.ui.rec_last_seen", Ui.ago(now, lastSeen)));
            }
        }
        return String.join(" \u00b7 ", parts);
    }

    /**
     * The icon takes the first 16 pixels and the words start 3 pixels after it. The count is
     * right-aligned, and the words are fitted to the width left after the count and a 6-pixel gap.
     */
    private static void drawHeading(Gfx graphics, Font font, Rect heading, String sprite, String words, String count) {
        graphics.icon(sprite, heading.x(), heading.y());
        int textY = heading.y() + 3 + 1;
        int countWidth = font.width(count);
        Ui.fitted(
                graphics,
                font,
                words,
                heading.x() + 16 + 3,
                textY,
                heading.width() - 16 - 3 - countWidth - 6,
                -856090);
        graphics.text(font, count, heading.right() - countWidth, textY, -5856874);
    }

    /**
     * The heading's count is the number of chips, so an empty row shows 0 above its empty message.
     */
    private static void drawFaces(Gfx graphics, Font font, FaceRow faces, int x, int y) {
        drawHeading(
                graphics,
                font,
                faces.heading().offset(x, y),
                "handshake",
                I18n.get(faces.headingKey()),
                String.valueOf(faces.chips().size()));
        if (faces.chips().isEmpty()) {
            Rect body = faces.body().offset(x, y);
            Ui.fitted(graphics, font, faces.empty(), body.x(), body.y(), body.width(), -7370113);
            return;
        }
        for (int i = 0; i < faces.chips().size(); i++) {
            Rect spot = faces.spots().get(i).offset(x, y);
            // The chip at index `i` is drawn in the rectangle at the same index, since `layFaces`
            // builds the two lists together.
            faces.chips().get(i).draw(graphics, font, spot.x(), spot.y(), spot.width());
        }
    }

    private static void drawMilestones(Gfx graphics, Font font, Page page, int x, int y) {
        // A null heading means the page is not your own, and nothing in the grid is drawn.
        if (page.milestonesHeading() == null) {
            return;
        }
        // Earned against all there are.
        drawHeading(
                graphics,
                font,
                page.milestonesHeading().offset(x, y),
                "trophy",
                I18n.get("polis.ui.pf_milestones"),
                page.earned() + "/" + page.cells().size());
        for (Cell cell : page.cells()) {
            Rect at = cell.at().offset(x, y);
            boolean lit = graphics.pointerIn(at);
            // An unearned milestone is an empty well.
            if (cell.earned()) {
                // An earned cell shows its icon in a slot, brightened while hovered.
                Skin.slot(graphics, at, cell.icon(), lit ? 1 : 0);
            } else {
                Skin.well(graphics, at);
            }
            // The card for a hovered cell is built fresh each frame from the milestone's title and
            // description keys.
            if (lit) {
                HoverCard.of(I18n.get(cell.milestone().title()))
                        .row(
                                I18n.get("polis.ui.pf_row_state"),
                                I18n.get(
                                        cell.earned()
                                                ? "polis.ui.pf_ms_earned"
                                                : "polis.ui.pf_ms_not"),
                                cell.earned()
                                        ? -10562642
                                        : -7370113)
                        .text(I18n.get(cell.milestone().description()))
                        .offer(graphics, graphics.pointerX(), graphics.pointerY());
            }
        }
    }

    /** The colour a badge is drawn in. */
    static int colourOf(Badge badge) {
        // The switch has no default, so a new `Badge` constant must be given a colour here before
        // this builds.
        return switch (badge) {
            case RENEGADE -> -2857905;
            case REAPER -> -8599569;
            case JUDGE -> -609188;
        };
    }

    /**
     * The link under the mouse: a group chip or a person chip, or null.
     */
    static String linkAt(Page page, int x, int y, double mouseX, double mouseY) {
        // Group chips are tested before person chips, and the first hit wins. Tile links are not
        // returned here; they are carried in each `Tile` for the screen to read.
        for (GroupSpot spot : page.groups()) {
            if (spot.at().offset(x + page.header().x(), y + page.header().y()).contains(mouseX, mouseY)) {
                return Link.group(spot.group().id());
            }
        }
        for (FaceRow faces : page.faces()) {
            for (int i = 0; i < faces.chips().size(); i++) {
                // Chip and spot share an index, so the chip's id names the player whose spot was
                // hit.
                if (faces.spots().get(i).offset(x, y).contains(mouseX, mouseY)) {
                    return Link.player(faces.chips().get(i).id());
                }
            }
        }
        return null;
    }
}
