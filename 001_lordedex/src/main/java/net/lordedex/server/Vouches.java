package net.lordedex.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.post.Link;
import net.lordedex.reputation.TrustProfile;

/**
 * Vouches between players. A vouch is offered, and binds only once the person vouched for accepts
 * it; the voucher may withdraw it at any time. A voucher must be seasoned and not on the same side
 * as the person vouched for, and a stored vouch only counts while that still holds.
 */
public final class Vouches {

    private final MinecraftServer server;
    private final PolisState state;

    public Vouches(MinecraftServer server, PolisState state) {
        this.server = server;
        this.state = state;
    }

    /**
     * Offer a vouch to a named person.
     *
     * @param actor the player offering the vouch.
     * @param targetName the name of the person being vouched for, online players first.
     */
    public Result offer(ServerPlayer actor, String targetName) {
        UUID target = personNamed(targetName);
        if (target == null) return Result.fail("polis.err.unknown_party", targetName);
        if (target.equals(actor.getUUID())) return Result.fail("polis.err.self_vouch");
        long now = System.currentTimeMillis();
        // Refusals get the target and the clock figures so the message can say what is required.
        String refused = voiceRefusal(actor.getUUID(), target, now);
        if (refused != null) {
            return Result.fail(refused,
                    targetName,
                    Presence.clocks().seasonedSeconds() / 3600L,
                    Presence.clocks().seasonedMillis() / (1000L * 60 * 60 * 24),
                    Trust.playedHours(state, actor.getUUID()));
        }
        // The target's profile is created if absent, with no name supplied.
        TrustProfile them = state.profile(target, null); // materialise the profile
        // An accepted vouch blocks a new offer. A pending offer is overwritten by put below.
        if (them.vouchers().containsKey(actor.getUUID())) {
            return Result.fail("polis.err.already_vouched", targetName);
        }
        String name = actor.getGameProfile().getName();
        // Only a new offer that was not said recently notifies the target; a repeat only refreshes
        // the stored name.
        if (them.vouchOffers().put(actor.getUUID(), name) == null
                && !Herald.saidRecently(actor.getUUID(), "vouch|" + target)) {
            Herald.tell(target, ChatFormatting.GOLD, Link.player(actor.getUUID()), "polis.chat.vouch_offered", name);
        }
        return Result.ok("polis.msg.vouch_offered", them.name());
    }

    /**
     * Accept a vouch offered by the named voucher.
     *
     * @param actor the player accepting the vouch.
     * @param voucherName the name of the offered vouch's voucher.
     */
    public Result accept(ServerPlayer actor, String voucherName) {
        TrustProfile mine = state.profile(actor.getUUID(), actor.getGameProfile().getName());
        UUID voucher = offerer(mine, voucherName);
        if (voucher == null) return Result.fail("polis.err.no_vouch_offer", voucherName);
        // Checked again: standing may have changed since the offer was made.
        String refused = voiceRefusal(voucher, actor.getUUID(), System.currentTimeMillis());
        if (refused != null) {
            // A refused offer is discarded, so the voucher must offer again once eligible.
            mine.vouchOffers().remove(voucher);
            return Result.fail(refused, mine.name());
        }
        // The name stored at offer time is the one recorded on the vouch.
        String name = mine.vouchOffers().remove(voucher);
        mine.vouchers().put(voucher, name);
        // Both sides are written: the target's vouchers and the voucher's vouchedFor.
        state.profile(voucher, name).vouchedFor().put(actor.getUUID(), mine.name());
        Herald.cry(Herald.both(voucher, actor.getUUID()),
                ChatFormatting.GOLD, Link.player(actor.getUUID()), "polis.chat.vouch", name, mine.name());
        return Result.ok("polis.msg.vouch_accepted", name);
    }

    /**
     * Decline a vouch offered by the named voucher.
     *
     * @param actor the player declining the vouch.
     * @param voucherName the name of the voucher.
     */
    public Result decline(ServerPlayer actor, String voucherName) {
        TrustProfile mine = state.profile(actor.getUUID(), actor.getGameProfile().getName());
        UUID voucher = offerer(mine, voucherName);
        if (voucher == null) return Result.fail("polis.err.no_vouch_offer", voucherName);
        mine.vouchOffers().remove(voucher);
        return Result.ok("polis.msg.vouch_declined", voucherName);
    }

