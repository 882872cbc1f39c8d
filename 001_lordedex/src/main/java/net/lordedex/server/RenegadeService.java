package net.lordedex.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongPredicate;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.lordedex.Vanilla;
import net.lordedex.group.Group;
import net.lordedex.land.Title;
import net.lordedex.law.Badge;
import net.lordedex.law.Catch;
import net.lordedex.law.Hex;
import net.lordedex.law.HuntRule;
import net.lordedex.law.Mark;
import net.lordedex.law.RenegadeKind;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.Term;
import net.lordedex.money.Currency;

/**
 * Tracks the Marks against Renegades, the bounties put on them, and the Reapers who hunt them.
 */
public final class RenegadeService {
    private final MinecraftServer server;
    private final PolisState state;
    private final LandService land;
    private final LedgerService ledger;
    private final Feud feud = new Feud();

    /**
     * This holds the set of wanted people at the last tick, compared in tick to detect changes.
     */
    private Set<UUID> was = Set.of();

    /** The Reaper term the flags were last cleared in. */
    private long flagTerm;

    public RenegadeService(MinecraftServer server, PolisState state, LandService land,
                           LedgerService ledger) {
        this.server = server;
        this.state = state;
        this.land = land;
        this.ledger = ledger;
        this.flagTerm = state.reapers.term();
    }

    private boolean seatHere() {
        for (UUID seat : state.reapers.seats().keySet()) {
            if (Presence.online(seat)) return true;
        }
        return false;
    }

    public void struck(UUID hitter, UUID victim, long now) {
        feud.struck(hitter, victim, now);
    }

    /** Whether this strike counts as aimed, so it keeps a feud live. */
    public static boolean aimed(float amount, boolean blast, boolean thorns, boolean unaimed) {
        return Feud.aimed(amount, blast, thorns, unaimed);
    }

    public void fell(UUID who) {
        feud.forget(who);
    }

    /** Judges a killing: lawful, defended, or murder. */
    public Killing verdict(UUID hand, UUID slain, long now) {
        // A missing party or a self-kill is judged WRONG. killed() then ignores self-kills on its
        // own.
        if (hand == null || slain == null || hand.equals(slain)) return Killing.WRONG;
        boolean seat = state.reapers.seated(hand);
        boolean kin = shareBody(hand, slain);
        boolean creditor = false;
        for (Mark mark : state.marks.values()) {
            // All Marks are scanned with no early exit. The flag is set if the killer is creditor
            // on any standing Mark against the slain.
            creditor |= slain.equals(mark.offender()) && hand.equals(mark.creditor())
                    && mark.standing(now);
        }
        if (HuntRule.lawful(hot(slain, now), inFlight(slain), bloodOwed(slain, now) > 0,
                seat, kin, creditor)) return Killing.LAWFUL;
        // DEFENDED means the slain opened the feud against this killer. Any other unlawful killing
        // is murder.
        return feud.opened(slain, hand, now) ? Killing.DEFENDED : Killing.WRONG;
    }

    /** How a killing is judged; only a wrong one marks the killer. */
    public enum Killing {
        /** The killer had lawful cause. */
        LAWFUL,
        /** The slain opened the fight. */
        DEFENDED,
        /** Plain murder. */
        WRONG
    }

    /** A player was killed. A wrong killing puts a blood Mark on the killer. */
    public boolean killed(ServerPlayer killer, LivingEntity slain, Killing verdict, long now) {
        // Only player victims count, and a self-kill never marks anyone.
        if (!(slain instanceof ServerPlayer dead) || killer.getUUID().equals(dead.getUUID())) return false;
        UUID slainId = dead.getUUID();
        // Any death ends the slain's feud, whatever the verdict.
        feud.forget(slainId);
        if (verdict != Killing.WRONG) return false;
        int index = Currency.index(state.standard());
        // The count of live Marks is taken before the new Mark is stored, so a first offence gives
        // seen 0 and RenegadeKind.step(0).
        int seen = liveMarksAgainst(killer.getUUID(), now).size();
        RenegadeKind.Step step = RenegadeKind.step(seen);
        // Without a land service every killing counts as witnessed and carries the full blood
        // debt.
        boolean witnessed = land == null || land.answersFor(dead);
        // The post-increment gives this Mark the current id and advances the counter for the next
        // one.
        Mark mark = new Mark(state.nextMarkId++, killer.getUUID(), killer.getGameProfile().getName(),
                slainId, dead.getGameProfile().getName(), RenegadeKind.BLOOD,
                witnessed ? RenegadeKind.BLOOD.debt(index) : 0, step.bounty(index), now, step.window(),
                LandService.dimensionOf(dead.level()), dead.chunkPosition().x, dead.chunkPosition().z,
                seen, seatHere());
        mark.sides(bodiesOf(killer.getUUID()), bodiesOf(slainId));
        state.marks.put(mark.id(), mark);
        // The new Mark must show at once in names() and inFlight(), not after the second turns.
        stale();
        state.counted("marks", now);
        Milestones.award(killer, Milestone.RENEGADE_MARKED);
        if (witnessed) {
            Herald.tell(dead.getUUID(), ChatFormatting.RED, "", "polis.entry.killed_by",
                    mark.offenderName(), Currency.format(mark.owed()));
            Herald.tell(killer.getUUID(), ChatFormatting.RED, "", "polis.entry.killed",
                    mark.creditorName(), Currency.format(mark.owed()));
        } else {
            // An unwitnessed killing carries no blood debt, so no amount is named.
            Herald.tell(dead.getUUID(), ChatFormatting.RED, "", "polis.entry.killed_by_dark",
                    mark.offenderName());
            Herald.tell(killer.getUUID(), ChatFormatting.RED, "", "polis.entry.killed_dark",
                    mark.creditorName());
        }
        // The window is in minutes for the message. For example, 1,800,000 ms gives "30".
        String window = String.valueOf(step.window() / 60000L);
        if (witnessed) {
            Herald.chat(killer.getUUID(), ChatFormatting.RED, "polis.chat.renegade_now",
                    Currency.format(mark.owed()), Badge.RENEGADE.mark(), window);
        } else {
            Herald.chat(killer.getUUID(), ChatFormatting.RED, "polis.chat.renegade_now_dark",
                    Badge.RENEGADE.mark(), window);
        }
        // Every seated Reaper hears of the hunt; repeat offenders are cried to everyone.
        for (UUID seat : state.reapers.seats().keySet()) {
            Herald.chat(seat, ChatFormatting.GOLD, "polis.chat.hunt_begun", mark.offenderName(),
                    new Hex(0, 0, step.cell()).across(), untilSighting(now));
        }
        // Reaching the top rung cries a manhunt. Any earlier repeat cries the offence number
        // including this one: with seen 1 the cry says 2.
        if (seen >= RenegadeKind.top()) {
            Herald.cry(java.util.List.of(), ChatFormatting.DARK_RED, "",
                    "polis.chat.manhunt", mark.offenderName());
        } else if (seen > 0) {
            Herald.cry(java.util.List.of(), ChatFormatting.RED, "", "polis.chat.hunt_cry",
                    mark.offenderName(), seen + 1, String.valueOf(step.window() / 60000L));
        }
        return true;
    }

