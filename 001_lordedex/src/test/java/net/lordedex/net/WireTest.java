/*
 * Round-trips payloads through their Wire codecs on Netty heap buffers, then through the Post
 * envelopes that wrap them, and checks the length limits on writing and reading. The bytes helper
 * copies what a buffer holds, and reread feeds those bytes into a fresh buffer. Most checks
 * therefore compare a first encoding with the re-encoding of what was decoded.
 */
package net.lordedex.net;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.util.List;
import java.util.UUID;
import net.lordedex.group.Group;
import net.lordedex.group.GroupRole;
import net.lordedex.land.Title;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.Term;
import net.lordedex.market.Order;
import net.lordedex.market.OrderSide;
import net.lordedex.reputation.TrustProfile;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

/** Payloads survive their wire codecs and the Post envelopes; over-long strings are refused. */
class WireTest {
    private static final UUID ANN = new UUID(1, 1), BOB = new UUID(2, 2);

    private static FriendlyByteBuf buf() {
        return new FriendlyByteBuf(Unpooled.buffer());
    }

    /**
     * getBytes copies from the reader index without moving it.
     */
    private static <P> byte[] bytes(Wire<P> wire, P value) {
        FriendlyByteBuf b = buf();
        wire.write(b, value);
        byte[] out = new byte[b.readableBytes()];
        b.getBytes(b.readerIndex(), out);
        return out;
    }

    private static <P> P reread(Wire<P> wire, byte[] bytes) {
        FriendlyByteBuf b = buf();
        b.writeBytes(bytes);
        return wire.read(b);
    }

    private static PolisPayloads.Sync sync() {
        Contract c = new Contract("c1", "Grain", ANN, "Ann", 10L);
        c.parties().put(BOB, "Bob");
        c.signatures().add(ANN);
        c.terms().add(Term.deliver(ANN, BOB, "minecraft:wheat", 64, 30));
        c.log("polis.signed", "Ann");
        Order o = new Order(7, OrderSide.SELL, BOB, "Bob", "minecraft:iron_ingot", 5, 12, 99L);
        TrustProfile me = new TrustProfile(ANN, "Ann");
        me.vouchers().put(BOB, "Bob");
        Group g = new Group(new UUID(3, 3), "Guild", ANN, "Ann", 5L);
        g.add(BOB, "Bob", GroupRole.OFFICER);
        List<String> none = List.of();
        // The 600-character quote tests cutting to 512, 1L << 40 needs more than an int, and
        // "last" in the final list shows the field order holds to the end.
        return new PolisPayloads.Sync(List.of(c), List.of(o), List.of("q".repeat(600)), me, List.of(me),
            List.of(g), 42, 123_456L, none, none, none, none, none, none, none, none, 3, 4, 5, 1L << 40,
            none, 77L, none, none, none, none, none, none, none, none, List.of("last"));
    }

    @Test
    void syncWithSealedRowsReadsBackAndEnvelopeReplaysTheSameBytes() {
        PolisPayloads.Sync sync = sync();
        byte[] plain = bytes(PolisPayloads.Sync.CODEC, sync);
        PolisPayloads.Sync back = reread(PolisPayloads.Sync.CODEC, plain);
        assertArrayEquals(plain, bytes(PolisPayloads.Sync.CODEC, back), "re-encoding the decoded sync");
        Contract c = back.contracts().get(0);
        // Parties come back in insertion order, Ann before Bob.
        assertEquals(List.of(ANN, BOB), List.copyOf(c.parties().keySet()));
        assertEquals(64, c.terms().get(0).amount());
        assertEquals(GroupRole.OFFICER, back.groups().get(0).roleOf(BOB));
        assertEquals("Bob", back.self().vouchers().get(BOB));
        assertEquals(512, back.quotes().get(0).length(), "an over-long line is cut, not refused");
        assertEquals(1L << 40, back.moved());
        assertEquals(List.of("last"), back.wonders());

        // Inside a wave the sealed rows are replayed from the memo; the envelope carries the same bytes.
        Sealed.during(() -> {
            // Inside Sealed.during, Post.of wraps the sync, and the envelope's written bytes must
            // match the plain encoding.
            Post.Sync env = (Post.Sync) Post.of(sync);
            assertArrayEquals(plain, env.written());
            FriendlyByteBuf b = buf();
            // The envelope is encoded and decoded, and its body must encode to the same bytes once
            // more.
            Post.Sync.CODEC.encode(b, env);
            assertArrayEquals(plain, bytes(PolisPayloads.Sync.CODEC, Post.Sync.CODEC.decode(b).body()));
        });
    }