    /**
     * Withdraw a pending offer or an accepted vouch for the named person.
     *
     * @param actor the voucher.
     * @param targetName the name of the person vouched for.
     */
    public Result withdraw(ServerPlayer actor, String targetName) {
        UUID target = personNamed(targetName);
        // Unlike offer, withdraw never creates a profile for the target.
        TrustProfile them = target == null ? null : state.profiles.get(target);
        if (them == null) return Result.fail("polis.err.unknown_party", targetName);
        UUID me = actor.getUUID();
        // A pending offer is withdrawn first and silently. Only an accepted vouch notifies both
        // parties.
        if (them.vouchOffers().remove(me) != null) return Result.ok("polis.msg.vouch_offer_withdrawn", them.name());
        if (them.vouchers().remove(me) == null) return Result.fail("polis.err.not_vouched", them.name());
        TrustProfile mine = state.profile(me, actor.getGameProfile().getName());
        mine.vouchedFor().remove(target);
        Herald.tell(target,
                ChatFormatting.GOLD,
                Link.player(me),
                "polis.chat.vouch_withdrawn",
                mine.name(),
                them.name());
        Herald.tell(me,
                ChatFormatting.GOLD,
                Link.player(target),
                "polis.chat.vouch_withdrawn",
                mine.name(),
                them.name());
        return Result.ok("polis.msg.vouch_withdrawn", them.name());
    }

    /**
     * The subset of {@code profile}'s vouches that currently count. Vouches that do not count are
     * left out here without being removed.
     *
     * @param state the shared state.
     * @param profile the profile to read.
     * @param now milliseconds now.
     */
    public static Map<UUID, String> counted(PolisState state, TrustProfile profile, long now) {
        Map<UUID, String> shown = new LinkedHashMap<>();
        if (profile == null || profile.player() == null) return shown;
        for (var voucher : profile.vouchers().entrySet()) {
            // Every stored vouch is tested again at read time, so one can stop or resume counting
            // without being stored anew.
            if (counts(state, voucher.getKey(), profile.player(), now)) shown.put(voucher.getKey(), voucher.getValue());
        }
        return shown;
    }

    /**
     * Whether a vouch counts: the voucher is seasoned now and neither party is on the other's side.
     *
     * @param state the shared state.
     * @param voucher the vouching player.
     * @param target the player vouched for.
     * @param now when, in milliseconds.
     */
    static boolean counts(PolisState state, UUID voucher, UUID target, long now) {
        return Trust.seasoned(state, voucher, now) && !state.sameSide(voucher, target)
                && !state.sameSide(target, voucher);
    }

    /** Why {@code voucher} cannot vouch for {@code target} right now, or null when they can. */
    private String voiceRefusal(UUID voucher, UUID target, long now) {
        if (!Trust.seasoned(state, voucher, now)) return "polis.err.vouch_unseasoned";
        if (state.sameSide(voucher, target) || state.sameSide(target, voucher)) return "polis.err.vouch_same_side";
        return null;
    }

    private static UUID offerer(TrustProfile mine, String name) {
        // The first matching offer in map order wins.
        for (var offer : mine.vouchOffers().entrySet())
            if (Naming.same(offer.getValue(), name)) return offer.getKey();
        return null;
    }

    /** An online player by name first, else the most recently seen profile with that name. */
    private UUID personNamed(String name) {
        // Names are trimmed, and a null or blank name matches no one.
        String wanted = name == null ? "" : name.trim();
        if (wanted.isEmpty()) return null;
        ServerPlayer online = server == null ? null : server.getPlayerList().getPlayerByName(wanted);
        if (online != null) return online.getUUID();
        UUID best = null;
        long newest = Long.MIN_VALUE;
        for (TrustProfile profile : state.profiles.values()) {
            if (profile.player() == null || profile.name() == null) continue;
            // Of profiles sharing a name, the most recently seen wins; on a tie, the first met is
            // kept.
            if (Naming.same(profile.name(), wanted) && profile.lastSeen() > newest) {
                newest = profile.lastSeen();
                best = profile.player();
            }
        }
        return best;
    }
}
