package net.lordedex.client.screen;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.reputation.TrustProfile;

/**
 * A trust record as two numbers: contracts kept, out of contracts closed, plus how many were signed.
 * There is deliberately no score.
 */
record TrustRecord(int kept, int closed, int signed) {

    static TrustRecord of(final TrustProfile profile) {
        // A missing profile reads as an empty record: a dash, faint tone, and the no-record words.
        if (profile == null) {
            return new TrustRecord(0, 0, 0);
        }
        // Only fulfilled and breached contracts count as closed. Contracts still open show up only
        // in signed.
        return new TrustRecord(profile.fulfilled(), profile.fulfilled() + profile.breached(), profile.signed());
    }

    boolean decided() { return closed > 0; }

    /** The fraction of closed contracts that were kept, or zero when none have closed. */
    float share() { return closed == 0 ? 0F : (float) kept / closed; }

    /** The figure drawn large, or a dash where nothing has yet closed. */
    String figure() { return closed == 0 ? "\u2014" : kept + "/" + closed; }

    /** What the figure amounts to, in plain words. */
    String words() {
        if (closed > 0) {
            return I18n.get("polis.ui.trust_kept", kept, closed);
        }
        // signed separates contracts that are open but not yet closed from no contracts at all.
        return I18n.get(signed > 0 ? "polis.ui.trust_none_closed" : "polis.ui.trust_none");
    }

    /** The colour for the record: faint with nothing closed, then by the kept percentage at 80 and 50. */
    int tone() {
        if (closed == 0) {
            return -7370113;
        }
        // Integer division floors the percentage, so 7 of 9 is 77, which lands in the middle band.
        final int percent = kept * 100 / closed;
        return percent >= 80 ? -10562642 : percent >= 50 ? -609188 : -2857905;
    }
}
