package net.lordedex.client;

import net.minecraft.client.gui.Font;
import net.lordedex.client.screen.Anim;
import net.lordedex.client.screen.Gfx;
import net.lordedex.client.screen.Rect;
import net.lordedex.client.screen.Skin;
import net.lordedex.client.screen.Ui;
import net.lordedex.money.Currency;

/**
 * Short, on-screen answer to "what did my ledger just do?".
 *
 * <p>Shown as cards that hang for a moment and then fade out. Each card is one
 * key, counterparty and direction; further movements matching it fold into the
 * same card ({@code x4}, {@code x7}). Folding refreshes the card's time, which
 * keeps it on screen.
 */
public final class Tally {
    /** How long a card stays at full opacity before fading out. */
    private static final long HOLD_MILLIS = 5_000;
    /** Fade-out length once it is time to go. */
    private static final long FADE_MILLIS = 600;
    /** At most this many cards at once; the oldest is set aside. */
    private static final int MOST = 3;
    /**
     * Right inset, in pixels, after the sum on each card.
     */
    private static final int PAD = 5;
    /**
     * Height of a one-line card; each further wrapped line adds 10 pixels.
     */
    private static final int ROW = 14;
    private static final int LEADING = 1;
    private static final int ROW_LINES = 2;
    /**
     * Width of the coloured stripe on a card's left edge; the words start 5 pixels past it.
     */
    private static final int FLAG = 3;
    /** Share of the screen width, in percent, the pile takes when it cannot sit beside the chat. */
    private static final int SHARE = 45;
    /** Room beside the chat from which the pile sits there even if narrower than it wants. */
    private static final int READABLE = 140;

    /** One card: movements of the same direction with the same key and counterparty. */
    private static final class Group {
        private final String id;
        private final String words;
        private int amount;
        private int times = 1;
        /**
         * Ledger time of the latest movement folded in.
         */
        private long said;
        /**
         * Client clock time of the last fold; the hold and the fade are measured from it.
         */
        private long seen;

        Group(String id, String words, int amount, long said, long seen) {
            this.id = id;
            this.words = words;
            this.amount = amount;
            this.said = said;
            this.seen = seen;
        }

        void add(int more, long when, long now) {
            amount += more;
            times++;
            // Max, so folding an older movement never moves the card's ledger time backwards.
            said = Math.max(said, when);
            seen = now;
        }
    }

    /** Cards on screen, oldest first. */
    private static final java.util.List<Group> shown = new java.util.ArrayList<>();
    /** Newest movement processed, in ledger time. */
    private static long newest;
    /**
     * Set once the first non-empty movement list has set the starting point; cleared by forget().
     */
    private static boolean primed;
    /**
     * Ledger time at the first sync; 0 means not synced yet.
     */
    private static long joined;

    private Tally() {}

    /**
     * Picks up new movements, prunes cards that have finished fading and
     * reports whether any remain.
     */
    public static boolean showing() {
        watch();
        long now = Anim.now();
        // A card goes 5,600 ms after its last fold: 5,000 held plus 600 fading.
        shown.removeIf(group -> now - group.seen > HOLD_MILLIS + FADE_MILLIS);
        return !shown.isEmpty();
    }

