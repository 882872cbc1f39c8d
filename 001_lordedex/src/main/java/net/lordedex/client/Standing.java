package net.lordedex.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.lordedex.Vanilla;
import net.lordedex.api.ContaminationLoad;
import net.lordedex.api.PolisApi;
import net.lordedex.api.ZoneReading;
import net.lordedex.client.screen.Anim;
import net.lordedex.client.screen.Things;
import net.lordedex.client.screen.Ui;
import net.lordedex.land.Airspace;
import net.lordedex.land.Title;
import net.lordedex.land.Veil;
import net.lordedex.land.Ways;
import net.lordedex.law.Hex;
import net.lordedex.money.Currency;

/**
 * Where the player stands each tick — whose ground, a way, their own corridor, the dark and the
 * air — and what lies near ahead. The notes go to the ribbon; arriving on a new footing rings.
 */
public final class Standing {
    private Standing() {}

    /** The dark band from which the depth is given in kilometres. */
    private static final int BLURS_FROM_LAYER = 3;

    public enum Footing {
        /** Nothing here costs or bars the player. */
        OPEN(null, 0f, 0f),
        /** A way with no toll. */
        WAY_FREE(null, 0f, 0f),
        /** A tolled way the player does not ride free on. */
        WAY_TOLLED(Vanilla.tollClick(), 0.5f, 1.0f),
        /** The player's own corridor. */
        OWN_CORRIDOR(SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 1.2f),
        /** Held ground closed to the player. */
        BARRED(SoundEvents.BELL_BLOCK, 0.7f, 1.4f);

        private final SoundEvent arrival;
        private final float volume;
        private final float pitch;

        Footing(SoundEvent arrival, float volume, float pitch) {
            this.arrival = arrival;
            this.volume = volume;
            this.pitch = pitch;
        }

        /**
         * These two footings hold over a chunk-edge flicker in settle(). The others never do.
         */
        boolean costing() {
            return this == WAY_TOLLED || this == BARRED;
        }
    }

