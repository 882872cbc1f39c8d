/*
 * Defines each message sent over the mod's network channels as a record that pairs a channel name
 * with a Wire codec, built from a writer lambda and a reader lambda over a FriendlyByteBuf. Each
 * record's write method hands itself to its own codec. Each reader must consume fields in exactly
 * the order its writer produced them, because the buffer carries nothing but the bytes the codec
 * writes: no field names and no framing. String lists go through the shared writeLines and
 * readLines helpers, which frame a list as a VarInt count followed by that many strings. The
 * length limits declared at the top are passed to both sides, so sender and receiver hold each
 * string to the same bound.
 */
package net.lordedex.net;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.lordedex.group.Group;
import net.lordedex.land.Title;
import net.lordedex.ledger.Contract;
import net.lordedex.market.Order;
import net.lordedex.reputation.TrustProfile;
import net.lordedex.server.Naming;

/** The network payloads, each with its channel name and its {@link Wire} codec. The maximums are the string limits used on the wire. */
public final class PolisPayloads {
    /**
     * No instances are made; the class only groups the nested payload records and the private
     * helpers they share.
     */
    private PolisPayloads() {}

    // ---- limits ----
    private static final int ITEM_ID_MAX = 128, ACTION_MAX = 32, BARRED_MAX = 64;
    /**
     * Each limit is given to writeUtf and to readUtf as the maximum string length, so both ends
     * use the same bound, and a string longer than it makes the buffer call throw. Several limits
     * are shared by unrelated fields. BENCH_MAX caps both bench and reapers in Sync. MOVE_MAX caps
     * statement lines, contract arguments and most simple-action arguments. LOG_ROW caps every log
     * payload. Changing one value therefore changes all of those fields at once.
     */
    private static final int CHARTER_MAX = 2048, OFFENCE_MAX = 256, CASE_MAX = 4096,
          BENCH_MAX = 192, ENCLOSURE_MAX = 1024, DEBT_MAX = 256, HOLDER_MAX = 48,
          INVITE_MAX = 64, VEIL_MAX = 128, MARK_MAX = 256, SEEP_MAX = 256, ARCHIVE_MAX = 96,
          POINT_MAX = 64, COMMONS_MAX = 160, WONDER_MAX = 128, QUARRY_MAX = 192,
          ARREARS_MAX = 1024, ENTRY_MAX = 1024, MOVE_MAX = 256, STOCK_MAX = 512, QUOTE_MAX = 512,
          HISTORY_MAX = 128, ACT_ROW = 160, DEED_ROW = 256, PROFILE_ROW = 128, DARK_MAX = 64,
          LOT_ROW = 128, OIL_ROW = 160, FREIGHT_MAX = 512, LOG_ROW = 512;

