package net.lordedex.post;

import java.util.UUID;

/**
 * Builds and reads the links a line points along. A link is a kind, a colon, and an argument whose
 * form depends on the kind.
 */
public final class Link {

    /** The line with no link on it. */
    public static final String NONE = "";

    /**
     * Only the static builders and readers are used.
     */
    private Link() {
    }

    /** A contract by its id, {@code contract:<id>}. */
    public static String contract(String id) {
        return "contract:" + id;
    }

    /** The case number, {@code case:<number>}. */
    public static String complaint(long id) {
        return "case:" + id;
    }

    /** A plot by its block, {@code plot:<blockX>:<blockZ>}. */
    public static String plot(int blockX, int blockZ) {
        return "plot:" + blockX + ":" + blockZ;
    }

    /** {@link #plot(int, int)} with the dimension named, {@code plot:<blockX>:<blockZ>:<dimension>}. */
    public static String plot(int blockX, int blockZ, String dimension) {
        // The dimension goes last, so both plot forms begin with the same blockX:blockZ fields.
        return plot(blockX, blockZ) + ":" + dimension;
    }

    /** A parcel by its block, {@code parcel:<blockX>:<blockZ>}. */
    public static String parcel(int blockX, int blockZ) {
        return "parcel:" + blockX + ":" + blockZ;
    }

    /** {@link #parcel(int, int)} with the dimension named. */
    public static String parcel(int blockX, int blockZ, String dimension) {
        return parcel(blockX, blockZ) + ":" + dimension;
    }

    /**
     * A day on a player's log at a place.
     *
     * @param person the player the log is about
     * @param day the day the log is read on
     * @param blockX the block x of the place
     * @param blockZ the block z of the place
     * @param dimension the dimension name of the place
     * @return {@code log:<person>:<day>:<blockX>:<blockZ>:<dimension>}
     */
    public static String log(UUID person, long day, int blockX, int blockZ, String dimension) {
        // UUID text holds hyphens but no colons, so the fields still split on colons in this
        // order.
        return "log:" + person + ":" + day + ":" + blockX + ":" + blockZ + ":" + dimension;
    }

    /** A passage toll, {@code toll:<passageId>}. */
    public static String toll(long passageId) {
        return "toll:" + passageId;
    }

    /** A claim by its payer, {@code claim:<payer>}. */
    public static String claim(UUID payer) {
        return "claim:" + payer;
    }

    /** The bench, {@code bench:}. */
    public static String bench() {
        return "bench:";
    }

    /** The blood register, {@code blood:}. */
    public static String blood() {
        return "blood:";
    }

    /** A player, {@code player:<uuid>}. */
    public static String player(UUID id) {
        return "player:" + id;
    }

    /** A group, {@code group:<uuid>}. */
    public static String group(UUID id) {
        return "group:" + id;
    }

    /** The market for one item, {@code market:<itemId>}. */
    public static String market(String itemId) {
        return "market:" + itemId;
    }

    /** The market as a whole, {@code market:}. */
    public static String market() {
        return "market:";
    }

    /** The lots page, {@code lots:}. */
    public static String lots() {
        return "lots:";
    }

    /** The bank, {@code bank:}. */
    public static String bank() {
        return "bank:";
    }

    /** The store, {@code store:}. */
    public static String store() {
        return "store:";
    }

    /** The kind of a link, everything before its first colon, blank when it has none. */
    public static String kindOf(String link) {
        // Only the first colon counts, so plot:10:-4:overworld has the kind plot.
        int colon = link.indexOf(':');
        return colon < 0 ? NONE : link.substring(0, colon);
    }

    /**
     * The argument of a link, everything after its first colon, blank when it has none.
     *
     * @param link the whole link
     * @return the argument, {@code contract:<id>} gives the id and {@code case:<number>} the number
     */
    public static String argOf(String link) {
        int colon = link.indexOf(':');
        // Everything after the first colon comes back whole, so plot:10:-4:overworld gives
        // 10:-4:overworld, which the caller must split further. A bare bench: gives an empty
        // argument.
        return colon < 0 ? NONE : link.substring(colon + 1);
    }
}
