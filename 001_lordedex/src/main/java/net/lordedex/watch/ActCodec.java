/*
 * Turns a list of acts into one byte array and back. encode writes each row's fields as
 * variable-length numbers into a column buffer while a Pool collects every distinct string, UUID
 * and actor. It then writes a version byte, the three pools, the row count and the column bytes,
 * and decode reads those sections in the same order. Sequence and time are stored as zigzagged
 * deltas from the previous row. On decode, rows whose offence or actor kind no longer parses are
 * dropped.
 */
package net.lordedex.watch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lordedex.law.OffenceKind;

/** Encodes one run's acts into the columnar format the run file keeps. Pure bytes. */
final class ActCodec {
    /**
     * Written as the first byte; decode throws IOException for any other value.
     */
    static final int VERSION = 1;

    private ActCodec() {
    }

    /**
     * Rows keep the order given and need not be sorted, since a negative delta zigzags as cheaply
     * as a positive one.
     */
    static byte[] encode(List<Act> acts) throws IOException {
        Pool pool = new Pool();
        // Encode the columns first: the pool only fills while they do, so the header
        // can only be written once they are done.
        ByteArrayOutputStream columns = new ByteArrayOutputStream();
        DataOutputStream col = new DataOutputStream(columns);
        long lastSeq = 0;
        long lastAt = 0;
        for (Act act : acts) {
            // Deltas run from zero and then from the previous row: seq 10 then 12 stores 10 then
            // 2, zigzagged to 20 and 4.
            varLong(col, zig(act.seq() - lastSeq));
            varLong(col, zig(act.at() - lastAt));
            lastSeq = act.seq();
            lastAt = act.at();

            varInt(col, pool.text(act.dimension()));
            // Zigzagged so a small negative coordinate stays short: x = -3 becomes 5, one byte.
            varInt(col, zig(act.x()));
            varInt(col, zig(act.y()));
            varInt(col, zig(act.z()));
            varInt(col, pool.id(act.holder()));

            varInt(col, pool.actor(act.actor()));
            varInt(col, pool.text(act.kind().name()));
            varInt(col, pool.text(act.before()));
            varInt(col, pool.text(act.after()));
            varInt(col, pool.text(act.what()));
            // amount and flags pass through the 32-bit mask, so a negative amount takes five bytes
            // and still casts back to the same int on decode.
            varInt(col, act.amount());
            varLong(col, act.visit());
            varInt(col, act.flags());

            byte[] payload = act.payload();
            // Length plus one, so 0 means no payload and an empty array, written as 1, stays
            // distinct from null.
            varInt(col, payload == null ? 0 : payload.length + 1);
            if (payload != null) {
                col.write(payload);
            }
        }
        col.flush();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(out);
        header.writeByte(VERSION);

        varInt(header, pool.texts.size());
        for (String text : pool.texts) {
            header.writeUTF(text);
        }
        varInt(header, pool.ids.size());
        for (UUID id : pool.ids) {
            header.writeLong(id.getMostSignificantBits());
            header.writeLong(id.getLeastSignificantBits());
        }
        varInt(header, pool.actors.size());
        for (Actor actor : pool.actors) {
            // These lookups only find indices that Pool.actor already made; a text or id first
            // added here would be missing from the lists written just above.
            varInt(header, pool.text(actor.kind().name()));
            varInt(header, pool.id(actor.id()));
            varInt(header, pool.text(actor.name()));
            varInt(header, pool.text(actor.type()));
            varInt(header, pool.id(actor.behalf()));
            varInt(header, pool.text(actor.behalfName()));
        }
        // Rows carry no terminator, so decode needs this count before the columns.
        varInt(header, acts.size());
        header.write(columns.toByteArray());
        header.flush();
        return out.toByteArray();
    }

    /**
     * Input cut short ends in EOFException from the stream.
     */
    static List<Act> decode(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        int version = in.readUnsignedByte();
        if (version != VERSION) {
            throw new IOException("unknown run version " + version);
        }

        int textCount = varInt(in);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < textCount; i++) {
            texts.add(in.readUTF());
        }
        int idCount = varInt(in);
        List<UUID> ids = new ArrayList<>();
        ids.add(null); // index 0 stands for no UUID
        for (int i = 0; i < idCount; i++) {
            ids.add(new UUID(in.readLong(), in.readLong()));
        }
        int actorCount = varInt(in);
        List<Actor> actors = new ArrayList<>(actorCount);
        for (int i = 0; i < actorCount; i++) {
            int kind = varInt(in);
            // Array elements are evaluated left to right, so the five reads follow the header's
            // id, name, type, behalf and behalfName order.
            actors.add(actorOf(new int[] {kind, varInt(in), varInt(in), varInt(in), varInt(in), varInt(in)}, texts, ids));
        }

