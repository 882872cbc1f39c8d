package net.lordedex.atmos.seal;

import java.util.UUID;

/** What the seal needs to know about one scrubber. */
public interface ScrubberHandle {
    /** The capacity this scrubber gives its fill; zero or less when it cannot run one. */
    int capacity();

    /** Whether the scrubber is running. */
    boolean running();

    /** Spends this many filters from the scrubber. */
    void burn(double units);

    /** Filters in stock right now. */
    double stock();

    /** The layer used for rating faces, or -1 when there is none. */
    default int layer() {
        // -1 means no layer. The default suits scrubbers that do not rate faces.
        return -1;
    }

    /** Whether the scrubber is frozen. */
    default boolean frozen() {
        return false;
    }

    /** The player keeping this scrubber, or null when nobody does. */
    default UUID keeper() {
        return null;
    }
}
