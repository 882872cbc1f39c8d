/*
 * Pure rules for waybill freight: what happens to a deposit after a breach, which reason key
 * refuses a presented waybill, whether a waybill honours the debt, and timing checks around a
 * deadline, all sharing one 24-hour window.
 */
package net.lordedex.server;

public final class FreightRule {

	public static final long HONOUR_MILLIS = 24 * 60 * 60 * 1000L;

	public enum Deposit { HOLD, RETURN, FORFEIT }

	private FreightRule() {}

	public static Deposit afterBreach(boolean debtorIsCulprit, long breachedAt, long now) {
		if (!debtorIsCulprit) {
			return Deposit.RETURN;
		}
		// If the debtor is at fault, a breach 23 hours ago gives HOLD and one 24 hours ago gives
		// FORFEIT.
		return now - breachedAt < HONOUR_MILLIS ? Deposit.HOLD : Deposit.FORFEIT;
	}

	public static String refusal(int custody, boolean owed, String owedItem, int owedCount,
								 String billItem, int billCount, boolean chestKnown, boolean sameChest) {
		// Only custody 0 passes: 2 means copied, 3 broken, any other value forged. The method
		// returns null when nothing refuses the waybill.
		if (custody == 2) {
			return "polis.reason.waybill_copied";
		}
		if (custody == 3) {
			return "polis.reason.waybill_broken";
		}
		if (custody != 0) {
			return "polis.reason.waybill_forged";
		}
		if (!owed) {
			return "polis.reason.waybill_closed";
		}
		if (owedItem == null || !owedItem.equals(billItem) || billCount < owedCount) {
			return "polis.reason.waybill_short";
		}
		if (chestKnown && !sameChest) {
			return "polis.reason.waybill_elsewhere";
		}
		return null;
	}

	public static boolean honoured(int custody, long issuedAt, long breachedAt, String owedItem, int owedCount,
								   String billItem, int billCount, boolean chestKnown, boolean sameChest) {
		// Applies the same checks as refusal, and additionally requires both times set and the
		// waybill issued no later than the breach.
		return custody == 0 && breachedAt > 0 && issuedAt > 0 && issuedAt <= breachedAt && owedItem != null
				&& owedItem.equals(billItem) && billCount >= owedCount && (!chestKnown || sameChest);
	}

	public static boolean awaitingPaper(boolean chestStands, long deadline, long now) {
		// True only in the 24 hours after a passed deadline while the chest still stands.
		return chestStands && deadline > 0 && now > deadline && now - deadline < HONOUR_MILLIS;
	}

	public static boolean issuedLate(long issuedAt, long deadline) {
		return deadline > 0 && issuedAt > deadline;
	}
}
