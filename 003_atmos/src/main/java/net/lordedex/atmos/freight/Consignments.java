/*
 * Keeps one ledger per world and serves it through get, so every caller works on the same shared
 * instance. When a chest issues a waybill it draws the key and a fresh serial from here, then
 * writes custody with keep and reads it back with custodyOf; filing reads that custody and keeps
 * the state after filing. Placements and emptied notices queue per player until takeWaiting or
 * takeEmptied drains them when that player returns. Each method that changes state calls setDirty
 * so the world save picks it up, and save and load round-trip the key and all three maps.
 */
package net.lordedex.atmos.freight;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The per-world ledger: custody of issued waybills, placements and emptied notices still to be
 * reported, and the key that signs waybills. Kept server-side and persisted with the world.
 */
public final class Consignments extends SavedData {
    /** Ledger entries older than sixty days are dropped. */
    static final long KEEP_MILLIS = 60L * 24 * 3600 * 1000;

    /**
     * Name under which the world's data storage files this ledger.
     */
    private static final String FILE = "polis_atmos_consignments";
    /**
     * A 32-byte key, drawn from SecureRandom, matching the 32-byte output of the HMAC-SHA256 that
     * WaybillSeal signs with.
     */
    private static final int KEY_BYTES = 32;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A chest placement still to be reported for its binder. */
    public record Placement(String termId, String dimension, BlockPos pos, boolean shown) {
    }

    /** An emptied chest still to be reported, with the names of the hands that emptied it. */
    public record Emptied(String termId, String hands, int count) {
    }

    /**
     * Pairs a custody state with the time it was last written; keep uses that time to expire
     * entries.
     */
    private record Kept(int custody, long at) {
    }

    private byte[] key;
    /**
     * Keyed by waybill serial; insertion order is kept, so save writes entries in the order each
     * serial was first recorded.
     */
    private final Map<Long, Kept> kept = new LinkedHashMap<>();
    /** Placements keyed by the player who bound the chest. */
    private final Map<UUID, List<Placement>> waiting = new LinkedHashMap<>();
    /** Emptied notices keyed by the first hand that emptied the chest. */
    private final Map<UUID, List<Emptied>> emptied = new LinkedHashMap<>();

    public static Consignments get(MinecraftServer server) {
        // Always stored in the overworld's storage, so chests in every dimension share one ledger;
        // computeIfAbsent loads it on first use or builds an empty one when no file exists.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(Consignments::new, Consignments::load), FILE);
    }

    /** Minted on first need and persisted, so a restart does not void every waybill in hand. */
    byte[] key() {
        // A loaded world with no saved key reaches here, mints one, and marks the ledger dirty so
        // the key is written on the next save.
        if (key == null) {
            key = new byte[KEY_BYTES];
            RANDOM.nextBytes(key);
            setDirty();
        }
        return key;
    }

    /** Never zero, because zero on a chest means no waybill has been issued. */
    long serial() {
        long serial;
        // Redraws while the value is zero or already a key of the ledger, so a live serial is
        // never handed out twice.
        do {
            serial = RANDOM.nextLong();
        } while (serial == 0 || kept.containsKey(serial));
        return serial;
    }

    int custodyOf(long serial) {
        // A serial never kept, or swept out after sixty days, reads as UNKNOWN; custody(true,
        // UNKNOWN) then gives ISSUED, while afterTaken(UNKNOWN, ...) returns it unchanged, so
        // taking goods moves nothing.
        Kept entry = kept.get(serial);
        return entry == null ? WaybillSeal.UNKNOWN : entry.custody();
    }

    void keep(long serial, int custody, long now) {
        // Replaces any earlier entry for this serial and restamps its time, so every write
        // restarts its sixty days.
        kept.put(serial, new Kept(custody, now));
        // Expiry runs only here: an entry written at t goes on the first keep whose now exceeds t
        // + 5,184,000,000 ms, and the entry just put is never removed by it.
        kept.values().removeIf(entry -> now - entry.at() > KEEP_MILLIS);
        setDirty();
    }

    void hold(UUID binder, Placement placement) {
        // Appends in arrival order; the same placement added twice is held and reported twice.
        waiting.computeIfAbsent(binder, ignored -> new ArrayList<>()).add(placement);
        setDirty();
    }

    List<Placement> takeWaiting(UUID binder) {
        // Removing the whole list means each placement is handed out once; with nothing held it
        // returns an immutable empty list and leaves the ledger clean.
        List<Placement> taken = waiting.remove(binder);
        if (taken == null) {
            return List.of();
        }
        setDirty();
        return taken;
    }

