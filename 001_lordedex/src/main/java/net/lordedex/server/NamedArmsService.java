package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.lordedex.api.ArmSighting;
import net.lordedex.api.Armoury;
import net.lordedex.api.DarkZone;
import net.lordedex.api.PolisApi;
import net.lordedex.law.NamedArm;
import net.lordedex.law.NamedArms;

/** Named arms in the live world: drop copies when their triggers fire, and account for them wherever they show. */
public final class NamedArmsService {
    private final MinecraftServer server;
    private final PolisState state;
    /**
     * This is run at most once per call, and only when the register changed.
     */
    private final Runnable moved;

    public NamedArmsService(MinecraftServer server, PolisState state, Runnable moved) {
        this.server = server;
        this.state = state;
        this.moved = moved;
    }

    /**
     * The register is created on first use, so a state that holds none still works. Every access
     * goes through here, so callers never see null.
     */
    private NamedArms.Book book() {
        if (state.namedArms == null) {
            state.namedArms = new NamedArms.Book();
        }
        return state.namedArms;
    }

    /** An entity died: fire the arms issued on killing its type, telling the killer of an unannounced copy. */
    public void killed(LivingEntity victim, ServerPlayer killer) {
        // Only the server side keeps the register.
        if (victim == null || victim.level().isClientSide()) {
            return;
        }
        String id = BuiltInRegistries.ENTITY_TYPE
                .getKey(victim.getType()).toString();
        // Most kills arm nothing: answer that with one lookup.
        if (PolisApi.armoury().issuedBy("kill:" + id).isEmpty()) {
            return;
        }
        // The killer is passed as the player to tell, so a copy that is not announced publicly
        // still reaches the killer privately.
        fire("kill:" + id, NamedArms.killEvent(victim.getType().getDescriptionId()), null,
                LandService.dimensionOf(victim.level()), victim.getX(), victim.getY(), victim.getZ(),
                killer == null ? null : killer.getUUID());
    }

    /** A Dark Zone rift closed: fire the arms issued on its layer. */
    public void riftClosed(ServerLevel level, Vec3 at, int layer) {
        // The layer indexes LAYER_WORDS, so an out-of-range layer fires nothing. Unlike
        // Milestone.layer, this accepts layer 0.
        if (level == null || layer < 0 || layer >= DarkZone.LAYER_WORDS.size()) {
            return;
        }
        fire("rift:" + DarkZone.LAYER_WORDS.get(layer), NamedArms.riftEvent(layer), null,
                LandService.dimensionOf(level), at.x, at.y, at.z);
    }

    /** The heart was stilled: fire the heart arms at the first online party member standing where it is witnessed. */
    public void heartStilled(List<UUID> party) {
        // Members are tried in list order, and the first one who is online and standing where it
        // is witnessed fires. If none qualifies, nothing drops.
        for (UUID member : party) {
            ServerPlayer here = server.getPlayerList().getPlayer(member);
            if (here == null) {
                continue;
            }
            String dimension = LandService.dimensionOf(here.level());
            if (!PolisApi.server().witnessed(dimension, here.getBlockX(), here.getBlockZ())) {
                continue;
            }
            fire("heart", "heart", null, dimension, here.getX(), here.getY(), here.getZ());
            // Returning here fires the trigger only once, however many members qualify.
            return;
        }
    }

    /** Drop the copies issued on a trigger into the world. Returns how many were dropped. */
    public int fire(String trigger, String event, String operator, String dimension,
                    double x, double y, double z) {
        // Public firing never tells anyone privately.
        return fire(trigger, event, operator, dimension, x, y, z, null);
    }

    /**
     * Fire a trigger, and when a dropped copy is not announced publicly, tell
     * the given player privately.
     */
    private int fire(String trigger, String event, String operator, String dimension,
                     double x, double y, double z, UUID told) {
        Armoury armoury = PolisApi.armoury();
        long now = System.currentTimeMillis();
        // Math.floor is used rather than a cast so that negative coordinates land in the right
        // block. For x = -0.5, a cast gives 0 but floor gives -1.
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        int layer = PolisApi.server().layerAt(dimension, bx, bz);
        boolean witnessed = PolisApi.server().witnessed(dimension, bx, bz);
        int set = 0;
        for (String weapon : armoury.issuedBy(trigger)) {
            NamedArm unsaid = null;
            for (NamedArm row : NamedArms.issue(book(), trigger, weapon,
                    armoury.parts(weapon), event, operator, now, layer, witnessed)) {
                // A copy that fails to drop is retracted from the register and not counted, so the
                // register holds only copies that actually fell.
                if (!armoury.drop(weapon, row.serial(), row.part(), dimension, x, y, z)) {
                    NamedArms.retract(book(), row);
                    continue;
                }
                set++;
                if (row.said()) {
                    say(new NamedArms.Seen(row, row.serial(), false, NamedArms.Said.ISSUED));
                } else if (unsaid == null) {
                    unsaid = row;
                }
            }
            if (unsaid != null && told != null) {
                Herald.chat(told, ChatFormatting.GOLD, "polis.chat.arms_fell",
                        name(unsaid), unsaid.serial());
            }
        }
        if (set > 0) {
            moved.run();
        }
        return set;
    }

