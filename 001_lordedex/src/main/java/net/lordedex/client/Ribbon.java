package net.lordedex.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.lordedex.Vanilla;
import net.lordedex.client.screen.Anim;
import net.lordedex.client.screen.Gfx;
import net.lordedex.client.screen.Rect;
import net.lordedex.client.screen.Skin;
import net.lordedex.client.screen.Ui;
import net.lordedex.client.screen.Wash;

/**
 * The ribbon of what the ground is telling you: a short strip above the game's HUD bars carrying
 * the facts the server sent about the place you stand in or approach.
 * <p>Each fact gets its own coloured segment, joined by a dot, on at most two lines; when more is
 * said than fits, the least pressing facts are dropped first.
 * <p>It opens when the facts change, stays long enough to be read, then folds away; facts about the
 * ground ahead stay shown while you approach it.
 */
public final class Ribbon {

    /** Base time a new read stays open. */
    private static final long OPEN_BASE_MILLIS = 2500L;
    /** Extra open time per letter of the read. */
    private static final long OPEN_PER_LETTER_MILLIS = 55L;
    /** Longest a read stays open. */
    private static final long OPEN_MOST_MILLIS = 9000L;
    /** How long the fold away takes. */
    private static final long FOLD_MILLIS = 260L;
    /** Breathing room around the text. */
    private static final int PAD = 5;
    /** One-pixel leading between lines. */
    private static final int LEADING = 1;
    /** The ribbon never takes more than two lines. */
    private static final int FACT_LINES = 2;
    /** Width of the coloured side marker. */
    private static final int FLAG = 3;
    /**
     * Drawn between facts on one line, in grey.
     */
    static final String SPLIT = " \u00b7 ";
    /** Opacity of the strip's backdrop. */
    static final int PLATE_ALPHA = 0xD0;

    private Ribbon() { }

    /**
     * Whose fact it is, and so what colour it is shown in. Declaration order is urgency: the first
     * fact is the most pressing and gives the strip its colour, the last is dropped first.
     */
    public enum Fact {
        /**
         * Reordering these changes which fact colours the strip and which is dropped first, since
         * both go by ordinal.
         */
        BARRED(0xFFD4644F),
        DARK_AIR(0xFFD4644F),
        AIR_WATCH(0xFFD4644F),
        NERVE(0xFFD4644F),
        RENEGADE(0xFFD4644F),
        LINE(0xFFD4644F),
        BORDER(0xFFD4644F),
        HUNTED(0xFFD4644F),
        DEBT(0xFFF6B45C),
        BOUNTY(0xFFD4644F),
        LOAD(0xFFF2EFE6),
        CONTAMINATED(0xFFD4644F),
        HUNTING(0xFFD4644F),
        TOLLED(Wash.WAY_TOLL.base()),
        DARK_ZONE(0xFFD4644F),
        CORRIDOR(0xFFCC79A7),
        GUEST(Wash.WAY.base()),
        FREE_WAY(Wash.WAY.base()),
        YOURS(0xFF5ED3AE),
        AIR_CLEAN(0xFF5ED3AE),
        SEEP(0xFFF2EFE6),
        HELD(0xFF7B786F);

        private final int colour;

        Fact(int colour) {
            this.colour = colour;
        }

        public int colour() {
            return colour;
        }
    }

    /** An icon shown with a fact, with an optional figure and a warning level. */
    public record Sign(HudIcon icon, String figure, int level, Fact onto) {
        /**
         * Warning levels for a sign; the factories that take no level give QUIET.
         */
        public static final int QUIET = 0, AMBER = 1, RED = 2;

        public static Sign of(HudIcon icon) {
            return new Sign(icon, "", QUIET, null);
        }

        public static Sign of(HudIcon icon, String figure) {
            return new Sign(icon, figure, QUIET, null);
        }

        public static Sign of(HudIcon icon, String figure, int level) {
            return new Sign(icon, figure, level, null);
        }

        /** A sign tied to the fact it accompanies. */
        public static Sign onto(Fact fact, HudIcon icon, String figure, int level) {
            return new Sign(icon, figure, level, fact);
        }
    }

    public record Note(Fact fact, String key, List<String> args, String news, Sign sign) {
        public Note(Fact fact, String key, List<String> args, String news) {
            this(fact, key, args, news, null);
        }
        /** The same note with a sign attached. */
        public Note shown(Sign as) {
            return new Note(fact, key, args, news, as);
        }
        public static Note of(Fact fact, String key) {
            return new Note(fact, key, List.of(), key);
        }
        public static Note of(Fact fact, String key, String arg) {
            return new Note(fact, key, List.of(arg), key + "=" + arg);
        }
        /**
         * The live value is shown but left out of the news, so its changing alone does not reopen
         * the ribbon.
         */
        public static Note of(Fact fact, String key, String arg, String live) {
            return new Note(fact, key, List.of(arg, live), key + "=" + arg);
        }
        /**
         * The place is shown but not part of the news, so a new place under the same key does not
         * reopen the ribbon.
         */
        public static Note toward(Fact fact, String key, String where) {
            return new Note(fact, key, List.of(where), key);
        }
        public static Note toward(Fact fact, String key, String where, String arg, boolean argIsNews) {
            return new Note(fact, key, List.of(where, arg), argIsNews ? key + "=" + arg : key);
        }

