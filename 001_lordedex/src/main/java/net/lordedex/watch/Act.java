package net.lordedex.watch;

import java.util.UUID;

import net.lordedex.law.OffenceKind;

/**
 * One thing that happened, as every path writes it and every path queries it — the
 * Watch's own shape, deliberately not {@link Deed}, which is the shape out
 * of the synchronous seam.
 *
 * <p>Equal times are legal, so nothing may assume strictly increasing times. The actor
 * is a typed column, never a packed string.</p>
 */
public record Act(
        long seq,
        long at,
        String dimension,
        int x,
        int y,
        int z,
        UUID holder,

        Actor actor,
        OffenceKind kind,
        String before,
        String after,
        String what,
        int amount,

        long visit,
        int flags,
        byte[] payload
) {
    /** The holder owns the place. */
    public static final int OWN = 1;
    /** Visible to co-conspirators only. */
    public static final int SHARED_VIEW = 1 << 1;
    /** Repeats folded onto the first row; {@code amount} carries the count. */
    public static final int FOLDED = 1 << 2;
    public static final int CHARGED = 1 << 3;

    /** The 64 KiB cap on one payload. */
    public static final int PAYLOAD_MAX = 65_536;

    /**
     * Null text fields become empty strings, so changedBlock and the fold key never meet null. A
     * payload over the cap is dropped whole, never cut short.
     */
    public Act {
        dimension = dimension == null ? "" : dimension;
        before = before == null ? "" : before;
        after = after == null ? "" : after;
        what = what == null ? "" : what;
        if (payload != null && payload.length > PAYLOAD_MAX) {
            payload = null; // the cap is a promise, never a truncation
        }
    }

    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    public int chunkX() {
        // floorDiv, not plain division, so negative coordinates land in the right chunk: x = -1
        // gives chunk -1, where -1 / 16 would give 0.
        return Math.floorDiv(x, 16);
    }

    public int chunkZ() {
        return Math.floorDiv(z, 16);
    }

    /** The packed key of the chunk this act happened in. */
    public long chunk() {
        return chunkKey(chunkX(), chunkZ());
    }

    public static long chunkKey(int chunkX, int chunkZ) {
        // chunkZ is masked to its unsigned 32 bits so a negative value cannot sign-extend over
        // chunkX in the high half. For example, (1, -1) packs to 0x00000001_FFFFFFFF.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public long day() {
        // Buckets at into spans of 86400. floorDiv puts at = -1 in span -1, not 0.
        return Math.floorDiv(at, 86400L);
    }

    public Tier tier() {
        return Tier.of(this);
    }

    /** A block changed here: before and after differ and are not both empty. */
    public boolean changedBlock() {
        return !before.equals(after) && !(before.isEmpty() && after.isEmpty());
    }

    public Act withSeq(long seq) {
        return new Act(seq, at, dimension, x, y, z, holder, actor, kind, before, after, what, amount, visit, flags, payload);
    }

    public Act withAmount(int amount, int flags) {
        // Flags are OR-ed in, so this never clears a flag the act already has.
        return new Act(seq, at, dimension, x, y, z, holder, actor, kind, before, after, what, amount, visit, this.flags | flags, payload);
    }

    /** The legacy shape the synchronous seam still speaks — player column filled, actor flattened away. */
    public Deed toDeed() {
        // Deed.read rejects a who that is not a UUID, so a missing person becomes the zero UUID
        // instead of null.
        UUID who = actor.person();
        return new Deed(at, who == null ? new UUID(0, 0) : who, label(actor),
            holder, kind, x, y, z, what, amount);
    }

    public static String label(Actor actor) {
        if (actor.kind() == Actor.Kind.PLAYER) return actor.name();
        // A non-player reads as its type, with the person it acted for in parentheses when there
        // is one, e.g. "#flow (name)".
        return actor.behalfName().isEmpty() ? actor.type() : actor.type() + " (" + actor.behalfName() + ")";
    }

    /** A legacy deed, grown into the full shape with its player as the actor. */
    public static Act of(Deed deed, String dimension, long seq) {
        // before and after stay empty, so changedBlock is false for every act grown from a deed.
        return new Act(seq, deed.at(), dimension, deed.x(), deed.y(), deed.z(), deed.holder(),
            Actor.player(deed.who(), deed.whoName()), deed.kind(), "", "", deed.what(), deed.amount(),
            0L, 0, null);
    }
}
