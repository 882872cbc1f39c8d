package net.lordedex.api;

/**
 * What a player carries of contamination: the stacks, the cap, and whether it
 * is in use (a server without contamination answers zeroes).
 */
public record ContaminationLoad(int stacks, int cap, boolean inUse) {
    public static final ContaminationLoad NONE = new ContaminationLoad(0, 0, false);

    /** True while any stacks are carried. */
    public boolean any() {
        return stacks > 0;
    }

    /** True once the stacks have passed the cap. */
    public boolean over() {
        // The test is strict: stacks equal to the cap are not over. NONE, at 0 and 0, is neither
        // any nor over.
        return stacks > cap;
    }
}