        String said() {
            return I18n.get(key, args.toArray());
        }

        String print() {
            return news;
        }
    }

    /**
     * The ground under you: {@code said} is what was told on crossing into it, {@code ahead} what
     * lies before you, held on screen while {@code approaching}.
     */
    public record Ground(String holder, List<Note> here, List<Note> ahead, List<Note> said, boolean approaching) {
        static final Ground NOWHERE = new Ground("", List.of(), List.of(), List.of(), false);

        /** What was said on crossing, then what lies ahead, each most pressing first. */
        List<Note> words() {
            List<Note> all = sorted(said);
            all.addAll(sorted(ahead));
            return all;
        }

        /** The facts this ribbon prints while open. */
        List<Note> printed(boolean crossing) {
            return crossing ? words() : sorted(ahead);
        }

        /** What stays shown after the read folds: the ground ahead, only while approaching. */
        List<Note> held() {
            return approaching ? sorted(ahead) : List.of();
        }

        /** Facts, most pressing first. */
        private static List<Note> sorted(List<Note> notes) {
            var out = new ArrayList<>(notes);
            out.sort(Comparator.comparingInt(n -> n.fact().ordinal()));
            return out;
        }

        /** The colour of the most pressing fact, or grey when there is none. */
        static int colour(List<Note> says) {
            List<Note> out = sorted(says);
            return out.isEmpty() ? 0xFF7B786F : out.get(0).fact().colour();
        }
    }

    private static Ground shown = Ground.NOWHERE;
    private static Set<String> lastNotes = Set.of();
    private static boolean crossing;
    /**
     * -1 means nothing has opened yet, so openness stays 0 and only held facts can show.
     */
    private static long changedAt = -1L;
    private static long openFor = OPEN_BASE_MILLIS;

    public static void ground(Ground now) {
        var notes = new HashSet<String>();
        for (Note note : now.words())
            notes.add(note.print());
        // Any note missing from the previous set counts as news; a note that drops out and comes
        // back is news again.
        boolean news = false;
        for (String note : notes)
            news |= !lastNotes.contains(note);
        boolean crossed = false;
        for (Note note : now.said())
            crossed |= !lastNotes.contains(note.print());
        // With nothing said on crossing, the crossing view ends at once, even when nothing new
        // arrived.
        if (now.said().isEmpty())
            crossing = false;
        if (news) {
            changedAt = Anim.now();
            crossing = crossed;
            int letters = 0;
            for (Note note : now.printed(crossing))
                letters += note.said().length();
            // Open time grows with the letters shown: 40 letters give 2500 + 40 × 55 = 4700 ms;
            // from 119 letters on it caps at 9000 ms.
            openFor = Math.min(OPEN_MOST_MILLIS, OPEN_BASE_MILLIS + letters * OPEN_PER_LETTER_MILLIS);
        }
        lastNotes = notes;
        shown = now;
        IconRow.ground(now);
    }

    /** The lowest pixel row the ribbon may reach, clear of the game's own HUD bars. */
    public static int hudFloor(int screenHeight) {
        // The floor is 3 px above the higher of the bars plus 9 and 68. On a 240-high screen with
        // 49 px of bars that is 240 − 68 − 3 = 169.
        int bars = Vanilla.hudBars() + 9;
        return screenHeight - Math.max(bars, 68) - 3;
    }

    /** Height the ribbon takes above the HUD floor, or 0 when nothing is shown. */
    public static int reserved(Font font, int screenWidth) {
        // Adds a 3 px margin to the strip's own height.
        return standing() ? plan(font, screenWidth).height() + 3 : 0;
    }

    private static boolean standing() {
        return !printed().isEmpty();
    }

    private static List<Note> printed() {
        // Once nearly folded, only the ground ahead stays, and only while approaching.
        return openness() > 0.01f ? shown.printed(crossing) : shown.held();
    }

    private static float openness() {
        if (changedAt < 0L)
            return 0f;
        long age = Anim.now() - changedAt;
        if (age <= openFor)
            return 1f;
        // Fades linearly over FOLD_MILLIS: 130 ms past the open time gives 0.5.
        return Anim.clamp01(1f - (age - openFor) / (float) FOLD_MILLIS);
    }

    private record Piece(String text, int colour, int rank) {

        /**
         * Wrapped parts and separators rank as least urgent; they never enter the list that facts
         * are dropped from.
         */
        Piece(String text, int colour) {
            this(text, colour, Integer.MAX_VALUE);
        }
    }

    private record Plan(List<List<Piece>> lines, int width, int height) {
    }