    /** Outlaws someone for a sentence given in minutes. */
    public void outlaw(UUID who, String name, int minutes, long now) {
        outlaw(who, name, minutes, null, "", now);
    }

    /** Outlaws someone, naming {@code home} as the Mark's creditor when one is given. */
    public void outlaw(UUID who, String name, int minutes, UUID home, String homeName, long now) {
        int already = liveMarksAgainst(who, now).size();
        RenegadeKind.Step step = RenegadeKind.step(already);
        Mark mark = new Mark(state.nextMarkId++, who, name, home,
                home == null ? "" : homeName, RenegadeKind.OUTLAW, 0, step.bounty(Currency.index(state.standard())),
                now, Math.max(1, minutes) * 60000L, "", 0, 0, already, seatHere());
        // An offline offender's Mark starts paused.
        if (server == null || server.getPlayerList().getPlayer(who) == null) mark.pause(now);
        state.marks.put(mark.id(), mark);
        stale();
        state.counted("sentences", now);
        Herald.tell(who, ChatFormatting.RED, "", "polis.chat.outlawed", minutes, Badge.RENEGADE.mark());
        for (UUID seat : state.reapers.seats().keySet()) {
            Herald.chat(seat, ChatFormatting.GOLD, "polis.chat.hunt_begun", name,
                    new Hex(0, 0, step.cell()).across(), untilSighting(now));
        }
    }

    /** Puts a bounty on a hunted Renegade, paid from a purse the actor may draw on. */
    public Result fund(ServerPlayer actor, UUID offender, UUID party, int amount, long now) {
        if (offender == null || liveMarksAgainst(offender, now).isEmpty())
            return Result.fail("polis.err.no_such_renegade");
        if (!hot(offender, now)) return Result.fail("polis.err.hunt_over");
        if (amount <= 0) return Result.fail("polis.err.bad_amount");
        // The minimum scales with the standard's index. For example, a minimum of 5 coins at index
        // 100 is 500.
        int least = Presence.clocks().bountyMinCoin() * Currency.index(state.standard());
        if (amount < least) return Result.fail("polis.err.bounty_least", Currency.format(least));
        // The purse must be the actor's own or a group's the actor binds.
        if (party == null || !(actor.getUUID().equals(party) || mayDraw(actor, party)))
            return Result.fail("polis.err.bounty_party");
        String name = nameOf(offender, java.util.List.of());
        // Payment comes first, so a failed payment leaves the bounty untouched.
        if (!Purse.pay(state, actor, party, amount, "polis.move.bounty_put", name))
            return Result.fail("polis.err.no_coin");
        // Repeat stakes from one party add up. The linked map keeps backers in the order they
        // first paid.
        state.bounties.computeIfAbsent(offender, k -> new java.util.LinkedHashMap<>())
                .merge(party, amount, Integer::sum);
        // The cry is held back if this backer raised it recently.
        String backer = state.groups.containsKey(party) ? state.groups.get(party).name()
                : actor.getGameProfile().getName();
        // Cries are held back per backer and per offender, but the stake is still recorded.
        if (!Herald.saidRecently(party, "bounty|" + offender)) {
            Herald.cry(java.util.List.of(offender), ChatFormatting.GOLD, "", "polis.chat.bounty_raised",
                    backer, Currency.format(amount), name);
            Herald.chatAll(ChatFormatting.GOLD, "polis.chat.bounty_stands", name,
                    Currency.format(pool(offender)));
        }
        return Result.ok("polis.msg.bounty_put", Currency.format(amount), name);
    }

    /**
     * Takes back the bounty money on a Renegade that the actor put up or may draw on, while the
     * Renegade is offline.
     */
    public Result withdraw(ServerPlayer actor, UUID offender, long now) {
        if (offender == null || !state.bounties.containsKey(offender))
            return Result.fail("polis.err.no_stake");
        // No withdrawing while the Renegade is online.
        if (Presence.online(offender)) return Result.fail("polis.err.stake_head_here");
        var backers = state.bounties.get(offender);
        String name = nameOf(offender, java.util.List.of());
        int returned = 0;
        // The keys are copied because matching backers are removed inside the loop.
        for (UUID backer : new ArrayList<>(backers.keySet())) {
            if (!(actor.getUUID().equals(backer) || mayDraw(actor, backer))) continue;
            int amount = backers.remove(backer);
            // What cannot be credited is kept for the backer instead.
            if (!Purse.credit(state, backer, amount, "polis.move.bounty_back", name))
                Purse.keep(state, backer, amount);
            // The returned amount includes money that could only be kept rather than credited.
            returned += amount;
        }
        // An emptied map is dropped so the containsKey test and tick no longer see this Renegade.
        if (backers.isEmpty()) state.bounties.remove(offender);
        if (returned <= 0) return Result.fail("polis.err.no_stake");
        Herald.cry(java.util.List.of(offender), ChatFormatting.GRAY, "",
                "polis.chat.bounty_withdrawn", actor.getGameProfile().getName(),
                Currency.format(returned), name);
        return Result.ok("polis.msg.bounty_withdrawn", Currency.format(returned), name);
    }

    /** The part of the bounty on this Renegade that the reader put up or may draw on. */
    private int stake(UUID reader, UUID offender) {
        if (reader == null) return 0;
        int total = 0;
        for (Map.Entry<UUID, Integer> backer : state.bounties.getOrDefault(offender, Map.of()).entrySet()) {
            Group body = state.groups.get(backer.getKey());
            // A reader's stake counts their own backing plus that of every group they bind.
            if (reader.equals(backer.getKey()) || (body != null && body.canBind(reader))) {
                total += backer.getValue();
            }
        }
        return total;
    }

    /** Whether this member can draw on that body's purse for a bounty: only those who bind it. */
    private boolean mayDraw(ServerPlayer actor, UUID party) {
        Group body = state.groups.get(party);
        return body != null && body.canBind(actor.getUUID());
    }

    /** The bounty money that is waiting on a Renegade, in whichever hands put it there. */
    public int pool(UUID offender) {
        int total = 0;
        for (int amount : state.bounties.getOrDefault(offender, Map.of()).values()) total += amount;
        return total;
    }

    /** Pays a catch out of the pool and closes the account. */
    private void payPool(UUID offender, String offenderName, UUID reaper) {
        int total = pool(offender);
        if (total <= 0) return;
        // The pool is removed only once the Reaper is credited. On failure refund removes it and
        // repays each backer.
        if (Purse.credit(state, reaper, total, "polis.move.bounty_pool", offenderName)) {
            state.bounties.remove(offender);
            Herald.tell(reaper, ChatFormatting.GOLD, "", "polis.entry.bounty_pool", offenderName,
                    Currency.format(total));
            return;
        }
        // The Reaper cannot take it, so the backers get their money back.
        refund(offender, offenderName);
    }

