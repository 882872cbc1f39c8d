/*
 * Serializes the Polis data objects (terms, contracts, groups, land titles, market orders and
 * trust profiles) into a FriendlyByteBuf and rebuilds them from one. Each writer has a matching
 * reader that must consume exactly the same fields, in the same order and with the same encoding,
 * because the buffer holds no field names or tags. A single mismatch shifts every later read.
 * Every collection is prefixed by its count, ints go as VarInts, timestamps as longs, and optional
 * UUIDs are preceded by a presence flag. Readers create a fresh object and fill it through its
 * setters and collection getters.
 */
package net.lordedex.net;

import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.lordedex.group.Group;
import net.lordedex.group.GroupRole;
import net.lordedex.land.Title;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.ledger.TermType;
import net.lordedex.market.Order;
import net.lordedex.market.OrderSide;
import net.lordedex.reputation.TrustProfile;

/** Запис і читання об'єктів Полісу з мережевого буфера. */
public final class PolisCodecs {

    /**
     * This is a cap, in characters, on each contract event line: the writer cuts events to it and
     * the reader refuses anything longer.
     */
    private static final int EVENT_MAX = 512;

    private PolisCodecs() {
    }

    /**
     * Enums are sent by ordinal through writeEnum, so reordering the TermType or TermState
     * constants changes what the other side decodes.
     */
    public static void writeTerm(FriendlyByteBuf buf, Term term) {
        buf.writeEnum(term.type());
        buf.writeEnum(term.state());
        writeNullableUuid(buf, term.debtor());
        writeNullableUuid(buf, term.creditor());
        buf.writeUtf(term.itemId());
        buf.writeVarInt(term.amount());
        buf.writeVarInt(term.delivered());
        buf.writeVarInt(term.deadlineMinutes());
        buf.writeLong(term.deadline());
        buf.writeUtf(term.text());
        buf.writeVarInt(term.deposit());
        buf.writeBoolean(term.depositHeld());
        buf.writeVarInt(term.threshold());
        buf.writeLong(term.noticeBy());
    }

    public static Term readTerm(FriendlyByteBuf buf) {
        // The type is read first because the constructor needs it, which matches writeTerm writing
        // the type first.
        Term term = new Term(buf.readEnum(TermType.class));
        term.state(buf.readEnum(TermState.class));
        term.debtor(readNullableUuid(buf));
        term.creditor(readNullableUuid(buf));
        term.itemId(buf.readUtf());
        term.amount(buf.readVarInt());
        term.delivered(buf.readVarInt());
        term.deadlineMinutes(buf.readVarInt());
        term.deadline(buf.readLong());
        term.text(buf.readUtf());
        term.deposit(buf.readVarInt());
        term.depositHeld(buf.readBoolean());
        term.threshold(buf.readVarInt());
        term.noticeBy(buf.readLong());
        return term;
    }