    /** The full state sync: contracts, orders, profiles and groups are sealed row by row, the rest goes as plain values and lines. */
    public record Sync(List<Contract> contracts, List<Order> orders, List<String> quotes,
                       TrustProfile self, List<TrustProfile> profiles,
                       List<Group> groups, int balance, long serverTime, List<String> barred,
                       List<String> charters, List<String> offences, List<String> cases,
                       List<String> bench, List<String> enclosures, List<String> debts,
                       List<String> arrears, int unread,
                       int account, int stored, long moved, List<String> ridesFree,
                       long standard, List<String> invites, List<String> veil,
                       List<String> marks, List<String> reapers, List<String> seeps,
                       List<String> commons, List<String> archive, List<String> feeDays,
                       List<String> wonders) implements Parcel {
        /**
         * Returned by channel(); every payload in this class uses a different name.
         */
        public static final String CHANNEL = "sync";

        /**
         * The writer emits the record's components in declaration order. Contracts, orders, other
         * profiles and groups each get a VarInt count, and each element is passed to Sealed.row
         * with the matching PolisCodecs writer. The caller's own profile is passed to Sealed.row
         * once, with no count.
         */
        public static final Wire<Sync> CODEC = Wire.of(
            (b, v) -> {
                // The count comes before the rows so the reader knows how many to read; an empty
                // list writes only a zero.
                b.writeVarInt(v.contracts().size());
                for (var c : v.contracts()) Sealed.row(b, c, PolisCodecs::writeContract);
                b.writeVarInt(v.orders().size());
                for (var o : v.orders()) Sealed.row(b, o, PolisCodecs::writeOrder);
                writeLines(b, v.quotes(), QUOTE_MAX);
                // There is exactly one self profile, so no count precedes it and the reader reads
                // exactly one.
                Sealed.row(b, v.self(), PolisCodecs::writeProfile);
                b.writeVarInt(v.profiles().size());
                for (var p : v.profiles()) Sealed.row(b, p, PolisCodecs::writeProfile);
                b.writeVarInt(v.groups().size());
                for (var g : v.groups()) Sealed.row(b, g, PolisCodecs::writeGroup);
                // balance, unread, account and stored are VarInts, which take one byte for values
                // 0 to 127 but five bytes for any negative value. serverTime is a fixed eight-byte
                // long.
                b.writeVarInt(v.balance());
                b.writeLong(v.serverTime());
                writeLines(b, v.barred(), BARRED_MAX);
                writeLines(b, v.charters(), CHARTER_MAX);
                writeLines(b, v.offences(), OFFENCE_MAX);
                writeLines(b, v.cases(), CASE_MAX);
                writeLines(b, v.bench(), BENCH_MAX);
                writeLines(b, v.enclosures(), ENCLOSURE_MAX);
                writeLines(b, v.debts(), DEBT_MAX);
                writeLines(b, v.arrears(), ARREARS_MAX);
                b.writeVarInt(v.unread());
                b.writeVarInt(v.account());
                b.writeVarInt(v.stored());
                // moved and standard are VarLongs, so small non-negative amounts stay short on the
                // wire.
                b.writeVarLong(v.moved());
                // ridesFree lines use HOLDER_MAX, reapers use BENCH_MAX and feeDays use STOCK_MAX.
                // The reader must pass these same limits at the matching positions, or it will
                // reject lines the writer accepted.
                writeLines(b, v.ridesFree(), HOLDER_MAX);
                b.writeVarLong(v.standard());
                writeLines(b, v.invites(), INVITE_MAX);
                writeLines(b, v.veil(), VEIL_MAX);
                writeLines(b, v.marks(), MARK_MAX);
                writeLines(b, v.reapers(), BENCH_MAX);
                writeLines(b, v.seeps(), SEEP_MAX);
                writeLines(b, v.commons(), COMMONS_MAX);
                writeLines(b, v.archive(), ARCHIVE_MAX);
                writeLines(b, v.feeDays(), STOCK_MAX);
                writeLines(b, v.wonders(), WONDER_MAX);
            },
            b -> {
                // The four row-by-row collections are read element by element with the PolisCodecs
                // readers before any plain value, in the order the writer emitted them.
                var cs = new ArrayList<Contract>();
                int n = b.readVarInt();
                // A count of zero skips the loop and leaves an empty list.
                for (int i = 0; i < n; i++) cs.add(PolisCodecs.readContract(b));
                var os = new ArrayList<Order>();
                int m = b.readVarInt();
                for (int i = 0; i < m; i++) os.add(PolisCodecs.readOrder(b));
                var quotes = readLines(b, QUOTE_MAX);
                var self = PolisCodecs.readProfile(b);
                var ps = new ArrayList<TrustProfile>();
                int pn = b.readVarInt();
                for (int i = 0; i < pn; i++) ps.add(PolisCodecs.readProfile(b));
                var gs = new ArrayList<Group>();
                int gn = b.readVarInt();
                for (int i = 0; i < gn; i++) gs.add(PolisCodecs.readGroup(b));
                int balance = b.readVarInt();
                long time = b.readLong();
                // Java evaluates constructor arguments left to right, so the inline readLines,
                // readVarInt and readVarLong calls consume the buffer in the writer's order, from
                // barred through wonders. Reordering these arguments, or the record components,
                // without also changing the writer would shift every later field.
                return new Sync(cs, os, quotes, self, ps, gs, balance, time,
                    readLines(b, BARRED_MAX), readLines(b, CHARTER_MAX), readLines(b, OFFENCE_MAX), readLines(b, CASE_MAX), readLines(b, BENCH_MAX), readLines(b, ENCLOSURE_MAX), readLines(b, DEBT_MAX), readLines(b, ARREARS_MAX), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarLong(), readLines(b, HOLDER_MAX), b.readVarLong(), readLines(b, INVITE_MAX), readLines(b, VEIL_MAX), readLines(b, MARK_MAX), readLines(b, BENCH_MAX), readLines(b, SEEP_MAX), readLines(b, COMMONS_MAX), readLines(b, ARCHIVE_MAX), readLines(b, STOCK_MAX), readLines(b, WONDER_MAX));
            }
        );
        /**
         * channel() reports the name paired with this codec, and write() sends the record through
         * its own CODEC, so each payload has one encoding path.
         */
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /** The land book, in pages: the titles sent plus the keys of titles that are gone. */
    public record LandBook(long version, boolean whole, List<Title> titles, List<String> gone,
                           boolean last) implements Parcel {
        /**
         * A page is identified by its version and carries a whole flag, which is sent before the
         * titles.
         */
        public static final String CHANNEL = "land_book";
        /**
         * Used only for the keys of removed titles, on both sides.
         */
        private static final int KEY_MAX = 160;

        public static final Wire<LandBook> CODEC = Wire.of(
            (b, v) -> {
                // Field order is version, whole flag, counted title rows, removed keys, then the
                // last-page flag.
                b.writeVarLong(v.version());
                b.writeBoolean(v.whole());
                b.writeVarInt(v.titles().size());
                // Each title goes through Sealed.row with PolisCodecs.writeTitle, and the reader
                // uses PolisCodecs.readTitle for the same count.
                for (var t : v.titles()) Sealed.row(b, t, PolisCodecs::writeTitle);
                writeLines(b, v.gone(), KEY_MAX);
                b.writeBoolean(v.last());
            },
            b -> {
                long version = b.readVarLong();
                boolean whole = b.readBoolean();
                var titles = new ArrayList<Title>();
                int n = b.readVarInt();
                for (int i = 0; i < n; i++) titles.add(PolisCodecs.readTitle(b));
                var gone = readLines(b, KEY_MAX);
                // A missing flag counts as the last page.
                boolean last = !b.isReadable() || b.readBoolean();
                // The || short-circuits. With the buffer exhausted, readBoolean is never called
                // and last is true, so a page without the trailing byte still decodes instead of
                // throwing. When a byte remains, that byte decides the flag.
                return new LandBook(version, whole, titles, gone, last);
            });
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /** The contract book, in pages: the contracts sent plus the ids of contracts that are gone. */
    public record ContractBook(long version, boolean whole, List<Contract> contracts,
                               List<String> gone, boolean last) implements Parcel {
        public static final String CHANNEL = "contract_book";
        private static final int ID_MAX = 64;

        public static final Wire<ContractBook> CODEC = Wire.of(
            (b, v) -> {
                // Same layout as LandBook, with contract ids in place of title keys, each held to
                // ID_MAX.
                b.writeVarLong(v.version());
                b.writeBoolean(v.whole());
                b.writeVarInt(v.contracts().size());
                // Each contract goes through Sealed.row with PolisCodecs.writeContract, in the
                // same way as in Sync.
                for (var c : v.contracts()) Sealed.row(b, c, PolisCodecs::writeContract);
                writeLines(b, v.gone(), ID_MAX);
                b.writeBoolean(v.last());
            },
            b -> {
                long version = b.readVarLong();
                boolean whole = b.readBoolean();
                var contracts = new ArrayList<Contract>();
                int n = b.readVarInt();
                for (int i = 0; i < n; i++) contracts.add(PolisCodecs.readContract(b));
                var gone = readLines(b, ID_MAX);
                // Here the final flag is read unconditionally, so every contract page must carry
                // the trailing boolean; reading it from an exhausted buffer throws.
                return new ContractBook(version, whole, contracts, gone, b.readBoolean());
            });
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /**
     * A market request carrying an action name, an item id, a quantity, a price, an eight-byte
     * order id and a party string; a null party becomes an empty string before anything is
     * encoded.
     */
    public record MarketAction(String action, String itemId, int quantity, int price,
                               long orderId, String party) implements Parcel {
        public static final String CHANNEL = "market_action";
        private static final int PARTY_MAX = 36;

        /** Without a party; the party is left empty. */
        public MarketAction(String action, String itemId, int quantity, int price, long orderId) {
            // Delegates to the canonical constructor, so the compact constructor below still runs.
            this(action, itemId, quantity, price, orderId, "");
        }
        /**
         * Normalising null here means the writer never hands writeUtf a null party, which it could
         * not encode.
         */
        public MarketAction { party = party == null ? "" : party; }

        public static final Wire<MarketAction> CODEC = Wire.of(
            (b, v) -> {
                // None of these strings is cut first, so an action, item id or party longer than
                // its limit makes writeUtf throw instead of sending.
                b.writeUtf(v.action(), ACTION_MAX);
                b.writeUtf(v.itemId(), ITEM_ID_MAX);
                b.writeVarInt(v.quantity());
                b.writeVarInt(v.price());
                // writeLong keeps the order id at eight bytes whatever its value, and the reader
                // uses readLong to match.
                b.writeLong(v.orderId());
                b.writeUtf(v.party(), PARTY_MAX);
            },
            b -> new MarketAction(b.readUtf(ACTION_MAX), b.readUtf(ITEM_ID_MAX), b.readVarInt(),
                b.readVarInt(), b.readLong(), b.readUtf(PARTY_MAX)));
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /**
     * A group request: an action, a group id held only to the buffer's default length limit, and
     * one argument held to BARRED_MAX.
     */
    public record GroupAction(String action, String groupId, String arg) implements Parcel {
        public static final String CHANNEL = "group_action";

        public static final Wire<GroupAction> CODEC = Wire.of(
            (b, v) -> {
                b.writeUtf(v.action(), ACTION_MAX);
                // No limit is passed, so writeUtf and readUtf both fall back to the buffer's
                // default maximum; the two sides must keep agreeing.
                b.writeUtf(v.groupId());
                b.writeUtf(v.arg(), BARRED_MAX);
            },
            b -> new GroupAction(b.readUtf(ACTION_MAX), b.readUtf(), b.readUtf(BARRED_MAX)));
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /** A land order on one title, optionally carrying a list of keys. */
    public record LandAction(String action, String titleKey, String groupId,
                             int amount, List<String> keys) implements Parcel {
        public static final String CHANNEL = "land_action";
        /**
         * Shortcut for orders with no keys. List.of() encodes as a count of zero, and the reader
         * hands back an empty ArrayList.
         */
        public static LandAction single(String action, String titleKey, String groupId, int amount) {
            return new LandAction(action, titleKey, groupId, amount, List.of());
        }
        public static final Wire<LandAction> CODEC = Wire.of(
            (b, v) -> {
                b.writeUtf(v.action(), ACTION_MAX);
                b.writeUtf(v.titleKey(), ITEM_ID_MAX);
                // The group id limit is the literal 64 here and in the reader; change both
                // together.
                b.writeUtf(v.groupId(), 64);
                b.writeVarInt(v.amount());
                // Keys are framed by hand, with a VarInt count and ITEM_ID_MAX per key, rather
                // than through writeLines, so they are not cut before writing.
                b.writeVarInt(v.keys().size());
                for (var k : v.keys()) b.writeUtf(k, ITEM_ID_MAX);
            },
            b -> {
                String action = b.readUtf(ACTION_MAX);
                // The reader keeps the writer's order: title key first, then group id.
                String keyTitle = b.readUtf(ITEM_ID_MAX), group = b.readUtf(64);
                int amount = b.readVarInt();
                int c = b.readVarInt();
                var keys = new ArrayList<String>();
                for (int i = 0; i < c; i++) keys.add(b.readUtf(ITEM_ID_MAX));
                return new LandAction(action, keyTitle, group, amount, keys);
            });
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /** An action with one string argument. */
    public record SimpleAction(String action, String arg) implements Parcel {
        public static final String CHANNEL = "simple_action";

        public static final Wire<SimpleAction> CODEC = Wire.of(
            (b, v) -> {
                b.writeUtf(v.action(), ACTION_MAX);
                // The argument's limit depends on the action, so the action has to go on the wire
                // first.
                b.writeUtf(v.arg(), argumentLimit(v.action()));
            },
            b -> {
                // Reading the action first lets argumentLimit pick the same bound the writer used.
                // For "log_session" both sides use LOG_ROW (512); for any other action, such as
                // "rename", both use MOVE_MAX (256).
                String action = b.readUtf(ACTION_MAX);
                return new SimpleAction(action, b.readUtf(argumentLimit(action)));
            });

        /** Log actions carry longer arguments than the rest. */
        private static int argumentLimit(String action) {
            // The match is on exact strings. An action spelled any other way falls to the default,
            // and its argument is held to the shorter limit.
            return switch (action) {
                case "restore_preview", "log_sessions", "log_session", "block_history" -> LOG_ROW;
                default -> MOVE_MAX;
            };
        }
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /** An action on one contract with three string and two number arguments. */
    public record ContractAction(String action, String contractId, String argA, String argB,
                                 String argC, int intA, int intB) implements Parcel {
        public static final String CHANNEL = "contract_action";

        public static final Wire<ContractAction> CODEC = Wire.of(
            (b, v) -> {
                b.writeUtf(v.action(), ACTION_MAX);
                // The contract id uses the default string limit on both sides. The three string
                // arguments are each capped at MOVE_MAX and sent without cutting.
                b.writeUtf(v.contractId());
                b.writeUtf(v.argA(), MOVE_MAX);
                b.writeUtf(v.argB(), MOVE_MAX);
                b.writeUtf(v.argC(), MOVE_MAX);
                // Both numbers are VarInts, so each negative value costs five bytes.
                b.writeVarInt(v.intA());
                b.writeVarInt(v.intB());
            },
            b -> new ContractAction(b.readUtf(ACTION_MAX), b.readUtf(), b.readUtf(MOVE_MAX), b.readUtf(MOVE_MAX), b.readUtf(MOVE_MAX), b.readVarInt(), b.readVarInt()));
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    // ---- shared line coding ----

    /** Writes the count, then each line cut to the limit. */
    private static void writeLines(FriendlyByteBuf b, List<String> lines, int max) {
        // The count goes first so readLines can size its loop; an empty list costs a single zero
        // byte.
        b.writeVarInt(lines.size());
        // The same max is passed to Naming.cut and to writeUtf, so the cutting bound and the
        // encoding bound cannot drift apart.
        for (var l : lines) b.writeUtf(Naming.cut(l, max), max);
    }

    /**
     * Reads a VarInt count and then that many strings, each checked against max by readUtf. The
     * result is always a new mutable ArrayList, empty when the count is zero. The max must equal
     * the one the writer used for this field.
     */
    private static List<String> readLines(FriendlyByteBuf b, int max) {
        int n = b.readVarInt();
        var out = new ArrayList<String>();
        for (int i = 0; i < n; i++) out.add(b.readUtf(max));
        return out;
    }

    /**
     * A single list of rows, each held to QUARRY_MAX and cut on the way out.
     */
    public record Quarry(List<String> rows) implements Parcel {
        public static final String CHANNEL = "quarry";
        public static final Wire<Quarry> CODEC = Wire.of(
            (b, v) -> writeLines(b, v.rows(), QUARRY_MAX),
            b -> new Quarry(readLines(b, QUARRY_MAX)));
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    public record Hunted(int seconds, int across, String cell) implements Parcel {
        public static final String CHANNEL = "hunted";
        public static final Wire<Hunted> CODEC = Wire.of(
            (b, v) -> {
                // seconds and across are VarInts. The cell string uses the buffer's default limit
                // on both sides and is not cut.
                b.writeVarInt(v.seconds());
                b.writeVarInt(v.across());
                b.writeUtf(v.cell());
            },
            b -> new Hunted(b.readVarInt(), b.readVarInt(), b.readUtf()));
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /**
     * A single list of point rows, each held to POINT_MAX.
     */
    public record SeepPoints(List<String> rows) implements Parcel {
        public static final String CHANNEL = "seep_points";
        public static final Wire<SeepPoints> CODEC = Wire.of(
            (b, v) -> writeLines(b, v.rows(), POINT_MAX),
            b -> new SeepPoints(readLines(b, POINT_MAX)));
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /**
     * One holder string held to the literal 64 on both sides; it is not cut, so a longer holder
     * makes writeUtf throw.
     */
    public record Grace(String holder) implements Parcel {
        public static final String CHANNEL = "grace";
        public static final Wire<Grace> CODEC = Wire.of(
            (b, v) -> b.writeUtf(v.holder(), 64),
            b -> new Grace(b.readUtf(64)));
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /**
     * One VarInt fare; a negative fare would take five bytes.
     */
    public record Meter(int fare) implements Parcel {
        public static final String CHANNEL = "meter";
        public static final Wire<Meter> CODEC = Wire.of(
            (b, v) -> b.writeVarInt(v.fare()),
            b -> new Meter(b.readVarInt()));
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    public record Notice(String key, List<String> args, boolean error) implements Parcel {
        /**
         * Public, so callers can keep their arguments within the bound. Arguments are not cut, so
         * one longer than this makes writeUtf throw.
         */
        public static final int ARG_MAX = 256;
        public static final String CHANNEL = "notice";
        public static final Wire<Notice> CODEC = Wire.of(
            (b, v) -> {
                b.writeUtf(v.key(), ITEM_ID_MAX);
                // Arguments are framed by hand with a VarInt count rather than through writeLines.
                b.writeVarInt(v.args().size());
                for (var a : v.args()) b.writeUtf(a, ARG_MAX);
                b.writeBoolean(v.error());
            },
            b -> {
                String key = b.readUtf(ITEM_ID_MAX);
                int n = b.readVarInt();
                var args = new ArrayList<String>();
                for (int i = 0; i < n; i++) args.add(b.readUtf(ARG_MAX));
                // The error flag comes last, after all arguments, matching the writer.
                return new Notice(key, args, b.readBoolean());
            });
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    public record InboxPage(List<String> entries, long seenAt, int dropped) implements Parcel {
        public static final String CHANNEL = "inbox";
        public static final Wire<InboxPage> CODEC = Wire.of(
            (b, v) -> {
                writeLines(b, v.entries(), ENTRY_MAX);
                // seenAt is a fixed eight-byte long; dropped is a VarInt that follows it.
                b.writeLong(v.seenAt());
                b.writeVarInt(v.dropped());
            },
            b -> new InboxPage(readLines(b, ENTRY_MAX), b.readLong(), b.readVarInt()));
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /**
     * Both lists share MOVE_MAX. Swapping them on one side would still decode without error but
     * would silently exchange moves and orders.
     */
    public record Statement(List<String> moves, List<String> orders) implements Parcel {
        public static final String CHANNEL = "statement";
        public static final Wire<Statement> CODEC = Wire.of(
            (b, v) -> {
                writeLines(b, v.moves(), MOVE_MAX);
                writeLines(b, v.orders(), MOVE_MAX);
            },
            b -> new Statement(readLines(b, MOVE_MAX), readLines(b, MOVE_MAX)));
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /**
     * A single list of goods lines, each held to STOCK_MAX.
     */
    public record Stock(List<String> goods) implements Parcel {
        public static final String CHANNEL = "stock";
        public static final Wire<Stock> CODEC = Wire.of(
            (b, v) -> writeLines(b, v.goods(), STOCK_MAX),
            b -> new Stock(readLines(b, STOCK_MAX)));
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    public record History(String itemId, List<String> sales) implements Parcel {
        public static final String CHANNEL = "history";
        public static final Wire<History> CODEC = Wire.of(
            (b, v) -> {
                // The item id is written alone, ahead of the sales lines, and is not cut.
                b.writeUtf(v.itemId(), ITEM_ID_MAX);
                writeLines(b, v.sales(), HISTORY_MAX);
            },
            b -> new History(b.readUtf(ITEM_ID_MAX), readLines(b, HISTORY_MAX)));
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    public record Profile(UUID player, TrustProfile trust, List<String> rows) implements Parcel {
        public static final String CHANNEL = "profile";
        public static final Wire<Profile> CODEC = Wire.of(
            (b, v) -> {
                // writeUUID writes the id as two longs, sixteen bytes in all.
                b.writeUUID(v.player());
                // The trust profile is written here with PolisCodecs.writeProfile directly, not
                // through Sealed.row as in Sync, and is read back with PolisCodecs.readProfile.
                PolisCodecs.writeProfile(b, v.trust());
                writeLines(b, v.rows(), PROFILE_ROW);
            },
            b -> new Profile(b.readUUID(), PolisCodecs.readProfile(b), readLines(b, PROFILE_ROW)));
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /**
     * A single list of wares, each held to DARK_MAX.
     */
    public record DarkMarket(List<String> wares) implements Parcel {
        public static final String CHANNEL = "dark_market";
        public static final Wire<DarkMarket> CODEC = Wire.of(
            (b, v) -> writeLines(b, v.wares(), DARK_MAX),
            b -> new DarkMarket(readLines(b, DARK_MAX)));
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    public record Lots(List<String> rows, List<String> stacks, List<String> index) implements Parcel {
        public static final String CHANNEL = "lots";
        public static final Wire<Lots> CODEC = Wire.of(
            (b, v) -> {
                writeLines(b, v.rows(), LOT_ROW);
                // The stacks list uses the literal 8192, far above the other limits, and the
                // reader passes the same literal.
                writeLines(b, v.stacks(), 8192);
                writeLines(b, v.index(), LOT_ROW);
            },
            b -> new Lots(readLines(b, LOT_ROW), readLines(b, 8192), readLines(b, LOT_ROW)));
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /**
     * A single list of rows held to OIL_ROW.
     */
    public record OilIndex(List<String> rows) implements Parcel {
        public static final String CHANNEL = "oil_index";
        public static final Wire<OilIndex> CODEC = Wire.of(
            (b, v) -> writeLines(b, v.rows(), OIL_ROW),
            b -> new OilIndex(readLines(b, OIL_ROW)));
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /**
     * A single list of jobs held to FREIGHT_MAX.
     */
    public record Freight(List<String> jobs) implements Parcel {
        public static final String CHANNEL = "freight";
        public static final Wire<Freight> CODEC = Wire.of(
            (b, v) -> writeLines(b, v.jobs(), FREIGHT_MAX),
            b -> new Freight(readLines(b, FREIGHT_MAX)));
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    public record Evidence(long offenceId, List<String> acts, int dropped, boolean mayRead) implements Parcel {
        public static final String CHANNEL = "evidence";
        public static final Wire<Evidence> CODEC = Wire.of(
            (b, v) -> {
                // The offence id is a VarLong; the counted acts, the dropped count and the read
                // flag follow in that order.
                b.writeVarLong(v.offenceId());
                writeLines(b, v.acts(), ACT_ROW);
                b.writeVarInt(v.dropped());
                b.writeBoolean(v.mayRead());
            },
            b -> {
                long id = b.readVarLong();
                var acts = readLines(b, ACT_ROW);
                // Arguments evaluate left to right, so dropped is read before mayRead, as the
                // writer sent them.
                return new Evidence(id, acts, b.readVarInt(), b.readBoolean());
            });
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    /** On the wire the read flag comes before the count of further deeds. */
    public record DayBook(List<String> deeds, int more, boolean mayRead) implements Parcel {
        public static final String CHANNEL = "day_book";
        public static final Wire<DayBook> CODEC = Wire.of(
            (b, v) -> {
                writeLines(b, v.deeds(), DEED_ROW);
                b.writeBoolean(v.mayRead());
                b.writeVarInt(v.more());
            },
            b -> {
                var deeds = readLines(b, DEED_ROW);
                boolean read = b.readBoolean();
                int more = b.readVarInt();
                // The reader reads fields into locals in wire order, then passes more before read
                // to match the record's component order.
                return new DayBook(deeds, more, read);
            });
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    public record LogSessions(String query, int total, int next, long bucketStart,
                              int bucketSeconds, List<String> histogram,
                              List<String> sessions, List<String> heat,
                              boolean mayRead) implements Parcel {
        public static final String CHANNEL = "log_sessions";
        public static final Wire<LogSessions> CODEC = Wire.of(
            (b, v) -> {
                // The query is cut to LOG_ROW before writing, so a long query is shortened instead
                // of making writeUtf throw.
                b.writeUtf(Naming.cut(v.query(), LOG_ROW), LOG_ROW);
                b.writeVarInt(v.total());
                // The wire carries next shifted up by one.
                b.writeVarInt(v.next() + 1);
                b.writeVarLong(v.bucketStart());
                // bucketStart is a VarLong and bucketSeconds a VarInt; the reader takes them in
                // the same order.
                b.writeVarInt(v.bucketSeconds());
                // The histogram, sessions and heat lists all use LOG_ROW. Their order is the only
                // thing telling them apart on the wire.
                writeLines(b, v.histogram(), LOG_ROW);
                writeLines(b, v.sessions(), LOG_ROW);
                writeLines(b, v.heat(), LOG_ROW);
                b.writeBoolean(v.mayRead());
            },
            b -> {
                String query = b.readUtf(LOG_ROW);
                int total = b.readVarInt();
                int next = b.readVarInt() - 1;
                long start = b.readVarLong();
                int s = b.readVarInt();
                var histogram = readLines(b, LOG_ROW);
                var sessions = readLines(b, LOG_ROW);
                var heat = readLines(b, LOG_ROW);
                boolean read = b.readBoolean();
                return new LogSessions(query, total, next, start, s, histogram, sessions, heat, read);
            });
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    public record LogSession(String sessionId, String head, List<String> runs,
                             List<String> chunks, int dropped,
                             boolean mayRead) implements Parcel {
        public static final String CHANNEL = "log_session";
        public static final Wire<LogSession> CODEC = Wire.of(
            (b, v) -> {
                // The session id and head are both cut to LOG_ROW before writing, like the query
                // in LogSessions.
                b.writeUtf(Naming.cut(v.sessionId(), LOG_ROW), LOG_ROW);
                b.writeUtf(Naming.cut(v.head(), LOG_ROW), LOG_ROW);
                writeLines(b, v.runs(), LOG_ROW);
                writeLines(b, v.chunks(), LOG_ROW);
                // The dropped count and the read flag follow the two lists, matching the reader's
                // order.
                b.writeVarInt(v.dropped());
                b.writeBoolean(v.mayRead());
            },
            b -> {
                String id = b.readUtf(LOG_ROW);
                String head = b.readUtf(LOG_ROW);
                var runs = readLines(b, LOG_ROW);
                var chunks = readLines(b, LOG_ROW);
                int dropped = b.readVarInt();
                boolean read = b.readBoolean();
                return new LogSession(id, head, runs, chunks, dropped, read);
            });
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    public record BlockHistory(String where, List<String> rows, List<String> net,
                               boolean mayRead) implements Parcel {
        public static final String CHANNEL = "block_history";

        public static final Wire<BlockHistory> CODEC = Wire.of(
            (b, v) -> {
                // The location string is cut to LOG_ROW; the rows and net lists follow, and then
                // the read flag.
                b.writeUtf(Naming.cut(v.where(), LOG_ROW), LOG_ROW);
                writeLines(b, v.rows(), LOG_ROW);
                writeLines(b, v.net(), LOG_ROW);
                b.writeBoolean(v.mayRead());
            },
            b -> {
                String where = b.readUtf(LOG_ROW);
                var rows = readLines(b, LOG_ROW);
                var net = readLines(b, LOG_ROW);
                boolean read = b.readBoolean();
                return new BlockHistory(where, rows, net, read);
            });
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    public record RestorePreview(String sessionId, long token, List<String> blocks,
                                 int conflicts, int unloaded, int chunks,
                                 String refusal, int excluded, int containers, int shown,
                                 String context) implements Parcel {
        public static final String CHANNEL = "restore_preview";

        public static final Wire<RestorePreview> CODEC = Wire.of(
            (b, v) -> {
                // The session id is cut before writing. The token is a fixed eight-byte long, read
                // back with readLong.
                b.writeUtf(Naming.cut(v.sessionId(), LOG_ROW), LOG_ROW);
                b.writeLong(v.token());
                writeLines(b, v.blocks(), LOG_ROW);
                b.writeVarInt(v.conflicts());
                b.writeVarInt(v.unloaded());
                b.writeVarInt(v.chunks());
                // refusal and context are also cut before writing, and both sit between VarInt
                // counters, so their positions must stay matched on both sides.
                b.writeUtf(Naming.cut(v.refusal(), LOG_ROW), LOG_ROW);
                b.writeVarInt(v.excluded());
                b.writeVarInt(v.containers());
                b.writeVarInt(v.shown());
                b.writeUtf(Naming.cut(v.context(), LOG_ROW), LOG_ROW);
            },
            b -> {
                String id = b.readUtf(LOG_ROW);
                long token = b.readLong();
                var blocks = readLines(b, LOG_ROW);
                int conflicts = b.readVarInt();
                int unloaded = b.readVarInt();
                int chunks = b.readVarInt();
                String refusal = b.readUtf(LOG_ROW);
                // Arguments evaluate left to right, so excluded, containers and shown are read in
                // the writer's order, followed by the context string.
                return new RestorePreview(id, token, blocks, conflicts, unloaded, chunks, refusal, b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readUtf(LOG_ROW));
            });
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    public record LogAccess(boolean investigate, boolean restore,
                            List<String> holders) implements Parcel {
        public static final String CHANNEL = "log_access";

        public static final Wire<LogAccess> CODEC = Wire.of(
            (b, v) -> {
                // The two permission flags come first, in a fixed order, before the holder lines.
                b.writeBoolean(v.investigate());
                b.writeBoolean(v.restore());
                writeLines(b, v.holders(), LOG_ROW);
            },
            b -> new LogAccess(b.readBoolean(), b.readBoolean(), readLines(b, LOG_ROW)));
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }

    public record RestoreStatus(long token, int done, int removed,
                                int conflicts, int waiting, boolean finished,
                                String reason) implements Parcel {
        public static final String CHANNEL = "restore_status";

        public static final Wire<RestoreStatus> CODEC = Wire.of(
            (b, v) -> {
                // The token is a fixed eight-byte long; the four counters are VarInts.
                b.writeLong(v.token());
                b.writeVarInt(v.done());
                b.writeVarInt(v.removed());
                b.writeVarInt(v.conflicts());
                b.writeVarInt(v.waiting());
                b.writeBoolean(v.finished());
                // The reason is not cut here, so one longer than LOG_ROW makes writeUtf throw.
                b.writeUtf(v.reason(), LOG_ROW);
            },
            b -> new RestoreStatus(b.readLong(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readBoolean(), b.readUtf(LOG_ROW)));
        public String channel() { return CHANNEL; }
        public void write(FriendlyByteBuf buf) { CODEC.write(buf, this); }
    }
}
