/*
 * Maps each Parcel subtype onto its own Minecraft CustomPacketPayload record, so the game's
 * networking layer can carry it on its own channel. `of` picks the envelope by matching the
 * parcel's runtime type. Each record pairs a TYPE built by `type` with a CODEC built by `codec` or
 * `sealedCodec`, and that CODEC delegates to the parcel's own Wire codec. The four sealed families
 * (Sync, LandBook, ContractBook, Profile) also carry a byte array, taken from Sealed.of when the
 * envelope is made, which the encoder writes as it is instead of encoding the body again. Decoding
 * in every family goes through the wire codec and builds a record whose bytes are null.
 */
package net.lordedex.net;

import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.lordedex.Vanilla;

/** Wraps each {@link Parcel} in a Minecraft {@link CustomPacketPayload}. */
public final class Post {

    /**
     * Only static helpers and nested records live here, so the constructor is private and no
     * instance is ever made.
     */
    private Post() {}

    /** Declares the channel a family travels on. */
    private static <W extends CustomPacketPayload> CustomPacketPayload.Type<W> type(String path) {
        // The type parameter W lets each record's TYPE field be typed to that record without a
        // cast. Every record in this class passes a different path string, 31 in all, so no two
        // envelopes share a channel.
        return new CustomPacketPayload.Type<>(Vanilla.id(path));
    }

    /** Builds a stream codec for an envelope around the given {@link Parcel} wire codec. */
    private static <P extends Parcel, W extends CustomPacketPayload> StreamCodec<FriendlyByteBuf, W> codec(
            Wire<P> wire, Function<P, W> wrap, Function<W, P> unwrap) {
        // The encoder unwraps the envelope to its parcel and writes it through the wire codec, and
        // the decoder reads a parcel and wraps it. `wrap` and `unwrap` must undo each other, so
        // that a body sent and read back comes out the same.
        return StreamCodec.of(
                (buffer, envelope) -> wire.write(buffer, unwrap.apply(envelope)),
                buffer -> wrap.apply(wire.read(buffer)));
    }

    /** As {@link #codec} but a framed family writes its retained bytes, encoding once per relay wave. */
    private static <P extends Parcel, W extends CustomPacketPayload> StreamCodec<FriendlyByteBuf, W> sealedCodec(
            Wire<P> wire, Function<P, W> wrap, Function<W, P> unwrap, Function<W, byte[]> bytes) {
        // The decoder is the same as in `codec`. Only the encoder differs, because it may write
        // bytes the sender computed earlier instead of calling the wire codec.
        return StreamCodec.of(
                (buffer, envelope) -> {
                    // `bytes` reads the record's written component. It is filled by Sealed.of
                    // inside `of` and is null on any envelope built by this codec's decoder.
                    byte[] written = bytes.apply(envelope);
                    // Stored bytes are copied into the buffer raw, and the receiver parses them
                    // with wire.read. They must therefore have exactly the layout that wire.write
                    // gives for the same body, or the receiver reads a corrupt packet. A null
                    // array, as on a decoded envelope that is sent on again, falls back to
                    // encoding the body afresh.
                    if (written != null) buffer.writeBytes(written);
                    else wire.write(buffer, unwrap.apply(envelope));
                },
                buffer -> wrap.apply(wire.read(buffer)));
    }