    /** Returns every backer's stake on this Renegade. */
    private void refund(UUID offender, String offenderName) {
        // The map is removed first, so a second refund finds nothing and pays no one twice.
        Map<UUID, Integer> backers = state.bounties.remove(offender);
        if (backers == null) return;
        for (var backer : backers.entrySet()) {
            if (!Purse.credit(state, backer.getKey(), backer.getValue(),
                    "polis.move.bounty_back", offenderName))
                Purse.keep(state, backer.getKey(), backer.getValue());
            Herald.tell(backer.getKey(), ChatFormatting.GRAY, "", "polis.entry.bounty_back",
                    offenderName, Currency.format(backer.getValue()));
        }
    }

    /**
     * Someone logged off: their live Marks pause, and a fight they were in is dropped and
     * cried to everyone else.
     */
    public boolean left(UUID who, long now) {
        // Marks are paused before the feud is dropped. The cry goes only to others and only if a
        // fight was live.
        boolean moved = hold(who, now);
        if (feud.fighting(who, now)) {
            feud.forget(who);
            Herald.cry(List.of(who), ChatFormatting.GRAY, "", "polis.chat.left_mid_fight",
                    nameOf(who, List.of()));
        }
        return moved;
    }

    /** Pauses every live Mark someone holds; returns whether anything actually stopped running. */
    public boolean hold(UUID who, long now) {
        boolean moved = false;
        for (Mark mark : state.marks.values()) {
            // Only live Marks are paused. The |= still calls pause on every one, so all pause even
            // after the first returns true.
            if (who.equals(mark.offender()) && mark.live(now)) moved |= mark.pause(now);
        }
        if (moved) stale();
        return moved;
    }

    /**
     * Pauses the Marks of everyone offline, from when they were last seen if that is known and
     * earlier than now.
     */
    public boolean restore(long now) {
        boolean moved = false;
        for (Mark mark : state.marks.values()) {
            UUID who = mark.offender();
            if (who == null || Presence.online(who)) continue;
            long seen = Presence.lastSeen(who);
            // The pause dates from the last-seen time when it is known and in the past. A
            // last-seen of 0 or a future time pauses from now.
            moved |= mark.pause(seen > 0 && seen < now ? seen : now);
        }
        if (moved) stale();
        return moved;
    }

    /** Resumes every Mark a returning offender holds. */
    public boolean joined(UUID who, long now) {
        boolean moved = false;
        for (Mark mark : state.marks.values()) {
            // All of the offender's Marks are offered a resume, not only live ones. Mark decides
            // which actually move.
            if (who.equals(mark.offender())) moved |= mark.resume(now);
        }
        // Arrivals are read at the next look, without waiting for the minute to turn.
        arrivals.add(who);
        if (moved) stale();
        return moved;
    }

    private final Set<UUID> arrivals = new java.util.HashSet<>();

    /** A player fell. Kills by a Reaper or a creditor may catch the Mark and collect from the dead. */
    public boolean died(ServerPlayer dead, ServerPlayer felledBy, long now) {
        UUID quarry = dead.getUUID();
        feud.forget(quarry);
        // Dying by one's own hand is treated as having no killer at all.
        ServerPlayer killer = felledBy != null && felledBy.getUUID().equals(quarry) ? null : felledBy;
        UUID hand = killer == null ? null : killer.getUUID();
        boolean kin = hand != null && shareBody(hand, quarry);
        boolean seat = hand != null && state.reapers.seated(hand);
        // A Reaper from the quarry's own group does not count as a Reaper here.
        boolean reaper = seat && !kin;
        // Flight collection is only tried for a Reaper outside the quarry's groups. It runs before
        // the Marks are read and happens even when no Mark is owed.
        boolean moved = reaper && collectFlight(dead, killer, now);
        List<Mark> owed = liveMarksAgainst(quarry, now);
        if (owed.isEmpty()) return moved;
        // Whether the quarry was hunted before this death.
        boolean hunted = hot(quarry, now);

        // The last sighting decides, through HuntRule, whether this death ends a Mark.
        Hex.Sighting reading = sightings.get(quarry);
        long readAt = reading == null ? 0 : reading.at();
        boolean caught = false;
        boolean creditorEnded = false;
        boolean took = false;
        // The Marks this death ends; only an ended hunt pays the Reaper's bounty.
        List<Mark> chased = new ArrayList<>();
        for (Mark mark : owed) {
            boolean mine = hand != null && hand.equals(mark.creditor());
            // A Mark can only be ended while hot. A quarry with no sighting passes readAt 0 to
            // HuntRule.
            if (mark.hot(now) && HuntRule.ends(seat, kin, mine, readAt, mark.at())) {
                mark.caught(now);
                chased.add(mark);
                caught = true;
                creditorEnded |= mine;
            }
        }
        for (Mark mark : owed) {
            boolean mine = hand != null && hand.equals(mark.creditor());
            // Frozen Marks are under defence, so neither blood debt nor bounty is taken from them.
            // Anyone other than a Reaper or that Mark's creditor collects nothing.
            if (!(reaper || mine) || mark.frozen()) continue;
            // A Reaper or the creditor collects the blood debt from the quarry's purse.
            int reach = Purse.balance(state, quarry);
            // This takes no more than is owed and nothing from a negative balance. For example,
            // owed 300 with a balance of 120 takes 120.
            int taking = Math.min(mark.owed(), Math.max(0, reach));
            if (taking > 0 && Purse.canReceive(state, mark.creditor(), taking)
                    && Purse.transfer(state, quarry, mark.creditor(), taking,
                    mark.offenderName(), mark.creditorName())) {
                mark.settle(taking);
                took = true;
                Herald.tell(mark.creditor(), ChatFormatting.GREEN, "",
                        mine ? "polis.entry.blood_avenged" : "polis.entry.blood_collected",
                        mark.offenderName(), Currency.format(taking), killer.getGameProfile().getName());
            }
            // The bounty is paid only on a Mark this death ended; a creditor's own kill pays it
            // only once the farm guard has passed since the killing.
            if (reaper && chased.contains(mark) && (!mine || now - mark.at() >= FARM_GUARD_MILLIS)) {
                // A flagged Reaper takes a larger fee.
                int fee = Math.min(mark.bounty() * (flagged(hand) ? FLAG_SHARE : 1),
                        Purse.balance(state, quarry));
                if (fee > 0 && Purse.transfer(state, quarry, hand, fee,
                        mark.offenderName(), killer.getGameProfile().getName())) {
                    Milestones.award(killer, Milestone.BOUNTY_COLLECTED);
                    Herald.tell(hand, ChatFormatting.GOLD, "", "polis.entry.bounty",
                            mark.offenderName(), Currency.format(fee));
                }
            }
        }

        if (caught) {
            stale();
            caught(hand, quarry, now);
            Herald.cry(Herald.both(hand, quarry), ChatFormatting.GOLD, "", "polis.chat.caught_cry",
                    killer.getGameProfile().getName(), dead.getGameProfile().getName());
            // HuntRule decides who may take the pool; it pays out once no Mark is still hot.
            if (!HuntRule.poolTo(seat, kin, creditorEnded)) {
                Herald.chat(hand, ChatFormatting.GRAY, "polis.chat.kin_no_catch",
                        dead.getGameProfile().getName());
            } else if (!hot(quarry, now)) {
                payPool(quarry, dead.getGameProfile().getName(), hand);
            }
            if (!Inventories.fitStack(killer, Vanilla.head(dead.getGameProfile())))
                Herald.chat(hand, ChatFormatting.GRAY, "polis.chat.trophy_no_room", dead.getGameProfile().getName());
        }
        if (took) {
            Herald.chat(quarry, ChatFormatting.RED, "polis.chat.collected_from",
                    killer.getGameProfile().getName());
        } else if (caught) {
            Herald.chat(quarry, ChatFormatting.RED,
                    bloodOwed(quarry, now) > 0 ? "polis.chat.caught_broke" : "polis.chat.caught_clear",
                    killer.getGameProfile().getName());
        } else if (hunted) {
            Herald.chat(quarry, ChatFormatting.GRAY, "polis.chat.death_ends_nothing");
        }
        return caught || took || moved;
    }