    /** Arrows for a heading, clockwise from straight ahead. */
    private static final String[] ARROWS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};

    private static Footing footing = Footing.OPEN;
    private static boolean footingKnown;
    private static long footingSeen;
    private static Title footingUnder;
    private static Footing rang;
    private static long rangAt;

    /** Whether the last tick was in the dark — to tell the crossing into it. */
    private static boolean wasDark;
    private static boolean halfKnown;

    private static boolean closedNear;
    private static boolean wayNear;
    private static boolean lineNear;
    private static boolean seepNear;

    /** Recent positions while overflying: time, x and z. */
    private static final ArrayDeque<double[]> FLIGHT = new ArrayDeque<>();

    /**
     * Whether the player is passing overhead: keeps about the last three seconds of flight and
     * asks the airspace rules about the distance covered in that time.
     */
    private static boolean passing(double x, double z) {
        long now = Anim.now();
        FLIGHT.addLast(new double[] {now, x, z});
        // At least two samples are always kept, so the span can run past three seconds when
        // samples are sparse. Older ones are dropped only while a newer one would still be left as
        // the start.
        while (FLIGHT.size() > 2 && now - FLIGHT.peekFirst()[0] > 3000) {
            FLIGHT.removeFirst();
        }
        double[] first = FLIGHT.peekFirst();
        // On the first tick of a flight the only sample is the current one, so the distance and
        // elapsed time passed on are both zero.
        return Airspace.passing(Math.hypot(x - first[1], z - first[2]), (long) (now - first[0]));
    }

    /** The footing from the last tick. */
    public static Footing footing() {
        return footing;
    }

    /** True while the player is barred here, or a closed border or a line is near. */
    public static boolean warning() {
        return footing == Footing.BARRED || closedNear || lineNear;
    }

    /** True while a line side is within warning reach. */
    public static boolean lineNear() {
        return lineNear;
    }

    /** The reach, in blocks, at which a line warning lets go: the line reach widened by the off share. */
    public static double lineReach() {
        return reach(REACH_LINE) * OFF_SHARE;
    }

    /** Forget everything, the ribbon and the tally too. */
    public static void forget() {
        footing = Footing.OPEN;
        footingKnown = false;
        footingSeen = 0;
        // The speed reading and flight history go too, so the next tick starts speed from zero
        // rather than from a stale position.
        closedNear = wayNear = lineNear = seepNear = false;
        speed = 0;
        tracked = false;
        FLIGHT.clear();
        rang = null;
        halfKnown = wasDark = false;
        Ribbon.forget();
        Tally.forget();
    }

    public static void tick() {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player, all state and the ribbon are cleared each tick until one exists.
        if (player == null) {
            forget();
            return;
        }
        double x = player.getX();
        double z = player.getZ();
        track(x, z);
        ChunkPos here = player.chunkPosition();
        Title under = ClientState.heldAtChunk(here.x, here.z);
        boolean overhead = Airspace.overflying(player);
        if (!overhead) {
            // Leaving the overflight state discards its samples, so each new flight is measured
            // from its own start.
            FLIGHT.clear();
        }
        boolean aloft = overhead && passing(x, z);
        // The dark counts only when the veil is not in another dimension than the one the player
        // is in.
        boolean inDark = ClientState.darkAt(
                        net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z))
                && !ClientState.veil().elsewhere(ClientState.dimension());
        double on = reach(REACH_GROUND);
        double off = on * OFF_SHARE;
        // This is the chunk radius to scan, wide enough to cover the release distance, not only
        // the trigger distance. At rest, reach is 32 and off is 48, so ceil(48 / 16) + 1 = 4,
        // giving a 9 × 9 chunk square. At full ground reach of 128, off is 192, giving 13 and a 27
        // × 27 square.
        int reach = (int) Math.ceil(off / 16.0) + 1;
        Near closed = null;
        Near way = null;
        for (int dz = -reach; dz <= reach; dz++) {
            for (int dx = -reach; dx <= reach; dx++) {
                int cx = here.x + dx;
                int cz = here.z + dz;
                Title held = ClientState.heldAtChunk(cx, cz);
                if (held == null) continue;
                double metres = blocksTo(x, z, cx, cz);
                // Chunks within the wider off distance are kept, because nearer() may hold an
                // already raised warning out to that distance.
                if (metres > off) continue;
                if (ClientState.barredFrom(held) && (closed == null || metres < closed.away())) {
                    closed = toChunk(x, z, cx, cz, metres, held.ownerName(), 0);
                }
                if (Ways.tollOf(held) > 0
                        && !ClientState.ridesFree(held)
                        && (way == null || metres < way.away())) {
                    way = toChunk(x, z, cx, cz, metres, held.ownerName(), tollOn(held));
                }
            }
        }
        Near line = toLine(x, z);
        Near seep = toSeep(x, z);
        closedNear = nearer(closed, closedNear, on);
        wayNear = nearer(way, wayNear, on);
        lineNear = nearer(line, lineNear, reach(REACH_LINE));
        // Seeps are announced from at least 256 blocks, and farther when speed widens the line
        // reach.
        seepNear = nearer(seep, seepNear, Math.max(SEEP_NAMED, reach(REACH_LINE)));
        crossed(player, inDark);
        // Overhead passing is judged before the footing, because any aloft reading is OPEN
        // whatever the ground.
        Footing raw = footingOf(under, aloft, ClientState.barredFrom(under));
        Footing now = settle(raw);
        // While settle() holds a costing footing over a flicker, footingUnder keeps the title that
        // produced it. The toll note then prices the tolled ground, not the ground just stepped
        // onto.
        if (now == raw) {
            // Remember which ground a settled reading speaks of.
            footingUnder = under;
        }
        // The first reading after forget() always announces. After that, only a change does.
        if (!footingKnown || now != footing) {
            announce(player, now);
        }
        footing = now;
        footingKnown = true;
        List<Ribbon.Note> ahead = aheadNotes(player, now, closed, way, line, seep, inDark);
        // Passing and grace notes go to the front of the horizon list, ahead of border and line
        // warnings.
        if (aloft && ClientState.barredFrom(under)) {
            ahead.add(0, Ribbon.Note.of(Ribbon.Fact.BORDER, "polis.band.passing"));
        }
        if (!aloft && ClientState.graceExcuses(under)) {
            ahead.add(0, Ribbon.Note.of(Ribbon.Fact.BORDER, "polis.band.grace", under.ownerName()));
        }
        ZoneReading air = PolisApi.reading();
        // Without installed readings, the dark falls back to the helmet check.
        boolean breathless = PolisApi.readingsInstalled()
                ? costsAir(air)
                : inDark && breathless(Veil.bandOf(ClientState.darkDepth()));
        Ribbon.ground(new Ribbon.Ground(
                under == null ? "" : under.ownerName(),
                hereNotes(under, now, aloft, inDark, breathless, air),
                ahead,
                saidNotes(player, inDark, air),
                !ahead.isEmpty() && speed > 1.0));
    }

    /** What the dark says aloud: which band it is, and the warnings before a mistake. */
    private static List<Ribbon.Note> saidNotes(LocalPlayer player, boolean inDark, ZoneReading air) {
        if (!inDark) return List.of();
        String band = I18n.get("polis.ui.dark_band_" + Veil.bandOf(ClientState.darkDepth()));
        List<Ribbon.Note> said = new ArrayList<>();
        said.add(Ribbon.Note.of(Ribbon.Fact.DARK_ZONE, "polis.band.dark_zone", band));
        said.addAll(beforeTheMistake(player, air));
        return said;
    }

    /** No survey allowed, and a bed at hand where the air is not clean. */
    private static List<Ribbon.Note> beforeTheMistake(LocalPlayer player, ZoneReading air) {
        List<Ribbon.Note> said = new ArrayList<>();
        if (!PolisApi.maySurvey(player)) {
            said.add(Ribbon.Note.of(
                    Ribbon.Fact.DARK_ZONE, "polis.band.map_blind", Things.nameOf(SOUNDING_GLASS)));
        }
        if (PolisApi.readingsInstalled() && air.state() != 1 && bedAtHand(player)) {
            said.add(Ribbon.Note.of(Ribbon.Fact.DARK_AIR, "polis.band.bed_unserved"));
        }
        return said;
    }

    /** Whether a bed is in sight: in either hand, or the one the reticle is trained on. */
    private static boolean bedAtHand(LocalPlayer player) {
        if (player.getMainHandItem().is(ItemTags.BEDS) || player.getOffhandItem().is(ItemTags.BEDS)) return true;
        return Minecraft.getInstance().hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK
                && player.level().getBlockState(hit.getBlockPos()).is(BlockTags.BEDS);
    }

    private static final String SOUNDING_GLASS = "polis_atmos:sounding_glass";

    /** The nearest point of something worth warning about. */
    private record Near(double away, double toX, double toZ, String holder, int toll) {}

    // ===== how fast and how far is worth warning about =================================================

    private static final long MILLIS_PER_SECOND = 1000;
    private static final double NEAR_ON = 32;
    private static final double OFF_SHARE = 1.5;
    private static final double LEAD_SECONDS = 5;
    private static final double REACH_GROUND = 128;
    private static final double REACH_LINE = 320;
    private static final double REACH_SEEP = 320;
    private static final double SEEP_NAMED = 256;
    private static final double TELEPORT = 12;
    private static final double SPEED_EASE = 0.25;
    /** The speed above which the player counts as moving. */
    private static final double MOVING = 1;

    private static double speed;
    private static double lastX;
    private static double lastZ;
    private static boolean tracked;

    /**
     * The player's speed in blocks per second, which sets how far ahead is looked. Eased so a
     * turn does not snap the reading; a jump farther than a teleport's threshold is ignored.
     */
    private static void track(double x, double z) {
        if (tracked) {
            double moved = Math.hypot(x - lastX, z - lastZ);
            if (moved <= TELEPORT) {
                // Per-tick movement times 20 ticks per second gives blocks per second. Each tick
                // closes a quarter of the gap: from rest at 10 b/s the reading goes 2.5, 4.375,
                // 5.78. A jump over 12 blocks leaves speed unchanged, but last position still
                // moves, so the next tick measures from the new spot.
                speed += (moved * 20 - speed) * SPEED_EASE;
            }
        }
        lastX = x;
        lastZ = z;
        tracked = true;
    }

    /** The warning distance for the player's speed, between the near reach and the given most. */
    private static double reach(double most) {
        // At rest or slow, reach is 32. At 10 b/s it is 50. From 25.6 b/s on, a ground reach of
        // 128 caps it.
        return Mth.clamp(speed * LEAD_SECONDS, NEAR_ON, most);
    }

    /** With margin to close a gap, without margin to open one — so a border does not flicker at the rim. */
    private static boolean nearer(Near found, boolean was, double on) {
        // With on = 32, a warning rises at 32 blocks or closer and falls only past 48.
        return found != null && found.away() <= (was ? on * OFF_SHARE : on);
    }

    /**
     * Keeps a costing footing for a second after the raw reading leaves it, so a flicker at a
     * chunk edge does not ring and charge again. Any other footing is replaced at once.
     */
    private static Footing settle(Footing raw) {
        long now = Anim.now();
        if (raw == footing) {
            footingSeen = now;
            return raw;
        }
        // Only WAY_TOLLED and BARRED are held, and only for 1000 ms after the raw reading last
        // matched them. Leaving toward OPEN, WAY_FREE or OWN_CORRIDOR from anything else takes
        // effect the same tick.
        if (footingKnown && footing.costing() && now - footingSeen < 1000) {
            return footing;
        }
        footingSeen = now;
        return raw;
    }

    /** Metres from a point to the nearest rim of a chunk. */
    private static double blocksTo(double x, double z, int cx, int cz) {
        // cx << 4 is the chunk's west edge in blocks, and it works for negative chunks too: cx =
        // -1 gives -16. Inside the chunk both dx and dz are zero. From x = 5 to chunk 1, which
        // spans 16 to 32, the distance is 11.
        double westRim = cx << 4;
        double eastRim = westRim + 16;
        double northRim = cz << 4;
        double southRim = northRim + 16;
        double dx = Math.max(0, Math.max(westRim - x, x - eastRim));
        double dz = Math.max(0, Math.max(northRim - z, z - southRim));
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** The point on a chunk's rim nearest the player — where to name a heading towards. */
    private static Near toChunk(double x, double z, int cx, int cz, double metres, String holder, int toll) {
        double westRim = cx << 4;
        double northRim = cz << 4;
        // If the player stands inside the chunk, the clamped point is the player's own position
        // and the distance is zero.
        double toX = Mth.clamp(x, westRim, westRim + 16);
        double toZ = Mth.clamp(z, northRim, northRim + 16);
        return new Near(metres, toX, toZ, holder, toll);
    }

    /** The nearest point on any line side. */
    private static Near toLine(double x, double z) {
        Near nearest = null;
        for (Veil.Side side : ClientState.lineSides()) {
            // A side is a segment lying on a fixed plane coordinate, running from..to along x or
            // z. Clamping onto that range gives the segment's nearest point, its end when the
            // player is beyond it.
            double along = Mth.clamp(side.alongX() ? x : z, side.from(), side.to());
            double nearX = side.alongX() ? along : side.plane();
            double nearZ = side.alongX() ? side.plane() : along;
            double metres = Math.hypot(nearX - x, nearZ - z);
            if (nearest == null || metres < nearest.away()) {
                nearest = new Near(metres, nearX, nearZ, "", 0);
            }
        }
        return nearest;
    }

    /** The nearest marked seep with a known point in the player's own dimension. */
    private static Near toSeep(double x, double z) {
        Near nearest = null;
        String here = ClientState.dimension();
        for (ClientState.SeepMark mark : ClientState.seeps()) {
            int[] at = ClientState.pointOf(mark);
            if (at == null || !mark.dimension().equals(here)) continue;
            // Shifting right by 4 floors towards negative infinity, so block -1 falls in chunk -1,
            // not chunk 0.
            int cx = at[0] >> 4;
            int cz = at[1] >> 4;
            double metres = blocksTo(x, z, cx, cz);
            if (nearest == null || metres < nearest.away()) {
                nearest = toChunk(x, z, cx, cz, metres, mark.shown(), 0);
            }
        }
        return nearest;
    }

    private static String where(LocalPlayer player, Near near) {
        return where(player, near.away(), near.toX(), near.toZ());
    }

    /**
     * A heading for a cell: the flat distance to its centre, rounded to half the cell's width,
     * and the arrow measured from the way the player faces.
     */
    public static String toward(net.lordedex.law.Hex cell) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return "";
        double x = cell.centreX();
        double z = cell.centreZ();
        // Distances are rounded to multiples of half the cell's width, at least 1. With across =
        // 100 the step is 50, and 130 blocks reads as 150.
        long step = Math.max(1, cell.across() / 2);
        long metres = Math.round(Math.hypot(x - player.getX(), z - player.getZ()) / step) * step;
        // Rounding to zero, meaning less than half a step away, reads as being around the cell.
        if (metres < step) return I18n.get("polis.band.around");
        return I18n.get("polis.band.away_about", String.valueOf(metres), arrow(player, x, z));
    }

    /** Distances run off <em>here</em>, not from the border — so an approach reads nearer and nearer. */
    private static String where(LocalPlayer player, double metres, double toX, double toZ) {
        long whole = Math.round(metres);
        // Under half a block away rounds to zero and reads as being on or under the thing.
        if (whole < 1) return I18n.get("polis.band.under");
        return I18n.get("polis.band.away", String.valueOf(whole), arrow(player, toX, toZ));
    }

    /** The way the player faces, measured against the way to the thing — so a reading turns with them. */
    private static String arrow(LocalPlayer player, double toX, double toZ) {
        // atan2(-dx, dz) follows the game's yaw convention: 0 faces +z and 90 faces -x. That makes
        // it directly comparable with getYRot().
        double toward = Math.toDegrees(Math.atan2(-(toX - player.getX()), toZ - player.getZ()));
        double turn = Mth.wrapDegrees(toward - player.getYRot());
        // The wrapped turn, -180 to 180, divided by 45 and rounded gives -4 to 4. floorMod folds
        // that onto the 8 arrows clockwise. A turn of 90 gives index 2, "→". A turn of -45 gives
        // 7, "↖". Plus or minus 180 gives 4, "↓".
        int octant = Math.floorMod((int) Math.round(turn / 45.0), ARROWS.length);
        return ARROWS[octant];
    }

    /** The toll this player pays on a title — at most one on their own corridor. */
    private static int tollOn(Title title) {
        // On the player's own corridor a toll of 5 reads as 1, and a toll of 0 stays 0.
        return ClientState.onOwnCorridor(title) ? Math.min(Ways.tollOf(title), 1) : Ways.tollOf(title);
    }

    private static Footing footingOf(Title under, boolean aloft, boolean barred) {
        // Ways, corridors and closed ground are footing under the feet, not for one passing overhead.
        if (aloft) return Footing.OPEN;
        // A tolled way the player rides free on falls through to the corridor and barred checks
        // below, so it can still read OWN_CORRIDOR, BARRED or OPEN.
        if (Ways.isWay(under)) {
            if (Ways.tollOf(under) <= 0) return Footing.WAY_FREE;
            if (!ClientState.ridesFree(under)) return Footing.WAY_TOLLED;
        }
        if (ClientState.onOwnCorridor(under)) return Footing.OWN_CORRIDOR;
        return barred ? Footing.BARRED : Footing.OPEN;
    }

    /** Whether the air reading is one that costs the player breath. */
    private static boolean costsAir(ZoneReading air) {
        // States 2 to 5 cost breath. State 1 is the clean reading, and anything else falls back to
        // the helmet check in airNotes.
        return air.state() == 3 || air.state() == 4 || air.state() == 5 || air.state() == 2;
    }

    /**
     * Whether the dark band calls for a helmet the player lacks: only if the band's tag has any
     * items, and only where the sky can be seen from the player's position.
     */
    private static boolean breathless(int band) {
        if (band <= 0) return false;
        // Bands past the end of the list use the last tag. Band 1 asks for breathes_deep, and band
        // 2 and up ask for breathes_far.
        TagKey<Item> answers = BREATHES.get(Math.min(BREATHES.size() - 1, band));
        // An empty tag means no helmet could answer the band, so no warning is raised.
        if (answers == null || ((Integer)
                        BuiltInRegistries.ITEM.getTag(answers).map(HolderSet::size).orElse(0) == 0))
            return false;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || player.level() == null) return false;
        // Under cover the dark costs no helmet, so the warning holds only where sky is visible
        // above the player's block.
        if (!player.level().canSeeSkyFromBelowWater(player.blockPosition())) return false;
        return !player.getItemBySlot(EquipmentSlot.HEAD).is(answers);
    }

    private static final List<TagKey<Item>> BREATHES = Arrays.asList(
            null,
            TagKey.create(Registries.ITEM, Vanilla.id("breathes_deep")),
            TagKey.create(Registries.ITEM, Vanilla.id("breathes_far")));

    // ===== the rows =================================================================================

    /** Readings of the air itself: its state, the player's nerve, and the thirds spent. */
    private static List<Ribbon.Note> airNotes(ZoneReading air, boolean breathless) {
        List<Ribbon.Note> notes = new ArrayList<>();
        String left = HudIcon.time(air.secondsLeft() * MILLIS_PER_SECOND);
        switch (air.state()) {
            case 1 -> notes.add(Ribbon.Note.of(Ribbon.Fact.AIR_CLEAN, "polis.band.air_clean")
                    .shown(Ribbon.Sign.of(HudIcon.CLEAN_AIR)));
            case 2 -> notes.add(live(Ribbon.Fact.DARK_AIR, "polis.band.air_leak", left)
                    .shown(Ribbon.Sign.of(HudIcon.OXYGEN, left, 1)));
            case 3 -> notes.add(live(Ribbon.Fact.DARK_AIR, "polis.band.air_sulphur", left)
                    .shown(Ribbon.Sign.of(HudIcon.SULFUR, String.valueOf(air.dose()))));
            case 4 -> notes.add(live(Ribbon.Fact.DARK_AIR, "polis.band.air_mask", left)
                    .shown(Ribbon.Sign.of(HudIcon.SULFUR, left)));
            case 5 -> notes.add(live(Ribbon.Fact.DARK_AIR, "polis.band.air_tank", left)
                    .shown(Ribbon.Sign.of(HudIcon.OXYGEN, left)));
            default -> {
                if (breathless) {
                    notes.add(Ribbon.Note.of(Ribbon.Fact.DARK_AIR, "polis.band.dark_air")
                            .shown(Ribbon.Sign.of(HudIcon.SULFUR)));
                }
            }
        }
        int nerve = air.nerve();
        // Nerve is shown only below 70, and as faint below 40. Negative values show nothing.
        if (nerve >= 0 && nerve < 70) {
            boolean faint = nerve < 40;
            notes.add(live(Ribbon.Fact.NERVE, faint ? "polis.band.nerve_low" : "polis.band.nerve", String.valueOf(nerve))
                    .shown(Ribbon.Sign.of(HudIcon.NERVE, String.valueOf(nerve), faint ? 2 : 1)));
        }
        // One note for each third of the air spent.
        switch (air.thirdsSpent()) {
            case 1 -> notes.add(Ribbon.Note.of(Ribbon.Fact.AIR_WATCH, "polis.band.air_third_one")
                    .shown(Ribbon.Sign.onto(Ribbon.Fact.DARK_AIR, null, "", 1)));
            case 2 -> notes.add(Ribbon.Note.of(Ribbon.Fact.AIR_WATCH, "polis.band.air_third_two")
                    .shown(Ribbon.Sign.onto(Ribbon.Fact.DARK_AIR, null, "", 2)));
            case 3 -> notes.add(Ribbon.Note.of(Ribbon.Fact.AIR_WATCH, "polis.band.air_third_three")
                    .shown(Ribbon.Sign.onto(Ribbon.Fact.DARK_AIR, null, "", 3)));
            default -> {}
        }
        return notes;
    }

    /** The pack's load as a percentage, when there is a reading; none in creative or spectator. */
    private static List<Ribbon.Note> loadNotes() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || player.isCreative() || player.isSpectator()) return List.of();
        Encumbrance.Reading read = Encumbrance.now();
        if (read == null) return List.of();
        String percent = read.percent() + "%";
        return List.of(live(Ribbon.Fact.LOAD, read.key(), percent)
                .shown(Ribbon.Sign.of(HudIcon.LOAD, percent, read.level())));
    }

    /** Contaminated stacks carried, worn or over the limit — silent when there are none. */
    private static List<Ribbon.Note> contaminationNotes() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || player.isCreative() || player.isSpectator()) return List.of();
        ContaminationLoad read = PolisApi.contamination();
        if (!read.any()) return List.of();
        String stacks = String.valueOf(read.stacks());
        // Over the limit outranks in use, which outranks merely carried: levels 2, 1 and 0.
        int level = read.over() ? 2 : read.inUse() ? 1 : 0;
        String key = read.over()
                ? "polis.band.contaminated_over"
                : read.inUse() ? "polis.band.contaminated_worn" : "polis.band.contaminated";
        return List.of(live(Ribbon.Fact.CONTAMINATED, key, stacks)
                .shown(Ribbon.Sign.of(HudIcon.CONTAMINATED, stacks, level)));
    }

    /** A note whose figure moves under a steady key — so it speaks once and stays where it was. */
    private static Ribbon.Note live(Ribbon.Fact fact, String key, String value) {
        return new Ribbon.Note(fact, key, List.of(value), key);
    }

    /** Notes on the player here: renegade standing, debt, hunts, load, the dark, the air and the footing. */
    private static List<Ribbon.Note> hereNotes(
            Title under, Footing now, boolean aloft, boolean inDark, boolean breathless, ZoneReading air) {
        List<Ribbon.Note> notes = new ArrayList<>();
        // Renegade standing and the bounty on the player.
        UUID self = ClientState.selfId();
        if (ClientState.renegade(self)) {
            long left = ClientState.renegadeClearsIn(self);
            // With time left the note counts down under a steady key. Without it the renegade note
            // has no duration.
            notes.add(left > 0
                    ? live(Ribbon.Fact.RENEGADE, "polis.band.renegade_until", Ui.duration(left))
                    .shown(Ribbon.Sign.of(HudIcon.RENEGADE, HudIcon.time(left)))
                    : Ribbon.Note.of(Ribbon.Fact.RENEGADE, "polis.band.renegade").shown(Ribbon.Sign.of(HudIcon.RENEGADE)));
            int pool = ClientState.renegadePool(self);
            if (pool > 0) {
                notes.add(Ribbon.Note.of(Ribbon.Fact.BOUNTY, "polis.band.bounty", Currency.format(pool))
                        .shown(Ribbon.Sign.of(HudIcon.BOUNTY, HudIcon.money(pool))));
            }
        }
        int owed = ClientState.owedNow();
        if (owed > 0) {
            notes.add(Ribbon.Note.of(Ribbon.Fact.DEBT, "polis.band.debt", Currency.format(owed))
                    .shown(Ribbon.Sign.of(HudIcon.DEBT, HudIcon.money(owed))));
        }
        if (ClientState.huntAcross() > 0) {
            String line = String.valueOf(ClientState.huntAcross());
            String men = String.valueOf(ClientState.reapersOnline());
            // The identity key carries the line and the number of reapers, so a change in either
            // is a new note. The seconds ticking down are not.
            notes.add(new Ribbon.Note(
                            Ribbon.Fact.HUNTED,
                            "polis.band.hunted",
                            List.of(line, String.valueOf(ClientState.huntSeconds()), men),
                            "polis.band.hunted=" + line + "/" + men)
                    .shown(Ribbon.Sign.of(HudIcon.TIMER, HudIcon.time(ClientState.huntSeconds() * MILLIS_PER_SECOND))));
        }
        ClientState.Hunt hunt = ClientState.hunt();
        if (hunt != null) {
            notes.add(Ribbon.Note.of(
                            Ribbon.Fact.HUNTING,
                            "polis.band.hunting",
                            String.valueOf(hunt.count()),
                            String.valueOf(hunt.nearest()))
                    .shown(Ribbon.Sign.of(HudIcon.HUNTING, String.valueOf(hunt.count()))));
        }
        notes.addAll(loadNotes());
        notes.addAll(contaminationNotes());
        // The dark: its band and depth, and the seep underfoot.
        if (inDark) {
            int depth = ClientState.darkDepth();
            int band = Veil.bandOf(depth);
            String name = I18n.get("polis.ui.dark_band_" + band);
            // From the blurring band on, the depth is named in kilometres.
            boolean far = band >= BLURS_FROM_LAYER;
            Ribbon.Sign zone = Ribbon.Sign.of(HudIcon.DARK_ZONE, HudIcon.depth(depth, far));
            Ribbon.Note where = far
                    ? Ribbon.Note.of(
                            Ribbon.Fact.DARK_ZONE, "polis.band.dark_depth_far", name, String.valueOf(depth / 1000))
                    : Ribbon.Note.of(Ribbon.Fact.DARK_ZONE, "polis.band.dark_depth", name, String.valueOf(depth));
            notes.add(where.shown(zone));
            ClientState.SeepMark seep = ClientState.seepUnder();
            if (seep != null) {
                // A seep with no known point is named as a whole cell rather than a spot.
                boolean cell = ClientState.pointOf(seep) == null;
                String key = cell ? "polis.band.seep_cell" : "polis.band.seep";
                notes.add(new Ribbon.Note(
                                Ribbon.Fact.SEEP,
                                key,
                                List.of(seep.shown(), String.valueOf(seep.weeklyCap()), String.valueOf(seep.flowPerHour())),
                                key + "=" + seep.id())
                        .shown(Ribbon.Sign.of(HudIcon.OIL, String.valueOf(seep.flowPerHour()))));
            }
        }
        notes.addAll(airNotes(air, breathless));
        switch (now) {
            case OPEN -> {
                if (aloft) {
                    // The air above your own ground is your own — readings, never alarms.
                    if (ClientState.belongsOn(under)) {
                        notes.add(Ribbon.Note.of(Ribbon.Fact.YOURS, "polis.band.yours")
                                .shown(Ribbon.Sign.of(HudIcon.OWN)));
                        break;
                    }
                    // Held ground you are flying over.
                    if (under != null)
                        notes.add(Ribbon.Note.of(Ribbon.Fact.HELD, "polis.band.overhead")
                                .shown(Ribbon.Sign.of(HudIcon.OPEN)));
                    break;
                }
                if (ClientState.belongsOn(under)) {
                    notes.add(Ribbon.Note.of(Ribbon.Fact.YOURS, "polis.band.yours").shown(Ribbon.Sign.of(HudIcon.OWN)));
                } else if (ClientState.guestOn(under)) {
                    notes.add(
                            Ribbon.Note.of(Ribbon.Fact.GUEST, "polis.band.guest").shown(Ribbon.Sign.of(HudIcon.LEAVE)));
                } else if (under != null) {
                    notes.add(Ribbon.Note.of(Ribbon.Fact.HELD, "polis.band.held").shown(Ribbon.Sign.of(HudIcon.OPEN)));
                }
            }
            case WAY_FREE ->
                notes.add(Ribbon.Note.of(Ribbon.Fact.FREE_WAY, "polis.band.free_way")
                        .shown(Ribbon.Sign.of(HudIcon.LEAVE)));
            case WAY_TOLLED ->
                notes.add(Ribbon.Note.of(
                                Ribbon.Fact.TOLLED,
                                "polis.band.tolled_at",
                                Currency.format(tollOn(footingUnder)))
                        .shown(Ribbon.Sign.of(HudIcon.PAID, HudIcon.money(tollOn(footingUnder)))));
            case OWN_CORRIDOR ->
                notes.add(Ribbon.Note.of(Ribbon.Fact.CORRIDOR, "polis.band.corridor")
                        .shown(Ribbon.Sign.of(HudIcon.CORRIDOR)));
            case BARRED ->
                notes.add(Ribbon.Note.of(Ribbon.Fact.BARRED, "polis.band.barred")
                        .shown(Ribbon.Sign.of(HudIcon.CLOSED)));
        }
        int fare = ClientState.fare();
        if (fare > 0) {
            notes.add(live(Ribbon.Fact.TOLLED, "polis.band.fare", Currency.format(fare))
                    .shown(Ribbon.Sign.onto(Ribbon.Fact.TOLLED, HudIcon.PAID, HudIcon.money(fare), 0)));
        }
        return notes;
    }

    /** The horizon: closed borders, lines, toll-gates and seeps near enough to warn about. */
    private static List<Ribbon.Note> aheadNotes(
            LocalPlayer player, Footing now, Near closed, Near way, Near line, Near seep, boolean inDark) {
        List<Ribbon.Note> notes = new ArrayList<>();
        // No border warning while already barred, and no toll-ahead while already on a way.
        if (closedNear && closed != null && now != Footing.BARRED) {
            notes.add(
                    closed.holder().isEmpty()
                            ? Ribbon.Note.toward(Ribbon.Fact.BORDER, "polis.band.border", where(player, closed))
                            : Ribbon.Note.toward(
                                    Ribbon.Fact.BORDER,
                                    "polis.band.border_of",
                                    where(player, closed),
                                    closed.holder(),
                                    false));
        }
        if (lineNear && line != null) {
            notes.add(Ribbon.Note.toward(
                    Ribbon.Fact.LINE, inDark ? "polis.band.line_back" : "polis.band.line_ahead", where(player, line)));
        }
        if (wayNear && way != null && now != Footing.WAY_TOLLED && now != Footing.WAY_FREE) {
            notes.add(Ribbon.Note.toward(
                    Ribbon.Fact.TOLLED,
                    "polis.band.toll_ahead",
                    where(player, way),
                    Currency.format(way.toll()),
                    true));
        }
        // A seep whose chunk the player stands in is at distance zero. The here row covers it, so
        // the horizon does not repeat it.
        if (seepNear && seep != null && seep.away() > 0) {
            notes.add(Ribbon.Note.toward(
                    Ribbon.Fact.SEEP, "polis.band.seep_ahead", where(player, seep), seep.holder(), false));
        }
        return notes;
    }

    /** Rings on arriving at a footing, unless the same footing rang within the last 2.5 seconds. */
    private static void announce(LocalPlayer player, Footing now) {
        if (now.arrival == null) return;
        long time = Anim.now();
        // The same footing rings at most once every 2.5 s. A different footing rings at once.
        if (now == rang && time - rangAt < 2500) return;
        rang = now;
        rangAt = time;
        player.playSound(now.arrival, now.volume, now.pitch);
    }

    /** A low bell when the player crosses into the dark. */
    private static void crossed(LocalPlayer player, boolean inDark) {
        // The first tick after forget() only records the state, so starting in the dark does not
        // ring.
        if (halfKnown && inDark && !wasDark) {
            player.playSound(SoundEvents.BELL_BLOCK, 0.6f, 0.5f);
        }
        wasDark = inDark;
        halfKnown = true;
    }
}