    /** Folds new ledger movements into cards; harmless to call every frame. */
    public static void watch() {
        // Nothing is read until the client has synced, so joined is a real ledger time.
        if (joined == 0) {
            if (!ClientState.synced()) {
                return;
            }
            joined = ClientState.now();
        }
        java.util.List<ClientState.Movement> moves = ClientState.movements();
        if (moves.isEmpty()) {
            return;
        }
        if (!primed) {
            // start from now: an old statement is not replayed as toasts
            primed = true;
            // Index 0 is taken as the newest movement; this and the break below rely on the list
            // being newest first.
            newest = moves.get(0).at();
            // only the newest record is shown, and only if it is from after joining
            if (newest > joined) {
                long at = Anim.now();
                fold(moves.get(0), at);
                sound(moves.get(0).amount());
            }
            return;
        }
        long now = Anim.now();
        java.util.List<ClientState.Movement> fresh = new java.util.ArrayList<>();
        for (ClientState.Movement move : moves) {
            // A movement stamped exactly at newest is treated as already seen.
            if (move.at() <= newest) {
                break; // the rest is what we have met already
            }
            fresh.add(move);
        }
        if (fresh.isEmpty()) {
            return;
        }
        newest = fresh.get(0).at();
        // Oldest first, so when more than MOST cards form, the newest are the ones kept.
        for (int i = fresh.size() - 1; i >= 0; i--) {
            fold(fresh.get(i), now);
        }
        // one chime, not a song
        sound(fresh.get(0).amount());
    }

    private static void fold(ClientState.Movement move, long now) {
        // Direction is part of the key, so money in and out with the same party get separate
        // cards; an amount of 0 counts as outgoing.
        String id = move.key() + "|" + move.other() + "|" + (move.amount() > 0);
        for (Group group : shown) {
            if (group.id.equals(id)) {
                group.add(move.amount(), move.at(), now);
                return;
            }
        }
        // The card's words come from its first movement; later folds keep them.
        shown.add(new Group(id, move.text(), move.amount(), move.at(), now));
        while (shown.size() > MOST) {
            shown.remove(0); // the oldest gives way
        }
    }

    private static void sound(int amount) {
        net.minecraft.client.player.LocalPlayer player =
                net.minecraft.client.Minecraft.getInstance().player;
        if (player != null) {
            player.playSound(net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, 0.35f,
                    amount > 0 ? 1.4f : 0.7f);
        }
    }

    /** Drops the pile and starts over. */
    public static void forget() {
        shown.clear();
        primed = false;
        newest = 0;
        // With joined at 0, watch() waits for the next sync before it shows anything.
        joined = 0;
    }

    /**
     * Draws the cards, stacked upward from the HUD floor: beside the chat
     * when there is room there, else centred.
     */
    public static void draw(Gfx graphics, Font font, int screenWidth, int screenHeight) {
        if (!showing()) {
            return; // showing() also prunes the finished ones
        }
        long now = Anim.now();
        // The pile sits above the space Ribbon keeps for itself.
        int bottom = Ribbon.hudFloor(screenHeight) - Ribbon.reserved(font, screenWidth);
        // the widest card sets the width of the whole pile
        int wanted = 0;
        for (Group group : shown) {
            // The same gaps drawLine uses: flag, 5, words, 6, count, 6, sum, PAD.
            wanted = Math.max(wanted, FLAG + 5 + font.width(group.words) + 6
                    + font.width(countOf(group)) + 6 + font.width(sumOf(group)) + PAD);
        }
        int beside = screenWidth - 6 - chatRight();
        // The pile goes beside the chat if it fits there, or if at least READABLE pixels are free.
        boolean onTheRight = beside >= wanted || beside >= READABLE;
        // When centred, the width is capped at 45% of the screen: 180 pixels on a 400-wide screen.
        int width = Math.min(wanted, onTheRight ? beside : screenWidth * SHARE / 100);
        if (!onTheRight) {
            // centred: widen to nearly the screen when a card would need more lines than a row holds
            for (Group group : shown) {
                if (Ui.lineCount(font, group.words, wordsRoom(font, group, width)) > ROW_LINES) {
                    // 6 pixels are left at each side.
                    width = Math.min(wanted, screenWidth - 12);
                    break;
                }
            }
        }
        int x = onTheRight ? screenWidth - 6 - width : (screenWidth - width) / 2;
        java.util.List<java.util.List<String>> texts = new java.util.ArrayList<>();
        int total = 0;
        for (Group group : shown) {
            java.util.List<String> lines = linesOf(font, group, width);
            texts.add(lines);
            total += rowHeight(lines.size());
        }
        // Stacked upward from the floor, so the oldest card is on top and the newest sits lowest.
        int y = bottom - total;
        for (int i = 0; i < shown.size(); i++) {
            int rowHeight = rowHeight(texts.get(i).size());
            drawLine(graphics, font, shown.get(i), texts.get(i),
                    new Rect(x, y, width, rowHeight), now);
            y += rowHeight;
        }
    }