    /** Wraps a {@link Parcel} in its envelope. */
    public static CustomPacketPayload of(Parcel parcel) {
        // A pattern switch over the parcel's runtime type, with 31 cases and one envelope class
        // per case. A null parcel matches no case and makes the switch throw NullPointerException,
        // not IllegalArgumentException. The sealed families encode their body here, when the
        // envelope is made, not later when the packet is written.
        return switch (parcel) {
            case PolisPayloads.ContractAction body -> new ContractAction(body);
            case PolisPayloads.MarketAction body -> new MarketAction(body);
            case PolisPayloads.GroupAction body -> new GroupAction(body);
            case PolisPayloads.LandAction body -> new LandAction(body);
            case PolisPayloads.SimpleAction body -> new SimpleAction(body);
            // Sealed.of keys its memo by object identity while a Sealed.during wave is open.
            // Wrapping the same Sync instance again in that wave, for example once per viewer,
            // returns the same array without encoding twice. Outside a wave each call encodes anew
            // and nothing is kept.
            case PolisPayloads.Sync body -> new Sync(body, Sealed.of(body));
            // Same eager capture as Sync. An equal but distinct LandBook object still misses the
            // identity memo and is encoded again.
            case PolisPayloads.LandBook body -> new LandBook(body, Sealed.of(body));
            case PolisPayloads.ContractBook body -> new ContractBook(body, Sealed.of(body));
            case PolisPayloads.Grace body -> new Grace(body);
            case PolisPayloads.Meter body -> new Meter(body);
            case PolisPayloads.Quarry body -> new Quarry(body);
            case PolisPayloads.Hunted body -> new Hunted(body);
            case PolisPayloads.Notice body -> new Notice(body);
            case PolisPayloads.InboxPage body -> new InboxPage(body);
            case PolisPayloads.Statement body -> new Statement(body);
            case PolisPayloads.Stock body -> new Stock(body);
            case PolisPayloads.History body -> new History(body);
            // Profile is the fourth and last family wrapped with pre-computed bytes. Every case
            // after it gets a single-field envelope.
            case PolisPayloads.Profile body -> new Profile(body, Sealed.of(body));
            case PolisPayloads.DarkMarket body -> new DarkMarket(body);
            case PolisPayloads.Lots body -> new Lots(body);
            case PolisPayloads.OilIndex body -> new OilIndex(body);
            case PolisPayloads.SeepPoints body -> new SeepPoints(body);
            case PolisPayloads.Freight body -> new Freight(body);
            case PolisPayloads.Evidence body -> new Evidence(body);
            case PolisPayloads.DayBook body -> new DayBook(body);
            case PolisPayloads.LogSessions body -> new LogSessions(body);
            case PolisPayloads.LogSession body -> new LogSession(body);
            case PolisPayloads.BlockHistory body -> new BlockHistory(body);
            case PolisPayloads.LogAccess body -> new LogAccess(body);
            case PolisPayloads.RestoreStatus body -> new RestoreStatus(body);
            case PolisPayloads.RestorePreview body -> new RestorePreview(body);
            // Any Parcel type without a case above lands here. A new parcel therefore needs both a
            // record in this class and a case in this switch before it can be sent. The message
            // names the parcel's channel to show which one was missing.
            default -> throw new IllegalArgumentException("no envelope for " + parcel.channel());
        };
    }