    /**
     * Each collection is sent as its size followed by that many entries, in the collection's own
     * iteration order.
     */
    public static void writeContract(FriendlyByteBuf buf, Contract contract) {
        buf.writeUtf(contract.id());
        buf.writeUtf(contract.title());
        writeNullableUuid(buf, contract.author());
        buf.writeEnum(contract.state());
        buf.writeLong(contract.createdAt());
        buf.writeLong(contract.activatedAt());
        buf.writeLong(contract.closedAt());
        // Sizes go as VarInts, so up to 127 parties cost a single byte of count.
        buf.writeVarInt(contract.parties().size());
        for (Map.Entry<UUID, String> party : contract.parties().entrySet()) {
            buf.writeUUID(party.getKey());
            buf.writeUtf(party.getValue());
        }
        buf.writeVarInt(contract.groupParties().size());
        for (UUID group : contract.groupParties()) {
            buf.writeUUID(group);
        }
        buf.writeVarInt(contract.signatures().size());
        for (UUID player : contract.signatures()) {
            buf.writeUUID(player);
        }
        buf.writeVarInt(contract.signedBy().size());
        for (Map.Entry<UUID, UUID> entry : contract.signedBy().entrySet()) {
            buf.writeUUID(entry.getKey());
            buf.writeUUID(entry.getValue());
        }
        buf.writeVarInt(contract.settleVotes().size());
        for (UUID player : contract.settleVotes()) {
            buf.writeUUID(player);
        }
        buf.writeVarInt(contract.terms().size());
        for (Term term : contract.terms()) {
            writeTerm(buf, term);
        }
        buf.writeVarInt(contract.events().size());
        for (String event : contract.events()) {
            // A 600-character event is sent as its first 512 characters. Without the cut, writeUtf
            // with a 512 limit would reject it.
            buf.writeUtf(event.length() <= EVENT_MAX ? event : event.substring(0, EVENT_MAX), EVENT_MAX);
        }
        writeNullableUuid(buf, contract.culprit());
        buf.writeLong(contract.settleAskedAt());
        buf.writeVarInt(contract.heardAt().size());
        for (Map.Entry<UUID, Long> entry : contract.heardAt().entrySet()) {
            buf.writeUUID(entry.getKey());
            buf.writeLong(entry.getValue());
        }
        buf.writeVarInt(contract.voidVotes().size());
        for (UUID player : contract.voidVotes()) {
            buf.writeUUID(player);
        }
    }

    /**
     * Entries are appended to the new Contract's collections rather than replacing them, so those
     * collections are expected to start empty.
     */
    public static Contract readContract(FriendlyByteBuf buf) {
        Contract contract = new Contract();
        contract.id(buf.readUtf());
        contract.title(buf.readUtf());
        contract.author(readNullableUuid(buf));
        contract.state(buf.readEnum(ContractState.class));
        contract.createdAt(buf.readLong());
        contract.activatedAt(buf.readLong());
        contract.closedAt(buf.readLong());
        int partyCount = buf.readVarInt();
        for (int i = 0; i < partyCount; i++) {
            // Java evaluates arguments left to right, so the UUID is read before the name,
            // matching the order in which they were written.
            contract.parties().put(buf.readUUID(), buf.readUtf());
        }
        int groupCount = buf.readVarInt();
        for (int i = 0; i < groupCount; i++) {
            contract.groupParties().add(buf.readUUID());
        }
        int signatures = buf.readVarInt();
        for (int i = 0; i < signatures; i++) {
            contract.signatures().add(buf.readUUID());
        }
        int onBehalf = buf.readVarInt();
        for (int i = 0; i < onBehalf; i++) {
            contract.signedBy().put(buf.readUUID(), buf.readUUID());
        }
        int voteCount = buf.readVarInt();
        for (int i = 0; i < voteCount; i++) {
            contract.settleVotes().add(buf.readUUID());
        }
        int termCount = buf.readVarInt();
        for (int i = 0; i < termCount; i++) {
            contract.terms().add(readTerm(buf));
        }
        int eventCount = buf.readVarInt();
        for (int i = 0; i < eventCount; i++) {
            // This uses the same 512 limit as the writer, so a longer string in the buffer makes
            // the read fail.
            contract.events().add(buf.readUtf(EVENT_MAX));
        }
        contract.culprit(readNullableUuid(buf));
        contract.settleAskedAt(buf.readLong());
        int heard = buf.readVarInt();
        for (int i = 0; i < heard; i++) {
            contract.heardAt().put(buf.readUUID(), buf.readLong());
        }
        int voids = buf.readVarInt();
        for (int i = 0; i < voids; i++) {
            contract.voidVotes().add(buf.readUUID());
        }
        return contract;
    }