    /** Records a catch and prunes catches that are no longer kept. */
    private void caught(UUID hand, UUID quarry, long now) {
        state.catches.add(new Catch(hand, quarry, now, state.reapers.term()));
        state.counted("catches", now);
        // Catches past HuntRule's keeping time are pruned on every new catch, as well as in tick.
        state.catches.removeIf(took -> !HuntRule.kept(took.at(), now));
        stale();
    }

    /**
     * A Reaper's kill of someone in flight collects their land arrears and breached contract
     * terms, at most once per catch window.
     */
    private boolean collectFlight(ServerPlayer dead, ServerPlayer killer, long now) {
        UUID quarry = dead.getUUID();
        // Flight is collected at most once per catch window. The time is stored before collecting,
        // so a second death in the same window does nothing.
        if (!inFlight(quarry)
                || !HuntRule.flightCatchDue(state.flightCaught.getOrDefault(quarry, 0L), now))
            return false;
        state.flightCaught.put(quarry, now);

        // Land arrears first, then collectible contract terms.
        int took = land.collectArrears(dead);
        for (Contract contract : state.contracts.values()) {
            for (Term term : contract.terms()) {
                if (quarry.equals(term.debtor())
                        && CourtService.collectible(contract, term, now))
                    took += ledger.collectBreached(contract, term, dead, term.remaining());
            }
        }

        UUID hand = killer.getUUID();
        caught(hand, quarry, now);
        Herald.cry(Herald.both(hand, quarry), ChatFormatting.GOLD, "", "polis.chat.caught_cry",
                killer.getGameProfile().getName(), dead.getGameProfile().getName());
        if (took > 0) Herald.chat(quarry, ChatFormatting.RED, "polis.chat.flight_collected",
                killer.getGameProfile().getName(), Currency.format(took));

        // The Reaper also takes a first-rung bounty from the quarry's purse.
        int share = Math.min(RenegadeKind.first().bounty(Currency.index(state.standard())),
                Purse.balance(state, quarry));
        if (share > 0 && Purse.transfer(state, quarry, hand, share,
                dead.getGameProfile().getName(), killer.getGameProfile().getName())) {
            Milestones.award(killer, Milestone.BOUNTY_COLLECTED);
            Herald.tell(hand, ChatFormatting.GOLD, "", "polis.entry.bounty",
                    dead.getGameProfile().getName(), Currency.format(share));
        }
        if (!Inventories.fitStack(killer, Vanilla.head(dead.getGameProfile())))
            Herald.chat(hand, ChatFormatting.GRAY, "polis.chat.trophy_no_room",
                    dead.getGameProfile().getName());
        return true;
    }

    /** A hand's record, read from marks and catches so it never has to be kept in step. */
    public record Record(int killings, int caught) {}

    public Record record(UUID who) {
        return records().getOrDefault(who, NO_RECORD);
    }

    private static final Record NO_RECORD = new Record(0, 0);

    /** How long after a killing the creditor's own catch starts paying the bounty. */
    private static final long FARM_GUARD_MILLIS = 3_600_000L;

    /** Everyone's record, cached with the rest of the once-a-second refresh. */
    public Map<UUID, Record> records() {
        refresh(System.currentTimeMillis());
        return recorded;
    }

    /** Rebuilt with the same cadence as everything else derived from the registers. */
    private Map<UUID, Record> countRecords() {
        // Slot 0 counts blood Marks still in the register, whether paid or not. Slot 1 counts
        // catches still kept.
        Map<UUID, int[]> counts = new HashMap<>();
        for (Mark mark : state.marks.values()) {
            if (mark.offender() != null && mark.kind() == RenegadeKind.BLOOD)
                counts.computeIfAbsent(mark.offender(), k -> new int[2])[0]++;
        }
        for (Catch took : state.catches) {
            if (took.quarry() != null)
                counts.computeIfAbsent(took.quarry(), k -> new int[2])[1]++;
        }
        Map<UUID, Record> out = new HashMap<>();
        for (var entry : counts.entrySet())
            out.put(entry.getKey(), new Record(entry.getValue()[0], entry.getValue()[1]));
        return out;
    }

    /** Someone's hunt summary for their own sheet. */
    public record Hunt(int killings, int caught, int outlasted, int live, int owed, int pool) {}

    public Hunt huntOf(UUID who, long now) {
        Record record = record(who);
        int outlasted = 0;
        for (Mark mark : state.marks.values()) if (who.equals(mark.offender()) && mark.outlasted()) outlasted++;
        return new Hunt(record.killings(), record.caught(), outlasted,
                liveMarksAgainst(who, now).size(), bloodOwed(who, now), pool(who));
    }

    /** Whether both are members of one group. */
    private boolean shareBody(UUID one, UUID other) {
        for (Group body : state.groups.values())
            if (body.isMember(one) && body.isMember(other)) return true;
        return false;
    }

    /** A Reaper's catches this term: total catches, and the most taken from any one quarry. */
    public record Tally(int caught, int repeats) {}

