package net.lordedex.law;

import net.lordedex.money.Currency;

/**
 * Each kind carries a base debt and how long before its slate clears. A zero lapse means it never
 * clears on time.
 */
public enum RenegadeKind {

    BLOOD(256, 24L * 60 * 60 * 1000),
    FLIGHT(0, 0L),
    OUTLAW(0, 0L);

    private static final long MINUTE = 60_000L;
    private static final long HOUR = 3_600_000L;

    /**
     * One step of the grievance ladder: the window to act in, the
     * bounty, and the cell. The bounty doubles per step.
     */
    public record Step(long window, int bounty, int cell) {

        /** The bounty at an index: the base times the index, at least once. */
        public int bounty(int index) {
            // Index 0 and 1 both give the base. For example, 64 at index 3 is 192.
            return bounty * Math.max(1, index);
        }
    }

    /** The ladder, base standing first. */
    private static final Step[] LADDER = {
            new Step(20 * MINUTE, 64, 256),
            new Step(HOUR, 128, 128),
            new Step(3 * HOUR, 256, 64),
            new Step(12 * HOUR, 512, 64)
    };

    /** The step at a standing, clamped to the ladder. */
    public static Step step(int standing) {
        // A negative standing gets the first step, and anything past 3 gets the last (12 hours,
        // 512).
        return LADDER[Math.max(0, Math.min(LADDER.length - 1, standing))];
    }

    /** The head of the ladder. */
    public static Step first() {
        return LADDER[0];
    }

    /** The index of the ladder's last step. */
    public static int top() {
        return LADDER.length - 1;
    }

    private final int debt;
    private final long lapseMillis;

    RenegadeKind(int debt, long lapseMillis) {
        this.debt = debt;
        this.lapseMillis = lapseMillis;
    }

    /** The standard debt, at a specific index. */
    public int debt(int index) {
        // For example, BLOOD at index 3 owes 768. FLIGHT and OUTLAW always owe 0.
        return debt * Math.max(1, index);
    }

    /** How long before the slate clears. */
    public long lapseMillis() {
        return lapseMillis;
    }

    /** Whether this kind is stored; flight is not. */
    public boolean stored() {
        return this != FLIGHT;
    }

    /** The debt at the currency index of a given standard. */
    public int debtAt(long standard) {
        return debt(Currency.index(standard));
    }
}
