package net.lordedex.client.screen;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.ClientState;
import net.lordedex.law.OffenceKind;

/**
 * Turns the server's blunt words into ones a person would use. The ledger stores {@code FIRE_LAVA}, {@code COPPER_BULB} and
 * {@code CARROT_ON_A_STICK}; the reader wants <em>fire</em>, <em>a copper bulb</em> and <em>a carrot on a stick</em>.
 *
 * <p>Words that matter are translation keys, resolved against the active language.
 */
public final class LogText {

    private LogText() {}

    /* ── Where the clock stands, and which language it speaks ──────────────────────────────────────────────────────── */

    /**
     * The zone a log time is read in. {@code logTime} is an epoch second; the wall is to be read where the player sits, so
     * the zone is the local one.
     */
    static ZoneId zone() {
        return ZoneId.systemDefault();
    }

    /** The locale the ledger is written in. */
    static Locale locale() {
        String code = Minecraft.getInstance().getLanguageManager().getSelected();
        // Only a language code starting with "uk" switches to Ukrainian; any other code, or none,
        // gives English, so dates in every other language are written in English.
        return code != null && code.startsWith("uk") ? Locale.forLanguageTag("uk-UA") : Locale.ENGLISH;
    }

    /** {@code HH:mm} for a second of log time. */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

    /** The minute an entry stands upon. */
    static String clock(long logTime) {
        return CLOCK.format(Instant.ofEpochSecond(logTime).atZone(zone()));
    }

    /**
     * The stretch between two seconds as clock labels — one label when both fall in the same minute, "12:14–12:15"
     * otherwise.
     */
    static String span(long from, long until) {
        String a = clock(from);
        String b = clock(until);
        // Labels are compared as text, so two seconds exactly a day apart (or in any same minute
        // on different days) also give one label.
        return a.equals(b) ? a : a + "–" + b;
    }

    /* ── Days ─────────────────────────────────────────────────────────────────────────────────────────────────────── */

    /** The calendar day a second of log time falls in ({@link #zone()}). */
    static LocalDate day(long logTime) {
        return Instant.ofEpochSecond(logTime).atZone(zone()).toLocalDate();
    }

    /** The second a day begins at, in {@link #zone()}. */
    static long startOf(LocalDate d) {
        // atStartOfDay with a zone gives the first valid instant, which differs from midnight
        // where a clock change skips it.
        return d.atStartOfDay(zone()).toEpochSecond();
    }

    /** Today, by the reader's own calendar. */
    static LocalDate today() {
        // The value from now() is divided by 1000 to get the epoch seconds that day() reads.
        return day(ClientState.now() / 1000L);
    }

    /**
     * A day's name on its own wall. Today and yesterday are given the words a person would use; any other is written out
     * as its date, such as {@code Sat 28 Jun}.
     */
    static String heading(LocalDate d) {
        LocalDate today = today();
        if (d.equals(today)) {
            return net.minecraft.client.resources.language.I18n.get("polis.ui.log_today");
        }
        if (d.equals(today.minusDays(1))) {
            return net.minecraft.client.resources.language.I18n.get("polis.ui.log_yesterday");
        }
        return java.time.format.DateTimeFormatter.ofPattern("EEE d MMM", locale()).format(d);
    }

    /** Reads an infraction's literal kind into a word. */
    static String act(OffenceKind kind) {
        // For example, FIRE_LAVA becomes polis.ui.act_fire_lava. ROOT keeps the lowercasing from
        // following the default locale.
        return I18n.get("polis.ui.act_" + kind.name().toLowerCase(Locale.ROOT));
    }

    /**
     * A block-changing action that names its block — {@code Placed · Stone} rather than {@code Placed} — so the eye does not
     * have to open the row to know what moved.
     */
    static String act(OffenceKind kind, String key) {
        String name = Things.nameOf(plain(key));
        return act(kind) + (name.isEmpty() ? "" : " · " + name);
    }

    /**
     * Who did something, from a ledger entry's structured doer: the server, a restore (with the one who asked for it, when
     * known), a machine or an animal with its owner, or the world's own doing with where it came from. A player, or an
     * entry without a kind, is given the recorded line as it stood.
     */
    public static String doer(String kind, String by, String with, String recorded) {
        // A null recorded line is shown as empty rather than "null".
        if (kind == null || kind.isEmpty() || "PLAYER".equals(kind))
            return recorded == null ? "" : recorded;
        switch (kind) {
            case "SERVER":
                return net.minecraft.client.resources.language.I18n.get("polis.ui.doer_server");
            case "RESTORE": {
                boolean owner = with != null && !with.isEmpty();
                // A restore never names by; only with, when present, is shown.
                return owner ? net.minecraft.client.resources.language.I18n.get("polis.ui.doer_restore_by", with)
                             : net.minecraft.client.resources.language.I18n.get("polis.ui.doer_restore");
            }
            case "MACHINE": {
                String m = thing(by);
                return with == null || with.isEmpty() ? m
                        : net.minecraft.client.resources.language.I18n.get("polis.ui.doer_owner", m, with);
            }
            case "PET": {
                String a = thing(by);
                return with == null || with.isEmpty() ? a
                        : net.minecraft.client.resources.language.I18n.get("polis.ui.doer_owner", a, with);
            }
            default: {
                String shed = thing(by);
                if (with == null || with.isEmpty()) return shed;
                // Only "#flow" takes the "poured" wording; every other world doer with a source
                // takes "from". This default also covers any kind not named above.
                return "#flow".equals(by)
                        ? net.minecraft.client.resources.language.I18n.get("polis.ui.doer_poured", shed, with)
                        : net.minecraft.client.resources.language.I18n.get("polis.ui.doer_from", shed, with);
            }
        }
    }