    public Tally tally(UUID reaper) {
        long term = state.reapers.term();
        Map<UUID, Integer> each = new LinkedHashMap<>();
        int caught = 0;
        for (Catch took : state.catches) {
            if (took.term() == term && reaper.equals(took.reaper())) {
                caught++;
                each.merge(took.quarry(), 1, Integer::sum);
            }
        }
        int repeats = 0;
        // Repeats is the most catches of a single quarry. For example, catches of A, A and B give
        // caught 3 and repeats 2.
        for (int times : each.values()) repeats = Math.max(repeats, times);
        return new Tally(caught, repeats);
    }

    /** Whether someone has a hot Mark, owes blood, or is in flight. */
    public boolean marked(UUID who, long now) {
        return hot(who, now) || bloodOwed(who, now) > 0 || inFlight(who);
    }

    public int bloodOwed(UUID who, long now) {
        int owed = 0;
        for (Mark mark : state.marks.values()) {
            if (who.equals(mark.offender()) && mark.standing(now)) owed += mark.owed();
        }
        return owed;
    }

    /** Ids of every group this person belongs to. */
    private java.util.List<UUID> bodiesOf(UUID person) {
        java.util.List<UUID> bodies = new ArrayList<>();
        for (Group body : state.groups.values()) if (body.isMember(person)) bodies.add(body.id());
        return bodies;
    }

    /** Live Marks against someone, oldest first. */
    public java.util.List<Mark> liveMarksAgainst(UUID who, long now) {
        java.util.List<Mark> mine = new ArrayList<>();
        for (Mark mark : state.marks.values()) if (who.equals(mark.offender()) && mark.live(now)) mine.add(mark);
        mine.sort((a, b) -> Long.compare(a.at(), b.at()));
        return mine;
    }

    /** Standing Marks against someone, oldest first. */
    public java.util.List<Mark> marksAgainst(UUID who, long now) {
        java.util.List<Mark> mine = new ArrayList<>();
        for (Mark mark : state.marks.values()) if (who.equals(mark.offender()) && mark.standing(now)) mine.add(mark);
        mine.sort((a, b) -> Long.compare(a.at(), b.at()));
        return mine;
    }

    public long clearsAt(UUID who, long now) {
        // A clearing time is the latest hot end, and the lapse time of standing Marks. It is 0
        // with no live Marks or while in flight.
        long clears = 0;
        for (Mark mark : liveMarksAgainst(who, now)) {
            clears = Math.max(clears, mark.hotUntil());
            if (mark.standing(now)) clears = Math.max(clears, mark.lapseAt());
        }
        // Flight has no clearing time.
        return inFlight(who) ? 0 : clears;
    }

    /** Whether someone online is fleeing their debts, as of the last refresh. */
    public boolean inFlight(UUID who) {
        refresh(System.currentTimeMillis());
        return fleeing.contains(who);
    }

    /** Title owners and contract debtors who owe at least the derelict mark. */
    private Set<UUID> debtors(long now) {
        // The derelict threshold is applied to each title's debt alone, while collectible contract
        // terms are summed per debtor before the test.
        int mark = LandService.derelictDebt(Currency.index(state.standard()));
        Set<UUID> out = new java.util.HashSet<>();
        for (Title title : state.titles.values())
            if (title.owner() != null && title.debt() >= mark) out.add(title.owner());

        Map<UUID, Integer> owed = new HashMap<>();
        for (Contract contract : state.contracts.values())
            for (Term term : contract.terms())
                if (term.debtor() != null && CourtService.collectible(contract, term, now))
                    owed.merge(term.debtor(), term.remaining(), Integer::sum);
        for (var entry : owed.entrySet())
            if (entry.getValue() >= mark) out.add(entry.getKey());
        return out;
    }

    // Derived from the registers and the player list, rebuilt at most once a second.
    private long cachedSecond = -1;
    private Set<UUID> owing = Set.of();
    private Set<UUID> fleeing = Set.of();
    private Map<UUID, Integer> named = Map.of();

    /** Forces the next refresh to rebuild. */
    private void stale() {
        // Minus one never matches a real second, so the next refresh always rebuilds.
        cachedSecond = -1;
    }

    private void refresh(long now) {
        // Results are cached per whole second. For example, now 12,345 and 12,999 both fall in
        // second 12 and share one rebuild.
        long second = now / 1000L;
        if (second == cachedSecond) return;
        cachedSecond = second;
        owing = debtors(now);
        // HuntRule decides which online players are fleeing.
        Set<UUID> running = new java.util.HashSet<>();
        long grace = Presence.clocks().flightGraceSeconds();
        if (server != null && land != null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                UUID who = player.getUUID();
                if (HuntRule.fleeing(!land.answersFor(player), owing.contains(who),
                        state.owingSeconds.getOrDefault(who, 0L), grace,
                        state.flightNoticed.containsKey(who))) running.add(who);
            }
        }
        fleeing = running;