    /**
     * One sighting pass. Returns each sight's stamp, or null where it has none.
     */
    public List<ArmSighting.Stamp> seen(List<ArmSighting> sightings) {
        List<NamedArms.Sight> sights = new ArrayList<>();
        for (ArmSighting seen : sightings) {
            sights.add(new NamedArms.Sight(seen.weapon(), seen.serial(), seen.holder(), seen.holderName(),
                    PolisApi.server().witnessed(seen.dimension(), seen.x(), seen.z()), seen.wornOut(),
                    PolisApi.server().layerAt(seen.dimension(), seen.x(), seen.z())));
        }
        // A change is detected by comparing the move count before and after, rather than by
        // tracking each step.
        int before = book().moves();
        long now = System.currentTimeMillis();
        // The commission list is fetched once and then used as the predicate for the whole pass.
        List<String> commissions = PolisApi.armoury().issuedBy("commission");
        NamedArms.Pass pass = NamedArms.seen(book(), sights, now, commissions::contains);
        for (NamedArms.Seen line : pass.lines()) {
            say(line);
        }
        List<ArmSighting.Stamp> stamps = new ArrayList<>();
        for (NamedArms.Seen seen : pass.perSight()) {
            // A stamp of 0 or less means none. It is recorded as null rather than skipped, so the
            // list keeps one entry per perSight entry.
            stamps.add(seen.stamp() > 0 ? new ArmSighting.Stamp(seen.stamp(), seen.forged()) : null);
        }
        if (book().moves() != before) {
            moved.run();
        }
        return stamps;
    }

    /** A copy was lost: record it, and say so when its loss is to be announced. */
    public void lost(int serial, String how, String dimension, int x, int z) {
        NamedArm row = NamedArms.lost(book(), serial, how, System.currentTimeMillis(),
                PolisApi.server().witnessed(dimension, x, z));
        if (row == null) {
            return;
        }
        if (row.lostSaid()) {
            say(new NamedArms.Seen(row, 0, false, NamedArms.Said.LOST));
        }
        moved.run();
    }

    /** A copy went into an auction lot: record it silently. */
    public void inLot(int serial, long lot) {
        // A serial of 0 or less is ignored without touching the register.
        if (serial > 0 && NamedArms.inLot(book(), serial, lot) != null) {
            moved.run();
        }
    }

    /** A copy was taken back out of its lot: record it silently. */
    public void outOfLot(int serial) {
        if (serial > 0 && NamedArms.outOfLot(book(), serial) != null) {
            moved.run();
        }
    }

    /** A copy changed hands: record the buyer, and say so when there is something to say. */
    public void sold(int serial, UUID buyer, String buyerName) {
        if (serial <= 0) {
            return;
        }
        NamedArms.Seen line = NamedArms.sold(book(), serial, buyer, buyerName, System.currentTimeMillis());
        if (line == null) {
            return;
        }
        if (line.said() != NamedArms.Said.NOTHING) {
            say(line);
        }
        moved.run();
    }

    /**
     * A copy is kept by a player; recorded only where the spot is witnessed.
     */
    public void kept(int serial, UUID by, String byName, String dimension, int x, int z) {
        // A spot that is not witnessed leaves the register unchanged.
        if (!PolisApi.server().witnessed(dimension, x, z)) {
            return;
        }
        if (NamedArms.kept(book(), serial, by, byName, System.currentTimeMillis())) {
            moved.run();
        }
    }

    /**
     * Whether a commission for this weapon is still open.
     */
    public boolean commissionOpen(String weapon) {
        return NamedArms.commissionOpen(book(), weapon);
    }

    /**
     * A weapon was made on commission: issue it. Returns the copy's serial, or
     * {@code 0} when nothing was issued.
     */
    public int commissioned(String weapon, UUID smith, String smithName,
                            String dimension, int x, int z) {
        // Only weapons issued by commission go any further.
        if (!PolisApi.armoury().issuedBy("commission").contains(weapon)) {
            return 0;
        }
        NamedArms.Seen made = NamedArms.commission(book(),
                new NamedArms.Sight(weapon, 0, smith, smithName,
                        PolisApi.server().witnessed(dimension, x, z), false,
                        PolisApi.server().layerAt(dimension, x, z)),
                System.currentTimeMillis());
        // A null result means nothing was issued: the method returns 0 and moved is not run.
        if (made == null) {
            return 0;
        }
        if (made.said() != NamedArms.Said.NOTHING) {
            say(made);
        }
        moved.run();
        return made.row().serial();
    }

