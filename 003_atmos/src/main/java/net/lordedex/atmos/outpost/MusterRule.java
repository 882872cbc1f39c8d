package net.lordedex.atmos.outpost;

/**
 * The muster decision, kept apart from the world: checks that need no payment
 * come first, then the price to charge, then the outcome of the payment.
 */
public final class MusterRule {

    /** Kits one muster needs. */
    public static final int KITS_PER_MUSTER = 1;

    /** Outcome of a muster, each with its translation key. */
    public enum Why {
        MUSTERED("polis_atmos.muster.why.mustered"),
        NO_COT("polis_atmos.muster.why.no_cot"),
        NO_OUTPOST("polis_atmos.muster.why.no_outpost"),
        DERELICT("polis_atmos.muster.why.derelict"),
        UNSERVED("polis_atmos.muster.why.unserved"),
        PRIVATE("polis_atmos.muster.why.private"),
        NO_KIT("polis_atmos.muster.why.no_kit"),
        NO_COIN("polis_atmos.muster.why.no_coin"),
        REFUSED("polis_atmos.muster.why.refused"),
        NO_FOOTING("polis_atmos.muster.why.no_footing");

        private final String key;
        Why(String key) { this.key = key; }
        public String key() { return key; }
    }

    /**
     * Everything the decision needs, already asked of the world: the server
     * supplies facts, this rule supplies answers.
     */
    public record Scene(boolean cotStands, boolean outpost, boolean derelict,
                        boolean served, boolean open, boolean ofOutpost, boolean ofCot,
                        int kits, int price, boolean footing) {}

    private MusterRule() {}

    /**
     * The checks made before any payment, in order; MUSTERED if all pass.
     */
    public static Why before(Scene scene) {
        // Order matters, because only the first failing check is reported. A private outpost with
        // no kits reports PRIVATE, not NO_KIT.
        if (!scene.cotStands()) return Why.NO_COT;
        if (!scene.outpost()) return Why.NO_OUTPOST;
        if (scene.derelict()) return Why.DERELICT;
        if (!scene.served()) return Why.UNSERVED;
        // Membership of the outpost gets past a private outpost; membership of the cot alone does
        // not.
        if (!scene.open() && !scene.ofOutpost()) return Why.PRIVATE;
        if (scene.kits() < KITS_PER_MUSTER) return Why.NO_KIT;
        // Footing is checked last, after kits.
        if (!scene.footing()) return Why.NO_FOOTING;
        return Why.MUSTERED;
    }

    /**
     * The price to charge, clamped; free for members of the cot or the outpost.
     */
    public static int charge(Scene scene) {
        // Either membership makes the muster free. Otherwise the scene price is clamped, so -10
        // charges 0 and 2,000,000 charges 1,000,000.
        return scene.ofCot() || scene.ofOutpost() ? 0 : CounterRule.clamp(scene.price());
    }

    /**
     * Maps a payment result to its outcome: 0 paid, 1 could not pay, anything
     * else refused.
     */
    public static Why after(int purchase) {
        // Any code other than 0 or 1, including a negative one, maps to REFUSED.
        return switch (purchase) {
            case 0 -> Why.MUSTERED;
            case 1 -> Why.NO_COIN;
            default -> Why.REFUSED;
        };
    }
}