    /** Draws the ribbon centred just above the HUD floor. */
    public static void draw(Gfx graphics, Font font, int screenWidth, int screenHeight) {
        if (!standing())
            return;
        Plan plan = plan(font, screenWidth);
        Rect strip = new Rect((screenWidth - plan.width()) / 2, hudFloor(screenHeight) - plan.height(),
                plan.width(), plan.height());
        graphics.gradient(strip.x(), strip.y(), strip.right(), strip.bottom(),
                Ui.withAlpha(0xFF1F1F1D, PLATE_ALPHA), Ui.withAlpha(0xFF0C0C0B, PLATE_ALPHA));
        int colour = Ground.colour(printed());
        Skin.frame(graphics, strip, Ui.withAlpha(colour, 0x88));
        graphics.fill(strip.x(), strip.y(), strip.x() + 3, strip.bottom(), colour);
        for (int row = 0; row < plan.lines().size(); row++) {
            // 3 is the width of the coloured marker filled above; the text starts after it and the
            // padding.
            int x = strip.x() + 3 + PAD;
            // Rows are 9 px tall with 1 px of leading between them.
            int y = strip.y() + PAD + row * (9 + LEADING);
            for (Piece piece : plan.lines().get(row)) {
                graphics.text(font, piece.text(), x, y, piece.colour(), false);
                x += font.width(piece.text());
            }
        }
    }

    private static Plan plan(Font font, int screenWidth) {
        List<Piece> facts = new ArrayList<>();
        for (Note note : printed())
            facts.add(new Piece(note.said(), note.fact().colour(), note.fact().ordinal()));
        // Half the screen, less margins, marker and padding: a 320 px screen gives 160 − 6 − 3 −
        // 10 = 141 px.
        int room = screenWidth / 2 - 6 - 3 - PAD * 2;
        List<List<Piece>> lines = pack(font, facts, room);
        // Drops the least urgent fact until the text fits in two lines or a single fact is left.
        while (lines.size() > FACT_LINES && facts.size() > 1) {
            facts.remove(leastUrgent(facts));
            lines = pack(font, facts, room);
        }
        // A single fact still too long: wrap it wider, cut to the line limit.
        if (lines.size() > FACT_LINES && !facts.isEmpty()) {
            // Only one fact can remain at this point, since the loop above stops at one; a 320 px
            // screen gives it 320 − 12 − 3 − 10 = 295 px.
            int wide = Math.max(room, screenWidth - 12 - 3 - PAD * 2);
            lines = new ArrayList<>();
            Piece only = facts.get(0);
            for (String part : Ui.wrap(font, only.text(), wide, FACT_LINES))
                lines.add(List.of(new Piece(part, only.colour())));
        }
        int widest = 0;
        for (List<Piece> line : lines)
            widest = Math.max(widest, widthOf(font, line));
        // An empty plan still takes one line's height; two lines give 10 + 18 + 1 = 29 px.
        int count = Math.max(1, lines.size());
        int height = PAD * 2 + count * 9 + (count - 1) * LEADING;
        return new Plan(lines, FLAG + PAD + widest + PAD, height);
    }

    private static int leastUrgent(List<Piece> facts) {
        // Highest rank wins and ties go to the later index, so with notes sorted by urgency the
        // last one goes.
        int least = facts.size() - 1;
        for (int index = 0; index < facts.size(); index++) {
            if (facts.get(index).rank() >= facts.get(least).rank())
                least = index;
        }
        return least;
    }

    private static List<Piece> joined(List<Piece> parts) {
        List<Piece> line = new ArrayList<>();
        for (Piece part : parts) {
            // Separators go only between facts, never before the first.
            if (!line.isEmpty())
                line.add(new Piece(SPLIT, 0xFF8F8A7F));
            line.add(part);
        }
        return line;
    }

    private static int widthOf(Font font, List<Piece> line) {
        int width = 0;
        for (Piece piece : line)
            width += font.width(piece.text());
        return width;
    }

    private static List<List<Piece>> pack(Font font, List<Piece> facts, int room) {
        List<List<Piece>> lines = new ArrayList<>();
        List<Piece> current = new ArrayList<>();
        for (Piece fact : facts) {
            // A fact with empty text takes no place and gets no separator.
            if (fact.text().isEmpty())
                continue;
            List<Piece> tried = new ArrayList<>(current);
            tried.add(fact);
            if (widthOf(font, joined(tried)) <= room) {
                current = tried;
            } else {
                if (!current.isEmpty())
                    lines.add(joined(current));
                // A fact too wide for the line is wrapped without a line limit; the two-line limit
                // comes from the caller dropping facts.
                List<String> pieces = Ui.wrap(font, fact.text(), room, Integer.MAX_VALUE);
                current = new ArrayList<>();
                if (pieces.isEmpty())
                    continue;
                // Every wrapped part but the last takes a whole line; the last stays open so the
                // facts after it can join it.
                for (String piece : pieces.subList(0, pieces.size() - 1))
                    lines.add(List.of(new Piece(piece, fact.colour())));
                current.add(new Piece(pieces.get(pieces.size() - 1), fact.colour()));
            }
        }
        if (!current.isEmpty())
            lines.add(joined(current));
        return lines;
    }

    /** Forget the last ground. */
    public static void forget() {
        shown = Ground.NOWHERE;
        lastNotes = Set.of();
        // Back to never opened, so openness is 0 until new facts arrive.
        changedAt = -1L;
        crossing = false;
        IconRow.forget();
    }
}
