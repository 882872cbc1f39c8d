package net.lordedex.api;

/**
 * A reading of the zone: the state, the dose, the seconds left, the thirds
 * spent and the nerve.
 */
public record ZoneReading(int state,
        int dose,
        int secondsLeft,
        int thirdsSpent,
        int nerve) {

    /** values of state */
    public static final int NONE = 0;
    public static final int CLEAN = 1;
    public static final int LEAK = 2;
    public static final int SULPHUR = 3;
    public static final int MASK = 4;
    public static final int TANK = 5;

    /** no reading; the nerve is -1 */
    public static final ZoneReading ABSENT = new ZoneReading(0, 0, 0, 0, -1);
}