    void holdEmptied(UUID hand, Emptied what) {
        // Several emptied notices for one hand pile up in order until that player returns.
        emptied.computeIfAbsent(hand, ignored -> new ArrayList<>()).add(what);
        setDirty();
    }

    /**
     * Same contract as takeWaiting: drained once, and an empty immutable list with no save when
     * nothing is held.
     */
    List<Emptied> takeEmptied(UUID hand) {
        List<Emptied> taken = emptied.remove(hand);
        if (taken == null) {
            return List.of();
        }
        setDirty();
        return taken;
    }

    /** Drops every held placement at this position. */
    void forget(String dimension, BlockPos pos) {
        // Scans every binder's list, since one position may be held under more than one binder.
        boolean moved = false;
        Iterator<List<Placement>> it = waiting.values().iterator();
        while (it.hasNext()) {
            List<Placement> list = it.next();
            // Accumulates across lists, so one match anywhere is enough to mark the ledger dirty.
            moved |= list.removeIf(one -> one.dimension().equals(dimension) && one.pos().equals(pos));
            // Drops emptied lists so the map holds no binder with nothing to report.
            if (list.isEmpty()) {
                it.remove();
            }
        }
        if (moved) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // An unminted key is left out; on load it stays null until key() mints one.
        if (key != null) {
            tag.putString("key", Base64.getEncoder().encodeToString(key));
        }
        ListTag receipts = new ListTag();
        // Stores serial, custody and time as one compound per serial.
        for (Map.Entry<Long, Kept> entry : kept.entrySet()) {
            CompoundTag one = new CompoundTag();
            one.putLong("serial", entry.getKey());
            one.putInt("custody", entry.getValue().custody());
            one.putLong("at", entry.getValue().at());
            receipts.add(one);
        }
        tag.put("receipts", receipts);
        ListTag places = new ListTag();
        // Flattens the per-binder map: each placement becomes its own compound carrying its
        // binder's UUID.
        for (Map.Entry<UUID, List<Placement>> entry : waiting.entrySet()) {
            for (Placement placement : entry.getValue()) {
                CompoundTag one = new CompoundTag();
                one.putUUID("binder", entry.getKey());
                one.putString("term", placement.termId());
                one.putString("dim", placement.dimension());
                // The position is packed into one long with asLong and unpacked with BlockPos.of
                // in load.
                one.putLong("pos", placement.pos().asLong());
                one.putBoolean("shown", placement.shown());
                places.add(one);
            }
        }
        tag.put("waiting", places);
        ListTag gone = new ListTag();
        // Flattened like placements, with the first hand's UUID repeated on each notice.
        for (Map.Entry<UUID, List<Emptied>> entry : emptied.entrySet()) {
            for (Emptied what : entry.getValue()) {
                CompoundTag one = new CompoundTag();
                one.putUUID("hand", entry.getKey());
                one.putString("term", what.termId());
                one.putString("hands", what.hands());
                one.putInt("count", what.count());
                gone.add(one);
            }
        }
        tag.put("emptied", gone);
        return tag;
    }

    private static Consignments load(CompoundTag tag, HolderLookup.Provider registries) {
        Consignments book = new Consignments();
        // Only a string-typed key is read, so a key of any other tag type loads as absent.
        if (tag.contains("key", Tag.TAG_STRING)) {
            book.key = Base64.getDecoder().decode(tag.getString("key"));
        }
        // getList yields an empty list when the tag is missing or holds another type, so older or
        // partial saves load as empty maps.
        for (Tag raw : tag.getList("receipts", Tag.TAG_COMPOUND)) {
            CompoundTag one = (CompoundTag) raw;
            book.kept.put(one.getLong("serial"), new Kept(one.getInt("custody"), one.getLong("at")));
        }
        for (Tag raw : tag.getList("waiting", Tag.TAG_COMPOUND)) {
            CompoundTag one = (CompoundTag) raw;
            // A placement saved without a binder has no one to report to and is skipped.
            if (!one.hasUUID("binder")) {
                continue;
            }
            // Regroups the flat list by binder, keeping the saved order within each binder.
            book.waiting.computeIfAbsent(one.getUUID("binder"), ignored -> new ArrayList<>())
                    .add(new Placement(one.getString("term"), one.getString("dim"),
                            BlockPos.of(one.getLong("pos")), one.getBoolean("shown")));
        }
        for (Tag raw : tag.getList("emptied", Tag.TAG_COMPOUND)) {
            CompoundTag one = (CompoundTag) raw;
            if (one.hasUUID("hand")) {
                book.emptied.computeIfAbsent(one.getUUID("hand"), ignored -> new ArrayList<>())
                        .add(new Emptied(one.getString("term"), one.getString("hands"), one.getInt("count")));
            }
        }
        return book;
    }
}