    public static void writeGroup(FriendlyByteBuf buf, Group group) {
        buf.writeUUID(group.id());
        buf.writeUtf(group.name());
        buf.writeUUID(group.owner());
        buf.writeUtf(group.ownerName());
        buf.writeLong(group.createdAt());
        buf.writeVarInt(group.treasury());
        buf.writeVarInt(group.roles().size());
        for (Map.Entry<UUID, GroupRole> member : group.roles().entrySet()) {
            buf.writeUUID(member.getKey());
            // A member missing from memberNames is sent under the name "unknown", so the reader
            // gets a name for every role entry.
            buf.writeUtf(group.memberNames().getOrDefault(member.getKey(), "unknown"));
            buf.writeEnum(member.getValue());
        }
        buf.writeVarInt(group.upkeep());
        buf.writeVarInt(group.holdings());
        // The heir is optional and carries a presence flag, unlike owner, which is always written
        // as a full UUID.
        writeNullableUuid(buf, group.heir());
        buf.writeLong(group.successionOpensAt());
    }

    public static Group readGroup(FriendlyByteBuf buf) {
        Group group = new Group();
        group.id(buf.readUUID());
        group.name(buf.readUtf());
        group.owner(buf.readUUID());
        group.ownerName(buf.readUtf());
        group.createdAt(buf.readLong());
        group.treasury(buf.readVarInt());
        int count = buf.readVarInt();
        for (int i = 0; i < count; i++) {
            UUID player = buf.readUUID();
            String name = buf.readUtf();
            // The member's id, name and role are read in the order they were written, and
            // group.add stores all three together.
            group.add(player, name, buf.readEnum(GroupRole.class));
        }
        group.upkeep(buf.readVarInt());
        group.holdings(buf.readVarInt());
        group.heir(readNullableUuid(buf));
        group.successionOpensAt(buf.readLong());
        return group;
    }

    /**
     * A title's position is the dimension string plus its chunk coordinates as VarInts.
     */
    public static void writeTitle(FriendlyByteBuf buf, Title title) {
        buf.writeUtf(title.dimension());
        buf.writeVarInt(title.chunkX());
        buf.writeVarInt(title.chunkZ());
        writeNullableUuid(buf, title.owner());
        buf.writeUtf(title.ownerName());
        buf.writeLong(title.claimedAt());
        buf.writeVarInt(title.debt());
        buf.writeVarInt(title.salePrice());
        // pledgedTo is limited to 32 characters and parcel to 24. A longer value fails to write,
        // and the reader applies the same limits.
        buf.writeUtf(title.pledgedTo(), 32);
        buf.writeBoolean(title.homestead());
        buf.writeBoolean(title.way());
        buf.writeVarInt(title.toll());
        buf.writeUtf(title.parcel(), 24);
        buf.writeLong(title.arrearsSince());
        buf.writeLong(title.derelictAt());
        buf.writeLong(title.seizableAt());
        buf.writeLong(title.settlesAt());
        writeNullableUuid(buf, title.formerHolder());
        buf.writeLong(title.formerUntil());
    }

    public static Title readTitle(FriendlyByteBuf buf) {
        Title title = new Title();
        title.dimension(buf.readUtf());
        title.chunkX(buf.readVarInt());
        title.chunkZ(buf.readVarInt());
        title.owner(readNullableUuid(buf));
        title.ownerName(buf.readUtf());
        title.claimedAt(buf.readLong());
        title.debt(buf.readVarInt());
        title.salePrice(buf.readVarInt());
        title.pledgedTo(buf.readUtf(32));
        title.homestead(buf.readBoolean());
        title.way(buf.readBoolean());
        title.toll(buf.readVarInt());
        title.parcel(buf.readUtf(24));
        title.arrearsSince(buf.readLong());
        title.derelictAt(buf.readLong());
        title.seizableAt(buf.readLong());
        title.settlesAt(buf.readLong());
        title.formerHolder(readNullableUuid(buf));
        title.formerUntil(buf.readLong());
        return title;
    }