    /**
     * A single-field envelope. Its CODEC round-trips the body through
     * PolisPayloads.ContractAction.CODEC and adds no bytes of its own.
     */
    public record ContractAction(PolisPayloads.ContractAction body)
            implements CustomPacketPayload {
        /**
         * TYPE and CODEC are static and do not depend on each other, so the order they are set up
         * in does not matter.
         */
        public static final CustomPacketPayload.Type<ContractAction> TYPE = Post.type("contract_action");
        public static final StreamCodec<FriendlyByteBuf, ContractAction> CODEC =
                codec(PolisPayloads.ContractAction.CODEC, ContractAction::new, ContractAction::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Same shape as ContractAction, on its own channel and with the market parcel's codec.
     */
    public record MarketAction(PolisPayloads.MarketAction body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MarketAction> TYPE = Post.type("market_action");
        public static final StreamCodec<FriendlyByteBuf, MarketAction> CODEC =
                codec(PolisPayloads.MarketAction.CODEC, MarketAction::new, MarketAction::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record GroupAction(PolisPayloads.GroupAction body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<GroupAction> TYPE = Post.type("group_action");
        public static final StreamCodec<FriendlyByteBuf, GroupAction> CODEC =
                codec(PolisPayloads.GroupAction.CODEC, GroupAction::new, GroupAction::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record LandAction(PolisPayloads.LandAction body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<LandAction> TYPE = Post.type("land_action");
        public static final StreamCodec<FriendlyByteBuf, LandAction> CODEC =
                codec(PolisPayloads.LandAction.CODEC, LandAction::new, LandAction::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * SimpleAction is the last action envelope. From Sync onward the records carry data sent the
     * other way by `of`.
     */
    public record SimpleAction(PolisPayloads.SimpleAction body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SimpleAction> TYPE = Post.type("simple_action");
        public static final StreamCodec<FriendlyByteBuf, SimpleAction> CODEC =
                codec(PolisPayloads.SimpleAction.CODEC, SimpleAction::new, SimpleAction::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * `written` holds bytes pre-encoded by Sealed.of, or null. Because this component is an array,
     * the record's generated equals and hashCode compare it by reference, not by content.
     */
    public record Sync(
            PolisPayloads.Sync body,
            byte[] written)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Sync> TYPE = Post.type("sync");
        /**
         * The decode lambda passes null bytes, so a Sync received from the network always goes
         * back through the wire codec if it is ever written again.
         */
        public static final StreamCodec<FriendlyByteBuf, Sync> CODEC =
                sealedCodec(PolisPayloads.Sync.CODEC, body -> new Sync(body, null), Sync::body, Sync::written);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record LandBook(
            PolisPayloads.LandBook body,
            byte[] written)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<LandBook> TYPE = Post.type("land_book");
        /**
         * Same sealed pattern as Sync, with LandBook's own body codec and bytes accessor.
         */
        public static final StreamCodec<FriendlyByteBuf, LandBook> CODEC =
                sealedCodec(PolisPayloads.LandBook.CODEC, body -> new LandBook(body, null), LandBook::body, LandBook::written);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ContractBook(
            PolisPayloads.ContractBook body,
            byte[] written)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ContractBook> TYPE = Post.type("contract_book");
        /**
         * The fourth argument must be this record's own accessor. Passing another family's bytes
         * would write a body under the wrong channel.
         */
        public static final StreamCodec<FriendlyByteBuf, ContractBook> CODEC =
                sealedCodec(PolisPayloads.ContractBook.CODEC, body -> new ContractBook(body, null), ContractBook::body, ContractBook::written);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Grace(PolisPayloads.Grace body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Grace> TYPE = Post.type("grace");
        /**
         * Grace and the records after it, except Profile, are plain envelopes built with `codec`
         * and never reuse stored bytes.
         */
        public static final StreamCodec<FriendlyByteBuf, Grace> CODEC =
                codec(PolisPayloads.Grace.CODEC, Grace::new, Grace::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Meter(PolisPayloads.Meter body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Meter> TYPE = Post.type("meter");
        public static final StreamCodec<FriendlyByteBuf, Meter> CODEC =
                codec(PolisPayloads.Meter.CODEC, Meter::new, Meter::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Records are declared here in a different order from the cases in `of`. That is harmless,
     * because each record is chosen by type, not by position.
     */
    public record Hunted(PolisPayloads.Hunted body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Hunted> TYPE = Post.type("hunted");
        public static final StreamCodec<FriendlyByteBuf, Hunted> CODEC =
                codec(PolisPayloads.Hunted.CODEC, Hunted::new, Hunted::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Quarry(PolisPayloads.Quarry body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Quarry> TYPE = Post.type("quarry");
        public static final StreamCodec<FriendlyByteBuf, Quarry> CODEC =
                codec(PolisPayloads.Quarry.CODEC, Quarry::new, Quarry::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Notice(PolisPayloads.Notice body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Notice> TYPE = Post.type("notice");
        public static final StreamCodec<FriendlyByteBuf, Notice> CODEC =
                codec(PolisPayloads.Notice.CODEC, Notice::new, Notice::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record InboxPage(PolisPayloads.InboxPage body)
            implements CustomPacketPayload {
        /**
         * The channel path is "inbox", not a name derived from the record, so anything matching on
         * the path must use that string.
         */
        public static final CustomPacketPayload.Type<InboxPage> TYPE = Post.type("inbox");
        public static final StreamCodec<FriendlyByteBuf, InboxPage> CODEC =
                codec(PolisPayloads.InboxPage.CODEC, InboxPage::new, InboxPage::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Statement(PolisPayloads.Statement body)
            implements CustomPacketPayload {
        /**
         * Statement travels on the "statement" channel and round-trips through its parcel's codec
         * in the same way as the other plain envelopes.
         */
        public static final CustomPacketPayload.Type<Statement> TYPE = Post.type("statement");
        public static final StreamCodec<FriendlyByteBuf, Statement> CODEC =
                codec(PolisPayloads.Statement.CODEC, Statement::new, Statement::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Stock(PolisPayloads.Stock body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Stock> TYPE = Post.type("stock");
        public static final StreamCodec<FriendlyByteBuf, Stock> CODEC =
                codec(PolisPayloads.Stock.CODEC, Stock::new, Stock::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record History(PolisPayloads.History body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<History> TYPE = Post.type("history");
        public static final StreamCodec<FriendlyByteBuf, History> CODEC =
                codec(PolisPayloads.History.CODEC, History::new, History::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Profile(
            PolisPayloads.Profile body,
            byte[] written)
            implements CustomPacketPayload {
        /**
         * Profile's channel is set up like the others. Only its CODEC differs, because it is built
         * with `sealedCodec`.
         */
        public static final CustomPacketPayload.Type<Profile> TYPE = Post.type("profile");
        /**
         * As with Sync, a Profile decoded here has null bytes, while one from `of` carries the
         * array that Sealed.of produced for that exact body object.
         */
        public static final StreamCodec<FriendlyByteBuf, Profile> CODEC =
                sealedCodec(PolisPayloads.Profile.CODEC, body -> new Profile(body, null), Profile::body, Profile::written);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Freight(PolisPayloads.Freight body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Freight> TYPE = Post.type("freight");
        /**
         * Freight is a plain envelope. Even when it is sent inside a Sealed.during wave, this
         * class encodes its body again for every send.
         */
        public static final StreamCodec<FriendlyByteBuf, Freight> CODEC =
                codec(PolisPayloads.Freight.CODEC, Freight::new, Freight::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record SeepPoints(PolisPayloads.SeepPoints body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SeepPoints> TYPE = Post.type("seep_points");
        /**
         * SeepPoints follows the plain envelope pattern. Its body is written only through
         * PolisPayloads.SeepPoints.CODEC.
         */
        public static final StreamCodec<FriendlyByteBuf, SeepPoints> CODEC =
                codec(PolisPayloads.SeepPoints.CODEC, SeepPoints::new, SeepPoints::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record OilIndex(PolisPayloads.OilIndex body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OilIndex> TYPE = Post.type("oil_index");
        public static final StreamCodec<FriendlyByteBuf, OilIndex> CODEC =
                codec(PolisPayloads.OilIndex.CODEC, OilIndex::new, OilIndex::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Lots(PolisPayloads.Lots body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Lots> TYPE = Post.type("lots");
        public static final StreamCodec<FriendlyByteBuf, Lots> CODEC =
                codec(PolisPayloads.Lots.CODEC, Lots::new, Lots::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record DarkMarket(PolisPayloads.DarkMarket body)
            implements CustomPacketPayload {
        /**
         * The path uses snake case, "dark_market", like the other multi-word channels in this
         * class.
         */
        public static final CustomPacketPayload.Type<DarkMarket> TYPE = Post.type("dark_market");
        public static final StreamCodec<FriendlyByteBuf, DarkMarket> CODEC =
                codec(PolisPayloads.DarkMarket.CODEC, DarkMarket::new, DarkMarket::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Evidence(PolisPayloads.Evidence body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Evidence> TYPE = Post.type("evidence");
        public static final StreamCodec<FriendlyByteBuf, Evidence> CODEC =
                codec(PolisPayloads.Evidence.CODEC, Evidence::new, Evidence::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record DayBook(PolisPayloads.DayBook body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<DayBook> TYPE = Post.type("day_book");
        /**
         * DayBook is wrapped without pre-encoded bytes, so each send pays for a full write of its
         * body.
         */
        public static final StreamCodec<FriendlyByteBuf, DayBook> CODEC =
                codec(PolisPayloads.DayBook.CODEC, DayBook::new, DayBook::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record LogSessions(PolisPayloads.LogSessions body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<LogSessions> TYPE = Post.type("log_sessions");
        /**
         * Note that "log_sessions" and "log_session" below are separate channels, with separate
         * record types and codecs.
         */
        public static final StreamCodec<FriendlyByteBuf, LogSessions> CODEC =
                codec(PolisPayloads.LogSessions.CODEC, LogSessions::new, LogSessions::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record LogSession(PolisPayloads.LogSession body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<LogSession> TYPE = Post.type("log_session");
        public static final StreamCodec<FriendlyByteBuf, LogSession> CODEC =
                codec(PolisPayloads.LogSession.CODEC, LogSession::new, LogSession::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record BlockHistory(PolisPayloads.BlockHistory body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<BlockHistory> TYPE = Post.type("block_history");
        /**
         * BlockHistory round-trips only through its parcel's wire codec. The envelope adds no
         * framing of its own.
         */
        public static final StreamCodec<FriendlyByteBuf, BlockHistory> CODEC =
                codec(PolisPayloads.BlockHistory.CODEC, BlockHistory::new, BlockHistory::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record LogAccess(PolisPayloads.LogAccess body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<LogAccess> TYPE = Post.type("log_access");
        /**
         * LogAccess uses the same shape as the other log envelopes, each on its own distinct path.
         */
        public static final StreamCodec<FriendlyByteBuf, LogAccess> CODEC =
                codec(PolisPayloads.LogAccess.CODEC, LogAccess::new, LogAccess::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record RestoreStatus(PolisPayloads.RestoreStatus body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RestoreStatus> TYPE = Post.type("restore_status");
        /**
         * RestoreStatus and RestorePreview are matched separately in `of`, so each parcel type
         * reaches only its own channel.
         */
        public static final StreamCodec<FriendlyByteBuf, RestoreStatus> CODEC =
                codec(PolisPayloads.RestoreStatus.CODEC, RestoreStatus::new, RestoreStatus::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record RestorePreview(PolisPayloads.RestorePreview body)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RestorePreview> TYPE = Post.type("restore_preview");
        /**
         * The last record in this class. A new envelope added below it also needs a matching case
         * in `of`.
         */
        public static final StreamCodec<FriendlyByteBuf, RestorePreview> CODEC =
                codec(PolisPayloads.RestorePreview.CODEC, RestorePreview::new, RestorePreview::body);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
