package net.lordedex.law;

import java.util.Map;

/**
 * The rule for whether a summons the accused let pass turns into a
 * judgment by default, and for whether the charge it carries is made
 * out on its face.
 */
public final class DefaultJudgment {

    /**
     * Not instantiable; every check is static.
     */
    private DefaultJudgment() {}

    /**
     * Every reading of the case the checks turn on, gathered once by the
     * caller and handed over whole.
     */
    public record Facts(boolean enabled,
                        Ground ground,
                        boolean roadDebt,
                        boolean handDeed,
                        boolean standing,
                        boolean servedInWorld,
                        long playedSinceService,
                        long playedNeeded,
                        boolean contested,
                        boolean answered,
                        boolean clearing,
                        boolean closed) {
    }

    /**
     * Whether the case takes judgment by default: enabled, closed,
     * standing, served in the world, neither contested, answered nor
     * clearing, with enough play since service, and a ground made out on
     * its face — a road debt for {@link Ground#DEBT}, a deed of the
     * accused's own hand for {@link Ground#TRESPASS}. Any other ground
     * never does.
     */
    public static boolean applies(Facts facts) {
        if (!facts.enabled()) return false;
        if (!facts.closed()) return false;
        if (!facts.standing() || !facts.servedInWorld()) return false;
        if (facts.contested() || facts.answered() || facts.clearing()) return false;
        // Equal play is enough: 600 played of 600 needed passes, 599 does not.
        if (facts.playedSinceService() < facts.playedNeeded()) return false;
        return switch (facts.ground()) {
            case DEBT -> facts.roadDebt();
            case TRESPASS -> facts.handDeed();
            // PROMISE and PROVOCATION never take judgment by default, whatever the other facts
            // say. A new ground does not either unless a case is added here.
            default -> false;
        };
    }

    /**
     * Whether one offence is a deed of the accused's own hand: it carries
     * weight and is not an entry, minute, depth or picked-item offence.
     */
    public static boolean handDeed(OffenceKind kind) {
        // A null kind is never a hand deed, and neither is an offence of zero or negative weight.
        return kind != null
                && kind.weight() > 0
                && kind != OffenceKind.ENTRY
                && kind != OffenceKind.MINUTE
                && kind != OffenceKind.DEPTH
                && kind != OffenceKind.ITEM_PICKED;
    }

    /**
     * Whether any offence counted in the tally is a {@link #handDeed hand
     * deed}. A {@code null} tally has none.
     */
    public static boolean handDeed(Map<OffenceKind, Integer> tally) {
        if (tally == null) return false;
        for (var entry : tally.entrySet()) {
            // Null and zero counts are skipped, so a kind kept in the tally at zero does not count
            // as a deed.
            if (entry.getValue() != null && entry.getValue() > 0 && handDeed(entry.getKey())) {
                return true;
            }
        }
        return false;
    }
}