    /** The periodic pass: say what is still unsaid to witnessed players, and announce copies gone quiet. */
    public void tick(long now) {
        int before = book().moves();
        // Only walk the players when some row still has something unsaid.
        boolean waiting = false;
        for (NamedArm row : book().rows()) {
            if (!row.unsaid().isEmpty()) {
                waiting = true;
                break;
            }
        }
        if (waiting) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (PolisApi.server().witnessed(LandService.dimensionOf(player.level()),
                        player.getBlockX(), player.getBlockZ())) {
                    for (NamedArms.Seen line : NamedArms.back(book(), player.getUUID(), now)) {
                        say(line);
                    }
                }
            }
        }
        // Copies that have gone quiet are announced as lost.
        for (NamedArm row : NamedArms.quiet(book(), now)) {
            say(new NamedArms.Seen(row, 0, false, NamedArms.Said.LOST));
        }
        if (book().moves() != before) {
            moved.run();
        }
    }

    /** Void a copy on the register, announcing it when the copy had been announced. */
    public boolean voided(int serial, String operator) {
        NamedArm row = NamedArms.voided(book(), serial);
        if (row == null) {
            return false;
        }
        if (row.said()) {
            Herald.cry(List.of(), ChatFormatting.GRAY,
                    "", "polis.chat.arms_voided", name(row), row.serial(), operator);
        }
        moved.run();
        return true;
    }

    public static Component name(NamedArm row) {
        return Component.translatable(PolisApi.armoury().nameKey(row.weapon()));
    }

    /** Where a copy fell, for chat lines. Each kind prints its own way. */
    public static Component event(NamedArm row) {
        // The event has the form "kind|detail", and the limit of 2 keeps any further '|' inside
        // the detail. For example, "rift|3" translates the band key "polis.ui.dark_band_3". A
        // missing detail falls back to band 0 for a rift and to an empty key for a kill.
        String[] parts = row.event().split("\\|", 2);
        Component said = switch (parts[0]) {
            case "kill" -> Component.translatable("polis.arms.event_kill",
                    Component.translatable(parts.length > 1 ? parts[1] : ""));
            case "rift" -> Component.translatable("polis.arms.event_rift",
                    Component.translatable("polis.ui.dark_band_" + (parts.length > 1 ? parts[1] : "0")));
            case "commission" -> Component.translatable("polis.arms.event_commission",
                    parts.length > 1 ? parts[1] : "");
            case "heart" -> Component.translatable("polis.arms.event_heart");
            default -> Component.translatable("polis.arms.event_copy");
        };
        // Name the operator who fired it, when there was one.
        return row.operator() == null ? said
                : Component.translatable("polis.arms.event_operator", said, row.operator());
    }

    private void say(NamedArms.Seen line) {
        NamedArm row = line.row();
        long now = System.currentTimeMillis();
        // Only the current holder is concerned; the list is empty when the copy has no holder.
        List<UUID> about = row.holder() == null ? List.of() : List.of(row.holder());
        switch (line.said()) {
            case ISSUED -> Herald.cry(List.of(), ChatFormatting.GOLD,
                    "", "polis.chat.arms_issued", name(row), row.serial(), event(row));
            case OUT -> {
                // An OUT line for a forged copy is announced as a forgery, not as an issue.
                if (row.state() == NamedArm.State.FORGED) {
                    forged(row, about);
                } else if ("commission".equals(row.trigger())) {
                    Herald.cry(about, ChatFormatting.GOLD,
                            "", "polis.chat.arms_commission", row.firstHolderName(), name(row), row.serial());
                } else {
                    Herald.cry(about, ChatFormatting.GOLD,
                            "", "polis.chat.arms_out", name(row), row.serial(), event(row), row.firstHolderName());
                }
            }
            case HOLDER -> {
                // A holder change that sayNow refuses is dropped, not deferred.
                if (NamedArms.sayNow(row, now)) {
                    Herald.cry(about, ChatFormatting.AQUA,
                            "", "polis.chat.arms_holder", name(row), row.serial(), row.holderName());
                }
            }
            case FOUND -> Herald.cry(about, ChatFormatting.AQUA,
                    "", "polis.chat.arms_found", name(row), row.serial(), row.holderName());
            case FORGED -> forged(row, about);
            case COMMISSION -> Herald.cry(about, ChatFormatting.GOLD,
                    "", "polis.chat.arms_commission", row.firstHolderName(), name(row), row.serial());
            case LOST -> Herald.cry(List.of(), ChatFormatting.GRAY,
                    "", "polis.chat.arms_lost", name(row), row.serial(),
                    Component.translatable("polis.arms.lost_" + row.lostHow()));
            default -> { }
        }
    }

    /** Announce a forged copy, naming the serial it copies when there is one. */
    private static void forged(NamedArm row, List<UUID> about) {
        // A copyOf of 0 or less means the forgery copies no known serial.
        if (row.copyOf() > 0) {
            Herald.cry(about, ChatFormatting.RED, "", "polis.chat.arms_forged",
                   name(row), row.copyOf(), row.holderName(), row.serial());
        } else {
            Herald.cry(about, ChatFormatting.RED, "",
                    "polis.chat.arms_forged_nothing", name(row), row.holderName(), row.serial());
        }
    }
}
