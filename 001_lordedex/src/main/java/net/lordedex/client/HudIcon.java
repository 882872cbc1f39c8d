package net.lordedex.client;

import java.util.Locale;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.screen.Gfx;
import net.lordedex.money.Currency;

/** The icons shown on the HUD strip, each a {@code hud/} sprite, together with the figure formats
 *  used beside them. */
public enum HudIcon {

    // ---- you ----------------------------------------------------------------------------

    RENEGADE(Side.YOU, "renegade"),
    DEBT(Side.YOU, "debt"),
    BOUNTY(Side.YOU, "bounty"),
    TIMER(Side.YOU, "timer"),
    NERVE(Side.YOU, "nerves"),
    HUNTING(Side.YOU, "hunt"),
    /** How heavy the pack is, read from Encumbered. */
    LOAD(Side.YOU, "load"),
    CONTAMINATED(Side.YOU, "contaminated"),

    // ---- where you stand ------------------------------------------------------------------

    CLOSED(Side.PLACE, "territory_closed", true),
    PAID(Side.PLACE, "territory_paid", true),
    LEAVE(Side.PLACE, "territory_leave", true),
    OPEN(Side.PLACE, "territory_open", true),
    OWN(Side.PLACE, "territory_own", true),
    CORRIDOR(Side.PLACE, "corridor", true),
    SULFUR(Side.PLACE, "sulfur"),

    OXYGEN(Side.PLACE, "oxygen"),
    CLEAN_AIR(Side.PLACE, "clean_air"),
    DARK_ZONE(Side.PLACE, "dark_zone"),
    OIL(Side.PLACE, "oil"),

    // ---- the corner ----------------------------------------------------------------------

    RENEGADE_BADGE(Side.CORNER, "renegade_badge"),
    REAPER(Side.CORNER, "reaper"),
    JUDGE(Side.CORNER, "parliamentarian");

    /** Icon size in pixels. */
    public static final int SIZE = 16;

    private static final int THOUSAND = 1_000;
    private static final int TEN_THOUSAND = 10_000;
    private static final int MILLION = 1_000_000;
    private static final int TENTHS = 10;
    private static final long SECOND = 1000L;
    /**
     * Each unit counts how many of the unit below it make one: 60 seconds, 60 minutes, 24 hours.
     */
    private static final long MINUTE = 60L;
    private static final long HOUR = 60L;
    private static final long DAY = 24L;

    /** Where on the strip the icon stands. */
    public enum Side { YOU, PLACE, CORNER }

    private final Side side;
    private final String sprite;
    /** Whether this icon describes the territory you stand in. */
    private final boolean territory;

    HudIcon(Side side, String sprite) { this(side, sprite, false); }

    HudIcon(Side side, String sprite, boolean territory) {
        this.side = side;
        this.sprite = sprite;
        this.territory = territory;
    }

    public Side side() { return side; }
    public boolean territory() { return territory; }

    /** The translation key for what the icon means. */
    public String meaning() { return "polis.hud." + name().toLowerCase(Locale.ROOT); }

    /** Draws the sprite at the given position and alpha. */
    public void draw(Gfx graphics, int x, int y, float alpha) {
        graphics.icon("hud/" + sprite, x, y, alpha);
    }

    /** Money under a thousand is drawn as money; from a thousand on as a short count. */
    public static String money(int credits) {
        // Negative credits show as zero money.
        int amount = Math.max(0, credits);
        return amount < THOUSAND ? Currency.format(amount) : count(amount);
    }

    /** A count, shortened: exact below a thousand, thousands to a tenth below ten thousand, whole
     *  thousands below a million, then millions. Negative amounts count as zero. */
    public static String count(int credits) {
        int amount = Math.max(0, credits);
        if (amount < THOUSAND) return String.valueOf(amount);
        if (amount < TEN_THOUSAND) {
            // Tenths by integer division, so the figure never rounds up past the band.
            int tenths = amount / (THOUSAND / TENTHS);
            return I18n.get("polis.figure.thousands",
                    String.format(Locale.ROOT, "%d.%d",
                            tenths / TENTHS, tenths % TENTHS));
        }
        if (amount < MILLION) {
            // Truncated: 999,999 shows as 999 thousands.
            return I18n.get("polis.figure.thousands", amount / THOUSAND);
        }
        // Truncated: 2,500,000 shows as 2 millions.
        return I18n.get("polis.figure.millions", amount / MILLION);
    }

    /** A span in the largest unit that isn't zero. */
    public static String time(long ms) {
        // Negative spans count as zero. Each step truncates, so 90,000 ms shows as 1 minute and 47
        // hours as 1 day.
        long seconds = Math.max(0, ms / SECOND);
        if (seconds < MINUTE) return I18n.get("polis.time.span_seconds", seconds);
        long minutes = seconds / MINUTE;
        if (minutes < HOUR) return I18n.get("polis.time.span_minutes", minutes);
        long hours = minutes / HOUR;
        if (hours < DAY) return I18n.get("polis.figure.hours", hours);
        return I18n.get("polis.figure.days", hours / DAY);
    }

    /** A depth in blocks.
     *
     *  @param approximate shown as "about" a whole number of thousands instead of the exact count */
    public static String depth(int arrived, boolean approximate) {
        if (approximate) {
            // Truncated to whole thousands, so 2,999 is about 2 and anything below 1,000 is about
            // 0.
            return I18n.get("polis.figure.about",
                    I18n.get("polis.figure.thousands", Math.max(0, arrived) / THOUSAND));
        }
        return count(arrived);
    }
}
