package net.lordedex.money;

/** The kinds of standing order an account can carry. */
public enum Mandate {
    TOLL,
    TERM,
    UPKEEP;

    /** The lang key of this mandate's label. */
    public String labelKey() {
        // With no default, adding a constant will not compile until it has a key here and in the
        // two switches below.
        return switch (this) {
            case TOLL -> "polis.order.toll";
            case TERM -> "polis.order.term";
            case UPKEEP -> "polis.order.upkeep";
        };
    }

    /** The lang key of this mandate's hint. */
    public String hintKey() {
        return switch (this) {
            case TOLL -> "polis.order.toll_hint";
            case TERM -> "polis.order.term_hint";
            case UPKEEP -> "polis.order.upkeep_hint";
        };
    }

    /** The lang key of this mandate's chat notice. */
    public String noticeKey() {
        return switch (this) {
            case TOLL -> "polis.chat.order_toll";
            case TERM -> "polis.chat.order_term";
            case UPKEEP -> "polis.chat.order_upkeep";
        };
    }

    /** Whether this mandate applies to a body: every one but upkeep. */
    public boolean forBody() { return this != UPKEEP; }

    /** The mandate with this exact name, or {@code null}. */
    public static Mandate of(String name) {
        // Matching is exact and case-sensitive, and an unknown name gives null where valueOf would
        // throw.
        for (Mandate m : values()) if (m.name().equals(name)) return m;
        return null;
    }
}