    /**
     * What a world-act was, named the way one would say it: {@code "#flow"}, {@code "#fire"}, {@code "#piston"},
     * {@code "#hopper"}, {@code "#contraption"} and {@code "#world"} each have their own word; anything else passes through to
     * the server's register ({@link Things#nameOf}). An unknown {@code #} word is shown as the word itself.
     */
    private static String thing(String by) {
        if (by == null || by.isEmpty())
            return net.minecraft.client.resources.language.I18n.get("polis.ui.doer_world");
        if (by.startsWith("#")) {
            // The word after '#' is lowercased with ROOT, so "#Fire" matches too. An unknown word
            // is shown lowercased and without its '#'.
            return switch (by.substring(1).toLowerCase(java.util.Locale.ROOT)) {
                case "flow" -> net.minecraft.client.resources.language.I18n.get("polis.ui.doer_flow");
                case "fire" -> net.minecraft.client.resources.language.I18n.get("polis.ui.doer_fire");
                case "piston", "hopper", "contraption" -> net.minecraft.client.resources.language.I18n.get("polis.ui.doer_" + by.substring(1).toLowerCase(java.util.Locale.ROOT));
                case "world" -> net.minecraft.client.resources.language.I18n.get("polis.ui.doer_world");
                default -> by.substring(1).toLowerCase(java.util.Locale.ROOT);
            };
        }
        return Things.nameOf(by);
    }

    /**
     * The doer named from a structured record-doer <em>key</em> — {@code KIND/by/with} — with the same words as
     * {@link #doer}, leaving out the {@code with} part. A key that is not in that form gives {@code recorded}.
     */
    public static String doerOfKey(String key, String recorded) {
        // The limit of 3 keeps every slash after the second in the with part. A null key, or one
        // with fewer than two slashes, gives recorded. The with part is passed empty, so the owner
        // wording is never used here.
        String[] p = key == null ? new String[0] : key.split("/", 3);
        return p.length == 3 ? doer(p[0], p[1], "", recorded) : recorded;
    }

    /** A signed number: "+12" for a positive sign, "-12" for a negative one, bare for neither. */
    static String signed(int sign, int n) {
        // The prefix comes only from sign, and n is written as given: signed(-1, 12) gives "-12".
        return (sign < 0 ? "-" : sign > 0 ? "+" : "") + n;
    }

    /* ── Registry keys, cleaned ──────────────────────────────────────────────────────────────────────────────────── */

    /**
     * Drops a trailing block-state (the server may render one as {@code GRASS_BLOCK#snowy=false}).
     */
    static String plain(String key) {
        if (key == null) return "";
        int state = key.indexOf('#');
        // Only the first '#' counts: "GRASS_BLOCK#snowy=false" gives "GRASS_BLOCK". A null key
        // gives "".
        return state < 0 ? key : key.substring(0, state);
    }

    /**
     * The item a key names, or its spawn egg when the key names a creature; {@code null} when neither is an item.
     */
    static net.minecraft.world.item.ItemStack stackOf(String key) {
        String id = plain(key);
        if (id.isEmpty()) return null;
        net.minecraft.world.item.ItemStack stack = net.lordedex.client.screen.ItemPickerModal.stackOf(id);
        // A creature id names no item of its own, so "cow" retries as "cow_spawn_egg". AIR from
        // either lookup means no item.
        if (stack.getItem() == net.minecraft.world.item.Items.AIR) stack = net.lordedex.client.screen.ItemPickerModal.stackOf(id + "_spawn_egg");
        return stack.getItem() == net.minecraft.world.item.Items.AIR ? null : stack;
    }

    /**
     * How the place stands toward the one who acted, as a word. For an unknown relation only a machine is named; anything
     * else is empty.
     */
    static String relation(String verdict, UUID doer, String doerKind, UUID owner) {
        // verdict must not be null, because a switch on a null String throws.
        return switch (verdict) {
            case "stranger" -> net.minecraft.client.resources.language.I18n.get("polis.ui.log_rel_stranger");
            case "member" -> net.minecraft.client.resources.language.I18n.get("polis.ui.log_rel_member");
            case "guest" -> net.minecraft.client.resources.language.I18n.get("polis.ui.log_rel_guest");
            // For "own": the doer is this player → "you"; otherwise an owner the client knows as a
            // group → steward; otherwise holder.
            case "own" -> doer != null && doer.equals(net.lordedex.client.ClientState.selfId()) ? net.minecraft.client.resources.language.I18n.get("polis.ui.log_rel_you") : net.lordedex.client.ClientState.groupById(owner) != null ? net.minecraft.client.resources.language.I18n.get("polis.ui.log_rel_steward") : net.minecraft.client.resources.language.I18n.get("polis.ui.log_rel_holder");
            default -> "MACHINE".equals(doerKind) ? net.minecraft.client.resources.language.I18n.get("polis.ui.log_rel_machine") : "";
        };
    }

    /** The colour a relation is shown in. */
    static int relationColour(String verdict) {
        return switch (verdict) {
            case "stranger" -> 0xFFF6B45C;
            case "member" -> 0xFF5ED3AE;
            case "guest" -> 0xFF7CC7EF;
            default -> 0xFF8F8A7F;
        };
    }
}