    @Test
    void landBookCarriesTitlesAndAMissingLastFlagMeansLastPage() {
        Title t = new Title("minecraft:overworld", -3, 9, ANN, "Ann", 1L);
        t.way(true);
        t.toll(6);
        t.parcel("Orchard");
        t.pledgedTo("bank");
        t.formerHolder(BOB);
        byte[] written = bytes(PolisPayloads.LandBook.CODEC,
            new PolisPayloads.LandBook(9, true, List.of(t), List.of("minecraft:overworld;0;0"), false));
        PolisPayloads.LandBook back = reread(PolisPayloads.LandBook.CODEC, written);
        Title r = back.titles().get(0);
        assertEquals(t.key(), r.key());
        // forSale was never set and comes back false.
        assertTrue(r.way() && r.pledged() && !r.forSale());
        assertEquals(List.of(6, "Orchard", BOB), List.of(r.toll(), r.parcel(), r.formerHolder()));
        assertFalse(back.last());

        // Dropping the final byte removes the last flag, and the reader then takes the page as the
        // last.
        byte[] cut = java.util.Arrays.copyOf(written, written.length - 1);
        assertTrue(reread(PolisPayloads.LandBook.CODEC, cut).last());

        // A 33-character pledge holder makes the encoder throw.
        t.pledgedTo("p".repeat(33));
        assertThrows(EncoderException.class, () -> bytes(PolisPayloads.LandBook.CODEC,
            new PolisPayloads.LandBook(9, true, List.of(t), List.of(), true)));
    }

    @Test
    void simpleActionLimitsItsActionAndItsArgumentByAction() {
        // block_history with a 500-character argument is within its limit and survives the round
        // trip.
        var ok = new Post.SimpleAction(new PolisPayloads.SimpleAction("block_history", "x".repeat(500)));
        FriendlyByteBuf b = buf();
        Post.SimpleAction.CODEC.encode(b, ok);
        assertEquals(ok.body(), Post.SimpleAction.CODEC.decode(b).body());

        // Log actions may carry 512 chars; the rest only 256.
        assertThrows(EncoderException.class, () -> Post.SimpleAction.CODEC.encode(buf(),
            new Post.SimpleAction(new PolisPayloads.SimpleAction("pay", "x".repeat(300)))));
        // A 33-character action name also fails, even with an empty argument.
        assertThrows(EncoderException.class, () -> Post.SimpleAction.CODEC.encode(buf(),
            new Post.SimpleAction(new PolisPayloads.SimpleAction("a".repeat(33), ""))));

        // A sender that ignores the limit is refused on reading.
        FriendlyByteBuf hostile = buf();
        // Raw writeUtf skips the encoder's checks, so only the reader's limit can refuse the
        // 33-character action.
        hostile.writeUtf("a".repeat(33));
        hostile.writeUtf("");
        assertThrows(DecoderException.class, () -> PolisPayloads.SimpleAction.CODEC.read(hostile));
    }

    @Test
    void logSessionsCarriesNoNextPageAsMinusOne() {
        // The -1 that stands for no next page must come back unchanged; equality is checked on the
        // whole record.
        var page = new PolisPayloads.LogSessions("who:ann", 3, -1, 1_700_000_000L, 60,
            List.of("1;2"), List.of("s1"), List.of(), true);
        assertEquals(page, reread(PolisPayloads.LogSessions.CODEC, bytes(PolisPayloads.LogSessions.CODEC, page)));
    }
}