    /**
     * The id is a long, while quantity, filled and price are VarInts. A VarInt takes one byte for
     * values under 128 and up to five bytes for large or negative values.
     */
    public static void writeOrder(FriendlyByteBuf buf, Order order) {
        buf.writeLong(order.id());
        buf.writeEnum(order.side());
        writeNullableUuid(buf, order.owner());
        buf.writeUtf(order.ownerName());
        buf.writeUtf(order.itemId());
        buf.writeVarInt(order.quantity());
        buf.writeVarInt(order.filled());
        buf.writeVarInt(order.pricePerUnit());
        buf.writeLong(order.createdAt());
    }

    public static Order readOrder(FriendlyByteBuf buf) {
        Order order = new Order();
        order.id(buf.readLong());
        order.side(buf.readEnum(OrderSide.class));
        order.owner(readNullableUuid(buf));
        order.ownerName(buf.readUtf());
        order.itemId(buf.readUtf());
        order.quantity(buf.readVarInt());
        order.filled(buf.readVarInt());
        order.pricePerUnit(buf.readVarInt());
        order.createdAt(buf.readLong());
        return order;
    }

    /**
     * Eight counters go as VarInts in a fixed order, followed by three UUID-to-name maps.
     * readProfile must read the same counters and the same number of maps in the same order.
     */
    public static void writeProfile(FriendlyByteBuf buf, TrustProfile profile) {
        writeNullableUuid(buf, profile.player());
        buf.writeUtf(profile.name());
        buf.writeVarInt(profile.signed());
        buf.writeVarInt(profile.fulfilled());
        buf.writeVarInt(profile.breached());
        buf.writeVarInt(profile.vouchBurns());
        buf.writeVarInt(profile.convictions());
        buf.writeVarInt(profile.marks());
        buf.writeVarInt(profile.killings());
        buf.writeVarInt(profile.caught());
        writeNameMap(buf, profile.vouchersShown());
        writeNameMap(buf, profile.vouchedFor());
        writeNameMap(buf, profile.vouchOffers());
    }

    public static TrustProfile readProfile(FriendlyByteBuf buf) {
        TrustProfile profile = new TrustProfile();
        profile.player(readNullableUuid(buf));
        profile.name(buf.readUtf());
        profile.signed(buf.readVarInt());
        profile.fulfilled(buf.readVarInt());
        profile.breached(buf.readVarInt());
        profile.vouchBurns(buf.readVarInt());
        profile.convictions(buf.readVarInt());
        profile.marks(buf.readVarInt());
        profile.killings(buf.readVarInt());
        profile.caught(buf.readVarInt());
        readNameMap(buf, profile.vouchers());
        readNameMap(buf, profile.vouchedFor());
        readNameMap(buf, profile.vouchOffers());
        return profile;
    }

    /**
     * Writes the map's size and then each id with its name, so an empty map is just a zero.
     */
    private static void writeNameMap(FriendlyByteBuf buf, Map<UUID, String> map) {
        buf.writeVarInt(map.size());
        for (Map.Entry<UUID, String> entry : map.entrySet()) {
            buf.writeUUID(entry.getKey());
            buf.writeUtf(entry.getValue());
        }
    }

    /**
     * Adds into the caller's map instead of returning a new one, so an entry already present under
     * the same id is overwritten.
     */
    private static void readNameMap(FriendlyByteBuf buf, Map<UUID, String> target) {
        int count = buf.readVarInt();
        for (int i = 0; i < count; i++) {
            target.put(buf.readUUID(), buf.readUtf());
        }
    }

    /**
     * A null id costs one byte (the false flag), and a present id costs 17: the true flag plus 16
     * bytes of UUID.
     */
    private static void writeNullableUuid(FriendlyByteBuf buf, UUID id) {
        buf.writeBoolean(id != null);
        if (id != null) {
            buf.writeUUID(id);
        }
    }

    /**
     * Reads the flag first and only then the UUID, mirroring writeNullableUuid.
     */
    private static UUID readNullableUuid(FriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.readUUID() : null;
    }
}