    /** Wrapped words, never empty, so a card keeps its height through its fade. */
    private static java.util.List<String> linesOf(Font font, Group group, int width) {
        java.util.List<String> lines = Ui.wrap(font, group.words, wordsRoom(font, group, width), ROW_LINES);
        return lines.isEmpty() ? java.util.List.of("") : lines;
    }

    private static int wordsRoom(Font font, Group group, int width) {
        String count = countOf(group);
        int countWidth = count.isEmpty() ? 0 : font.width(count) + 6;
        // On a 200-wide card with a 30-pixel sum and no count, the words get 200 - 3 - 16 - 30 =
        // 151 pixels.
        return width - FLAG - 2 - 3 - 5 - 6 - font.width(sumOf(group)) - countWidth;
    }

    private static int rowHeight(int lines) {
        // Two lines give 14 + 10 = 24 pixels.
        return ROW + (lines - 1) * 10;
    }

    /** Right edge of the chat column, scaled margin included. */
    private static int chatRight() {
        net.minecraft.client.gui.components.ChatComponent chat =
                net.minecraft.client.Minecraft.getInstance().gui.getChat();
        // The chat's 4-pixel margin scales with the chat and is rounded up.
        return (int) Math.ceil(4.0 * chat.getScale()) + chat.getWidth();
    }

    private static String countOf(Group group) {
        // The count appears only once a second movement has folded in.
        return group.times > 1 ? "x" + group.times : "";
    }

    private static String sumOf(Group group) {
        // A total of 0 shows with "-".
        return (group.amount > 0 ? "+" : "-") + Currency.format(Math.abs(group.amount));
    }

    private static void drawLine(Gfx graphics, Font font, Group group,
                                 java.util.List<String> lines, Rect row, long now) {
        long age = now - group.seen;
        // Full strength for 5,000 ms, then linear to 0 over 600 ms: at 5,300 ms it is 0.5.
        float strength = age <= HOLD_MILLIS ? 1f : Anim.clamp01(1f - (age - HOLD_MILLIS) / (float) FADE_MILLIS);
        int alpha = Math.round(255 * strength);
        // A card this faint is not drawn at all.
        if (alpha <= 8) {
            return;
        }
        int colour = group.amount > 0 ? -10562642 : -2857905;
        // gradient body, tinted rim, tinted flag
        graphics.gradient(row.x(), row.y(), row.right(), row.bottom(),
                Ui.withAlpha(-14737635, Math.round(224 * strength)),
                Ui.withAlpha(-15987701, Math.round(224 * strength)));
        Skin.frame(graphics, row, Ui.withAlpha(colour, Math.round(136 * strength)));
        graphics.fill(row.x(), row.y(), row.x() + FLAG, row.bottom(), Ui.withAlpha(colour, alpha));
        String sum = sumOf(group);
        String count = countOf(group);
        int sumWidth = font.width(sum);
        for (int i = 0; i < lines.size(); i++) {
            graphics.text(font, lines.get(i), row.x() + FLAG + 5,
                    row.y() + 3 + i * 10, Ui.withAlpha(-856090, alpha), false);
        }
        if (!count.isEmpty()) {
            // The count is right-aligned, 6 pixels left of the sum.
            graphics.text(font, count, row.right() - PAD - sumWidth - 6 - font.width(count),
                    row.y() + 3, Ui.withAlpha(-7370113, alpha), false);
        }
        graphics.text(font, sum, row.right() - PAD - sumWidth, row.y() + 3,
                Ui.withAlpha(colour, alpha), false);
    }
}