        Map<UUID, Integer> out = new LinkedHashMap<>();
        // Only live Marks name someone, and a Mark counts its debt only while standing. Fleeing
        // players are listed with 0 owed if no Mark named them.
        for (Mark mark : state.marks.values()) if (mark.live(now))
            out.merge(mark.offender(), mark.standing(now) ? mark.owed() : 0, Integer::sum);
        for (UUID who : running) out.putIfAbsent(who, 0);
        named = Collections.unmodifiableMap(out);
        recorded = Collections.unmodifiableMap(countRecords());
    }

    private Map<UUID, Record> recorded = Map.of();

    private long owingCountedAt;

    /**
     * Adds to each online debtor's owing clock, at most five seconds per call, and warns them
     * once the grace is reached.
     */
    private boolean countOwing(long now) {
        // The first call counts one second; after that the step is the whole seconds since the
        // last call, clamped to 0..5. A 12 s gap adds 5, and an 800 ms gap adds 0. The clock is
        // reset on every call, so calls under a second apart add nothing.
        long step = owingCountedAt <= 0L ? 1L : Math.min(5L, Math.max(0L, (now - owingCountedAt) / 1000L));
        owingCountedAt = now;
        // This reads the owing set from the last refresh, so refresh must run first, as tick does.
        // Clocks of anyone no longer owing are dropped, so a debtor who pays and later owes again
        // starts from zero.
        boolean moved = state.owingSeconds.keySet().removeIf(who -> !owing.contains(who));
        // Notices of those who no longer owe are dropped, so a new debt warns again.
        moved |= state.flightNoticed.keySet().removeIf(who -> !owing.contains(who));
        if (server == null || step <= 0L) return moved;
        long grace = Presence.clocks().flightGraceSeconds();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID who = player.getUUID();
            if (!owing.contains(who)) continue;
            long seconds = state.owingSeconds.merge(who, step, Long::sum);
            if (seconds >= grace && !state.flightNoticed.containsKey(who)) {
                state.flightNoticed.put(who, now);
                Herald.tell(who, ChatFormatting.RED, "", "polis.entry.flight_warned",
                        String.valueOf(grace / 3600L));
                moved = true;
            }
        }
        return moved;
    }

    /** Pays Blood Debt owed by the person making the payment. */
    public boolean pay(ServerPlayer payer, long now) {
        java.util.List<Mark> mine = marksAgainst(payer.getUUID(), now);
        if (mine.isEmpty()) return false;
        boolean moved = false;
        for (Mark mark : mine) {
            // Each Mark is paid from what the payer can reach right now.
            int reach = Purse.reachOf(state, payer, payer.getUUID());
            if (reach <= 0) break;
            int paying = Math.min(mark.owed(), reach);
            // Payment stops at the first Mark that cannot be paid, so older Marks are always paid
            // before newer ones.
            if (paying <= 0 || !Purse.canReceive(state, mark.creditor(), paying)
                    || !Purse.pay(state, payer, payer.getUUID(), paying, "polis.move.blood", mark.creditorName()))
                break;
            Purse.credit(state, mark.creditor(), paying, "polis.move.blood_paid", mark.offenderName());
            mark.settle(paying);
            moved = true;
            stale();
            state.counted("paid", now);
            Milestones.award(payer, Milestone.BLOOD_PAID);
            Herald.tell(mark.creditor(), ChatFormatting.GREEN, "", "polis.entry.blood_paid",
                    mark.offenderName(), Currency.format(paying));
        }
        return moved;
    }

    /**
     * Pays the offender's standing, unfrozen Marks from an amount arriving for them. Returns
     * what was taken.
     */
    public int settleFromArrival(UUID offender, int available, long now) {
        int left = available;
        for (Mark mark : marksAgainst(offender, now)) {
            // Frozen Marks are skipped, and a Mark that fails moves on to the next, unlike pay(),
            // which stops.
            if (mark.frozen()) continue;
            int paying = Math.min(mark.owed(), left);
            if (paying <= 0) break;
            if (mark.creditor() == null || !Purse.canReceive(state, mark.creditor(), paying)
                    || !Purse.take(state, offender, paying, "polis.move.blood", mark.creditorName()))
                continue;
            Purse.credit(state, mark.creditor(), paying, "polis.move.blood_paid", mark.offenderName());
            mark.settle(paying);
            left -= paying;
            state.counted("paid", now);
            Herald.tell(mark.creditor(), ChatFormatting.GREEN, "", "polis.entry.blood_paid",
                    mark.offenderName(), Currency.format(paying));
        }
        // This returns what was taken. For example, 500 available with 300 settled returns 300.
        return available - left;
    }

    /** Periodic upkeep of Marks, bounties, catches, flags and Reaper seats. */
    public boolean tick(long now) {
        // The cache is forced stale so a tick always rebuilds, even inside a second already
        // refreshed.
        stale();
        refresh(now);
        boolean moved = countOwing(now);
        boolean seatHere = seatHere();
        for (Mark mark : state.marks.values()) {
            // A hot, running Mark counts as hunted once any Reaper is online.
            if (seatHere && mark.hot(now) && !mark.paused() && !mark.hunted()) {
                mark.watched();
                moved = true;
            }
            // A defence not heard within a week lapses.
            if (mark.frozen() && now - mark.frozenAt() > 604_800_000L
                    && (beingHeard == null || !beingHeard.test(mark.id()))) {
                mark.thaw(now, Presence.online(mark.offender()));
                if (mark.creditor() != null)
                    Herald.tell(mark.creditor(), ChatFormatting.GRAY, "", "polis.entry.defence_lapsed",
                            mark.offenderName());
                moved = true;
            }
        }
        for (Mark mark : state.marks.values()) if (mark.outlastedNow(now)) {
            Milestones.award(server, mark.offender(), Milestone.OUTLASTED);
            if (mark.rung() >= RenegadeKind.top())
                Milestones.award(server, mark.offender(), Milestone.MANHUNT_SURVIVED);
            moved = true;
        }
        // Archived Marks are removed only after the outlasted awards above have read them.
        moved |= state.marks.values().removeIf(mark -> mark.archived(now));

        // Bounties go back to their backers once the hunt has cooled or HuntRule sends the pool home.
        long away = Presence.clocks().bountyReturnMillis();
        // The keys are copied because refund removes entries from the bounties map.
        for (UUID offender : new ArrayList<>(state.bounties.keySet())) {
            // A bounty stays only while its Renegade is hot and HuntRule does not send the pool
            // home. Otherwise every backer is refunded.
            if (hot(offender, now)
                    && !HuntRule.poolGoesHome(Presence.online(offender), Presence.awayFor(offender, now), away))
                continue;
            refund(offender, nameOf(offender, java.util.List.of()));
            moved = true;
        }

        moved |= state.flightCaught.values().removeIf(at -> HuntRule.flightCatchDue(at, now));
        moved |= state.catches.removeIf(took -> !HuntRule.kept(took.at(), now));

        // The seats are copied because unseat changes the map. A seated Reaper who is marked loses
        // the seat.
        for (java.util.UUID seat : new ArrayList<>(state.reapers.seats().keySet())) {
            if (marked(seat, now)) {
                String name = state.reapers.seats().get(seat);
                // The name is read before the seat is emptied.
                if (state.reapers.unseat(seat)) {
                    moved = true;
                    Herald.cry(java.util.List.of(seat), ChatFormatting.RED, "", "polis.chat.reaper_unseated",
                            name == null ? "" : name);
                }
            }
        }
        // A new Reaper term clears every flag.
        if (state.reapers.term() != flagTerm) {
            flagTerm = state.reapers.term();
            moved |= !state.flags.isEmpty();
            state.flags.clear();
        }
        // Flags are dropped for those no longer seated.
        moved |= state.flags.removeIf(seat -> !state.reapers.seated(seat));
        // Flag sightings of anyone whose flag is gone are dropped, so declared() stops showing
        // them.
        flagSightings.keySet().removeIf(seat -> !state.flags.contains(seat));
        if (moved) stale();
        // A change in who is wanted counts as a change.
        Set<UUID> renegades = new HashSet<>(names(now).keySet());
        if (!renegades.equals(was)) { was = renegades; moved = true; }
        return moved;
    }

    /** Everyone currently wanted, with the blood they owe. */
    public Map<UUID, Integer> names(long now) {
        refresh(now);
        return named;
    }

    /**
     * Most-wanted rows, one per wanted person, fields separated by semicolons; the reader's own
     * stake and whether blood is owed to them are included when a reader is given.
     */
    public java.util.List<String> rows(UUID reader, long now) {
        java.util.List<String> rows = new java.util.ArrayList<>();
        Map<UUID, Integer> owed = names(now);
        for (var entry : owed.entrySet()) {
            UUID who = entry.getKey();
            java.util.List<Mark> mine = marksAgainst(who, now);
            // With no standing Marks, since is now and lapse is 0. The lapse comes from the newest
            // standing Mark.
            long since = mine.isEmpty() ? now : mine.get(0).at();
            long lapse = mine.isEmpty() ? 0 : mine.get(mine.size() - 1).lapseAt();
            // Field order is read by position. The online field is inverted: 0 when online and 1
            // when offline.
            rows.add(who + ";" + Naming.clean(nameOf(who, mine)) + ";" + entry.getValue() + ";"
                    + since + ";" + lapse + ";" + clearsAt(who, now) + ";" + pool(who) + ";"
                    + (hot(who, now) ? 1 : 0) + ";" + (owedTo(reader, who, now) ? 1 : 0) + ";"
                    + lead(who, now) + ";" + (Presence.online(who) ? 0 : 1) + ";" + stake(reader, who) + ";"
                    + (answered(who, now) ? 1 : 0));
        }
        return rows;
    }

    /**
     * The sighting rows this person may see. Empty once after there stops being anything to
     * show, then null.
     */
    public List<String> quarryFor(UUID actor, long now) {
        look(now);
        boolean seated = state.reapers.seated(actor);
        List<String> rows = new ArrayList<>();
        Map<UUID, Integer> owed = names(now);
        for (var seen : sightings.values()) {
            // Unseated readers see only manhunted quarries and those who wronged them.
            if (!seated && !manhunted(seen.who(), now) && !wronged(actor, seen.who(), now)) continue;
            rows.add(seen.who() + ";" + Naming.clean(nameOf(seen.who(), List.of())) + ";"
                    + owed.getOrDefault(seen.who(), 0) + ";" + seen.dimension() + ";"
                    + seen.cell().row() + ";" + (now - seen.at()) / 1000 + ";0");
        }
        if (seated) {
            // A Reaper sees only their own declared row. A marked player sees every flagged
            // Reaper.
            for (String row : declared(now)) if (row.startsWith(actor + ";")) rows.add(row);
        } else if (marked(actor, now)) {
            rows.addAll(declared(now));
        }
        if (!rows.isEmpty()) {
            shown.add(actor);
            return rows;
        }
        // This returns the rows, or an empty list once after the last rows were shown so the
        // reader can clear, then null.
        return shown.remove(actor) ? List.of() : null;
    }

    /** Whether this offender owes standing blood to the creditor. */
    private boolean owedTo(UUID creditor, UUID offender, long now) {
        if (creditor == null) return false;
        for (Mark mark : state.marks.values()) {
            if (offender.equals(mark.offender()) && creditor.equals(mark.creditor())
                    && mark.standing(now)) return true;
        }
        return false;
    }

    private boolean wronged(UUID victim, UUID offender, long now) {
        if (victim == null) return false;
        for (Mark mark : state.marks.values()) {
            if (offender.equals(mark.offender()) && mark.wrongs(victim, now)) return true;
        }
        return false;
    }

    /** Raises or lowers a seated Reaper's flag, and cries it to everyone. */
    public Result flag(ServerPlayer actor) {
        UUID hand = actor.getUUID();
        if (!state.reapers.seated(hand)) return Result.fail("polis.err.not_a_reaper");
        // Set.add returns false when the flag is already up, which turns this into a toggle.
        boolean up = state.flags.add(hand);
        if (!up) state.flags.remove(hand);
        Herald.cry(java.util.List.of(), up ? ChatFormatting.GOLD : ChatFormatting.GRAY, "",
                up ? "polis.chat.flag_up" : "polis.chat.flag_down", actor.getGameProfile().getName());
        return Result.ok(up ? "polis.msg.flag_up" : "polis.msg.flag_down");
    }

    /** Bounty multiplier for a flagged Reaper. */
    public static final int FLAG_SHARE = 2;

    public Result forgive(ServerPlayer actor, UUID offender, long now) {
        UUID hand = actor.getUUID();
        List<Mark> mine = new ArrayList<>();
        for (Mark mark : state.marks.values()) {
            if (hand.equals(mark.creditor()) && mark.standing(now)
                    && (offender == null || offender.equals(mark.offender()))) mine.add(mark);
        }
        if (mine.isEmpty()) return Result.fail("polis.err.nothing_to_forgive");
        for (Mark mark : mine) {
            // Forgiving settles the whole remaining debt of each matching Mark. A null offender
            // forgives all of the actor's standing Marks.
            mark.settle(mark.owed());
            Herald.cry(List.of(), ChatFormatting.GRAY, "", "polis.chat.blood_forgiven",
                    actor.getGameProfile().getName(), mark.offenderName());
        }
        stale();
        return Result.ok("polis.msg.blood_forgiven", mine.size());
    }

    /**
     * Answers blood debts instead of paying them: each answered Mark freezes and is sent to
     * the bench to be heard.
     */
    public Result defend(ServerPlayer actor, UUID creditor, long now) {
        List<Mark> answered = new ArrayList<>();
        for (Mark mark : marksAgainst(actor.getUUID(), now)) {
            // Only blood Marks with a creditor can be answered.
            if (mark.kind() != RenegadeKind.BLOOD || mark.creditor() == null || mark.frozen()) continue;
            if (creditor == null || creditor.equals(mark.creditor())) answered.add(mark);
        }
        if (answered.isEmpty()) return Result.fail("polis.err.nothing_to_answer");
        for (Mark mark : answered) {
            mark.freeze(now);
            Herald.cry(Herald.both(actor.getUUID(), mark.creditor()), ChatFormatting.GOLD, "",
                    "polis.chat.blood_answered", mark.offenderName(), mark.creditorName());
            // The bench may be unset, in which case the Mark stays frozen until tick lapses it.
            if (bench != null) bench.accept(mark);
        }
        stale();
        return Result.ok("polis.msg.blood_answered", answered.size());
    }

    private Consumer<Mark> bench;

    /** Sets where answered Marks are sent. */
    public void answers(Consumer<Mark> sink) {
        bench = sink;
    }

    private LongPredicate beingHeard;

    /** Sets the check for Marks currently being heard; those do not lapse. */
    public void beingHeard(LongPredicate pending) {
        beingHeard = pending;
    }

    /** Every frozen Mark. */
    public java.util.List<Mark> answered() {
        java.util.List<Mark> out = new java.util.ArrayList<>();
        for (Mark mark : state.marks.values()) if (mark.frozen()) out.add(mark);
        return out;
    }

    /** Whether someone has a standing Mark frozen while it is answered. */
    private boolean answered(UUID who, long now) {
        for (Mark mark : state.marks.values())
            if (who.equals(mark.offender()) && mark.frozen() && mark.standing(now)) return true;
        return false;
    }

    public boolean ruled(long markId, boolean held, long now) {
        Mark mark = state.marks.get(markId);
        // Only a frozen Mark can be ruled on, so a second ruling returns false.
        if (mark == null || !mark.frozen()) return false;
        // A held answer clears the debt.
        if (held) mark.settle(mark.owed());
        mark.thaw(now, Presence.online(mark.offender()));
        stale();
        Herald.cry(Herald.both(mark.offender(), mark.creditor()), ChatFormatting.GOLD, "",
                held ? "polis.chat.answer_held" : "polis.chat.answer_refused",
                mark.offenderName(), mark.creditorName());
        return true;
    }

    public boolean flagged(UUID who) {
        return state.flags.contains(who);
    }

    /** Sighting rows for flagged, seated Reapers, marked so they are not taken for quarries. */
    private java.util.List<String> declared(long now) {
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (var seen : flagSightings.values()) {
            if (!state.flags.contains(seen.who()) || !state.reapers.seated(seen.who())) continue;
            String name = state.reapers.seats().getOrDefault(seen.who(), "");
            rows.add(seen.who() + ";" + Naming.clean(name) + ";0;" + seen.dimension() + ";"
                    + seen.cell().row() + ";" + (now - seen.at()) / 1000 + ";1");
        }
        return rows;
    }

    private final Map<UUID, Hex.Sighting> flagSightings = new LinkedHashMap<>();
    private final Set<UUID> shown = new java.util.HashSet<>();

    private static final long INTEL_BEAT = 60_000L;

    /** Whether a hot Mark against someone has reached the top rung. */
    private boolean manhunted(UUID who, long now) {
        for (Mark mark : state.marks.values()) {
            if (who.equals(mark.offender()) && mark.hot(now) && mark.rung() >= RenegadeKind.top())
                return true;
        }
        return false;
    }

    /**
     * Reads every hot quarry and flagged Reaper once a minute; within the same minute only
     * those who have just arrived are read.
     */
    private void look(long now) {
        // Full reads happen once a minute. Within the minute only new arrivals who are hot are
        // read. Arrivals are cleared either way.
        long tock = now / INTEL_BEAT;
        if (tock == beat) {
            if (!arrivals.isEmpty() && server != null) {
                for (UUID who : arrivals) {
                    ServerPlayer player = server.getPlayerList().getPlayer(who);
                    if (player != null && hot(who, now)) read(player, now);
                }
            }
            arrivals.clear();
            return;
        }
        beat = tock;
        arrivals.clear();
        // Sightings are kept only for quarries still hot.
        sightings.keySet().removeIf(who -> !hot(who, now));
        flagSightings.clear();
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID who = player.getUUID();
            if (state.flags.contains(who) && state.reapers.seated(who)) {
                flagSightings.put(who, new Hex.Sighting(who, LandService.dimensionOf(player.level()),
                    Hex.of(player.getBlockX(), player.getBlockZ(), RenegadeKind.first().cell()), now));
            }
            if (hot(who, now)) read(player, now);
        }
    }

    /** Records where someone stands, at the cell size their rung gives. */
    private void read(ServerPlayer player, long now) {
        UUID who = player.getUUID();
        sightings.put(who, new Hex.Sighting(who, LandService.dimensionOf(player.level()),
            Hex.of(player.getBlockX(), player.getBlockZ(), cellFor(who, now)), now));
    }

    /** The cell size for someone's current rung. */
    private int cellFor(UUID who, long now) {
        // The live count minus one gives the rung index: one live Mark reads step(0), the same
        // rung killed and outlaw used when that Mark was made with no earlier live Marks.
        return RenegadeKind.step(liveMarksAgainst(who, now).size() - 1).cell();
    }

    /** Seconds until the next minute's sighting. */
    public static int untilSighting(long now) { return (int)((INTEL_BEAT - now % INTEL_BEAT) / 1000); }

    /** What the quarry's watch panel shows. */
    public record Watch(int seconds, int across, String cell) {}

    /**
     * The quarry's own watch: seconds to the next sighting and the cell they stand in. An empty
     * watch once it ends, then null.
     */
    public Watch huntFor(UUID who, long now) {
        // The watch shows while hot and any seat exists, whether online or not, or at the top
        // rung, or when a hot Mark has a creditor.
        if (hot(who, now) && (!state.reapers.seats().isEmpty() || manhunted(who, now)
                || readByAVictim(who, now))) {
            watched.add(who);
            return new Watch(untilSighting(now), cellAcross(who, now), cellRowFor(who, now));
        }
        // This returns an empty watch once after it ends, then null.
        return watched.remove(who) ? new Watch(0, 0, "") : null;
    }

    /** The row of the cell someone stands in, or empty when they are offline. */
    private String cellRowFor(UUID who, long now) {
        ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(who);
        return player == null ? "" : Hex.of(player.getBlockX(), player.getBlockZ(), cellFor(who, now)).row();
    }

    /** Whether a hot Mark against someone has a creditor. */
    private boolean readByAVictim(UUID who, long now) {
        for (Mark mark : state.marks.values())
            if (who.equals(mark.offender()) && mark.hot(now) && mark.creditor() != null) return true;
        return false;
    }

    private final Set<UUID> watched = new java.util.HashSet<>();

    public int cellAcross(UUID who, long now) {
        return new Hex(0, 0, cellFor(who, now)).across();
    }

    public boolean hot(UUID who, long now) {
        for (Mark mark : state.marks.values()) if (who.equals(mark.offender()) && mark.hot(now)) return true;
        return false;
    }

    /** Whether someone holds a Reaper seat. */
    public boolean reaper(UUID who) {
        return state.reapers.seated(who);
    }

    private long beat = -1;

    /** The latest sighting of each hot quarry. */
    private final Map<UUID, Hex.Sighting> sightings = new LinkedHashMap<>();

    /** The newest live Mark's rung, kind and victim, with the hot clock and killings, for a row. */
    private String lead(UUID who, long now) {
        java.util.List<Mark> live = liveMarksAgainst(who, now);
        Mark newest = live.isEmpty() ? null : live.get(live.size() - 1);
        long hotUntil = 0;
        // Only running hot Marks set the hot clock. A paused Mark adds nothing.
        for (Mark mark : live) if (mark.hot(now) && !mark.paused()) hotUntil = Math.max(hotUntil, mark.hotUntil());
        // With no live Mark the row is a flight row at rung 0.
        String kind = newest == null ? RenegadeKind.FLIGHT.name() : newest.kind().name();
        String victim = newest != null && newest.kind() == RenegadeKind.BLOOD
                ? Naming.clean(newest.creditorName()) : "";
        return (newest == null ? 0 : newest.rung()) + ";" + kind + ";" + hotUntil + ";" + victim
                + ";" + record(who).killings();
    }

    /** A name for someone: from their Marks first, else from the online player. */
    private String nameOf(UUID who, java.util.List<Mark> live) {
        // The name comes from the oldest live Mark, then from any Mark with a name, then from the
        // online profile, otherwise empty.
        if (!live.isEmpty()) return live.get(0).offenderName();
        for (Mark mark : state.marks.values())
            if (who.equals(mark.offender()) && !mark.offenderName().isEmpty()) return mark.offenderName();
        ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(who);
        return player == null ? "" : player.getGameProfile().getName();
    }
}