        int rows = varInt(in);
        List<Act> acts = new ArrayList<>(rows);
        // Running totals that undo the deltas. Every row's columns are read and added in, even for
        // a row skipped below, so the rows after it stay aligned.
        long seq = 0;
        long at = 0;
        for (int i = 0; i < rows; i++) {
            seq += unzig(varLong(in));
            at += unzig(varLong(in));
            String dimension = texts.get(varInt(in));
            int x = (int) unzig(varInt(in));
            int y = (int) unzig(varInt(in));
            int z = (int) unzig(varInt(in));
            UUID holder = ids.get(varInt(in));
            Actor actor = actors.get(varInt(in));
            String kindName = texts.get(varInt(in));
            String before = texts.get(varInt(in));
            String after = texts.get(varInt(in));
            String what = texts.get(varInt(in));
            int amount = varInt(in);
            long visit = varLong(in);
            int flags = varInt(in);
            int payloadMarked = varInt(in);
            byte[] payload = null;
            // The marked length minus one: 1 reads an empty array, and 0 leaves payload null.
            if (payloadMarked > 0) {
                payload = new byte[payloadMarked - 1];
                in.readFully(payload);
            }
            OffenceKind kind = kindOf(kindName);
            if (kind == null || actor == null) {
                continue; // unknown kind or actor kind: the row is skipped
            }
            acts.add(new Act(seq, at, dimension, x, y, z, holder, actor, kind, before, after, what, amount, visit, flags, payload));
        }
        return acts;
    }

    /**
     * The six indices are the kind text, id, name text, type text, behalf id and behalfName text.
     * Returns null for a kind not among Actor.Kind's constants, which makes every row using that
     * actor skip.
     */
    private static Actor actorOf(int[] fields, List<String> texts, List<UUID> ids) {
        Actor.Kind kind;
        try {
            kind = Actor.Kind.valueOf(texts.get(fields[0]));
        } catch (IllegalArgumentException unknown) {
            return null; // unknown actor kind
        }
        return new Actor(kind, ids.get(fields[1]), texts.get(fields[2]), texts.get(fields[3]), ids.get(fields[4]), texts.get(fields[5]));
    }

    /**
     * Returns null for a name not among OffenceKind's constants, so that row is dropped instead of
     * failing the whole decode.
     */
    private static OffenceKind kindOf(String name) {
        try {
            return OffenceKind.valueOf(name);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /** The dictionary one run's columns write through: strings interned, UUIDs interned, actors by value. */
    private static final class Pool {
        /**
         * Each list keeps entries in first-seen order, and its map gives that position, which is
         * what rows and actors store.
         */
        final List<String> texts = new ArrayList<>();
        final Map<String, Integer> textIndex = new HashMap<>();
        final List<UUID> ids = new ArrayList<>();
        final Map<UUID, Integer> idIndex = new HashMap<>();
        final List<Actor> actors = new ArrayList<>();
        final Map<Actor, Integer> actorIndex = new HashMap<>();

        int text(String value) {
            return textIndex.computeIfAbsent(value == null ? "" : value, added -> {
                texts.add(added);
                return texts.size() - 1;
            });
        }

        /**
         * Ids are numbered from 1 because the mapping returns ids.size() after the add. The first
         * UUID gets 1, leaving 0 for null to match decode's placeholder.
         */
        int id(UUID id) {
            if (id == null) {
                return 0;
            }
            return idIndex.computeIfAbsent(id, added -> {
                ids.add(added);
                return ids.size();
            });
        }

        /**
         * Actors compare by record value, so equal actors share one header entry.
         */
        int actor(Actor actor) {
            Integer known = actorIndex.get(actor);
            if (known != null) {
                return known;
            }
            text(actor.kind().name()); // intern through the same helpers, so nested ids exist too
            id(actor.id());
            text(actor.name());
            text(actor.type());
            id(actor.behalf());
            text(actor.behalfName());
            actors.add(actor);
            actorIndex.put(actor, actors.size() - 1);
            return actors.size() - 1;
        }
    }

    /**
     * Maps signed to unsigned so that small magnitudes stay small: 0 to 0, -1 to 1, 1 to 2, -2 to
     * 3.
     */
    static long zig(long value) {
        return (value << 1) ^ (value >> 63);
    }

    /**
     * The inverse of zig: 3 gives 1 ^ -1, which is -2.
     */
    static long unzig(long value) {
        return (value >>> 1) ^ -(value & 1);
    }

    /**
     * Masks to the low 32 bits first, so a negative int is written as its unsigned value in five
     * bytes rather than ten.
     */
    static void varInt(DataOutputStream out, long value) throws IOException {
        varLong(out, value & 0xFFFFFFFFL);
    }

    /**
     * Seven bits per byte, lowest first, with the high bit set on every byte but the last: 300
     * writes 0xAC, then 0x02.
     */
    static void varLong(DataOutputStream out, long value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            out.writeByte((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.writeByte((int) value);
    }

    static int varInt(DataInputStream in) throws IOException {
        return (int) varLong(in);
    }

    /**
     * Rebuilds the value seven bits at a time and stops at the first byte without the high bit.
     */
    static long varLong(DataInputStream in) throws IOException {
        long value = 0;
        int shift = 0;
        while (true) {
            int b = in.readUnsignedByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
            shift += 7;
            // A tenth continuation byte pushes shift to 70, so a number longer than ten bytes
            // fails here.
            if (shift > 63) {
                throw new IOException("number too long");
            }
        }
    }
}
