package net.lordedex.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.MinecartTNT;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.HorseInventoryMenu;
import net.minecraft.world.inventory.LecternMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.lordedex.Vanilla;
import net.lordedex.land.Commons;
import net.lordedex.land.Title;
import net.lordedex.law.Offence;
import net.lordedex.law.OffenceKind;
import net.lordedex.watch.Act;
import net.lordedex.watch.Actor;
import net.lordedex.watch.WatchBook;

/**
 * Records what players and nature do on held land into the watch book, and charges
 * the player's visit where the holder watches for that kind of act.
 */
public final class WatchService {

    private final LandService land;
    private final TrespassService trespass;
    private final WatchBook book;

    public WatchService(LandService land, TrespassService trespass, WatchBook book) {
        this.land = land;
        this.trespass = trespass;
        this.book = book;
    }

    public WatchBook book() {
        return book;
    }

    /** Records an act by a player and charges the visit if the holder watches for it. */
    public boolean record(ServerPlayer who, String dimension, int x, int y, int z,
                          OffenceKind kind, String detail, int count) {
        return write(Actors.of(who), who, dimension, x, y, z, kind, detail, count, true);
    }

    /** Records an act by a player without charging it. */
    public boolean filed(ServerPlayer who, Level level, BlockPos pos,
                                OffenceKind kind, String detail, int count) {
        return write(Actors.of(who), who, LandService.dimensionOf(level),
                pos.getX(), pos.getY(), pos.getZ(), kind, detail, count, false);
    }

    /** Records an act by any actor without charging it. */
    public boolean filed(Actor actor, Level level, BlockPos pos, OffenceKind kind,
                         String detail, int count) {
        return write(actor, null, LandService.dimensionOf(level),
                pos.getX(), pos.getY(), pos.getZ(), kind, detail, count, false);
    }

    private boolean write(Actor actor, ServerPlayer hand, String dimension, int x, int y, int z,
                          OffenceKind kind, String detail, int count, boolean access) {
        return write(actor, hand, dimension, x, y, z, kind, detail, count, "", "", null, 0, access);
    }

    private boolean write(Actor actor, ServerPlayer hand, String dimension, int x, int y, int z,
                          OffenceKind kind, String detail, int count,
                          String before, String after, byte[] payload, int flags, boolean access) {
        // The result means a visit was charged, not that an act was written. A null actor or a
        // count of zero or less writes nothing.
        if (actor == null || count <= 0) return false;
        Ground ground = groundAt(dimension, x, z);
        if (ground == null) return false;
        // One timestamp serves both the charge, in milliseconds, and the act, which stores whole
        // seconds (at / 1000).
        long at = System.currentTimeMillis();
        // A charge needs every condition here. Commons land has no title, so an act there is
        // written but never charged, and actors without hands are never charged.
        boolean shifted = access && hand != null && actor.hands()
                && ground.title() != null
                && trespass.watchedFor(hand.getUUID(), ground.holder(), kind)
                && !trespass.excused(hand.getUUID(), ground.title(), at);
        Offence caught = null;
        if (shifted) {
            // visitFor may return null. The act is then still written, with visit id 0 and without
            // flag 8.
            caught = trespass.visitFor(hand, ground.title(), kind, at);
            if (caught != null) trespass.charge(caught, kind, count, at, x, y, z, detail);
        }
        emit(new Act(0L, at / 1000L, dimension, x, y, z, ground.holder(), actor, kind,
                before, after, detail, count,
                caught == null ? 0L : caught.id(),
                flagsFor(actor, ground, flags, caught), payload));
        return caught != null;
    }

    /** One block change in a batch. */
    public record Change(BlockPos at, String before, String after, String what, byte[] payload) {}

    /**
     * Records a batch of changes by one actor, grouped by holder; each holder's group
     * is charged once, against its first change.
     */
    public boolean writeAll(Actor actor, ServerPlayer hand, Level level, OffenceKind kind,
                            List<Change> entries, boolean access) {
        // An empty batch touches nothing, and changes off held land and commons are dropped.
        if (actor == null || entries.isEmpty()) return false;
        String dimension = LandService.dimensionOf(level);
        // Insertion-ordered maps keep holders in the order their first change appears, so each
        // holder is charged at its first change in entry order. Example: five blocks on A's land
        // and then two on B's give A one charge of count 5 and B one charge of count 2.
        Map<UUID, List<Change>> byGround = new LinkedHashMap<>();
        Map<UUID, Ground> grounds = new LinkedHashMap<>();
        for (Change entry : entries) {
            Ground ground = groundAt(dimension, entry.at().getX(), entry.at().getZ());
            if (ground == null) continue;
            // Only the first Ground seen per holder is kept, so all of a holder's changes are
            // charged and flagged under the title found at its first change.
            grounds.putIfAbsent(ground.holder(), ground);
            byGround.computeIfAbsent(ground.holder(), g -> new ArrayList<>()).add(entry);
        }
        long at = System.currentTimeMillis();
        boolean caught = false;
        for (Map.Entry<UUID, List<Change>> bundle : byGround.entrySet()) {
            Change first = bundle.getValue().get(0);
            Ground ground = grounds.get(bundle.getKey());
            Offence visit = access
                    ? chargeInto(actor, hand, ground, kind, bundle.getValue().size(),
                    at, first.at().getX(), first.at().getY(), first.at().getZ(), first.what())
                    : null;
            // Without access no group is charged, but the holder-side bit is still set.
            caught |= visit != null;
            int flags = flagsFor(actor, ground, 0, visit);
            for (Change entry : bundle.getValue()) {
                // Each change is its own act with count 1, and all acts of a group share its visit
                // id and flags.
                emit(new Act(0L, at / 1000L, dimension, entry.at().getX(), entry.at().getY(),
                        entry.at().getZ(), ground.holder(), actor, kind, entry.before(), entry.after(),
                        entry.what(), 1,
                        visit == null ? 0L : visit.id(), flags, entry.payload()));
            }
        }
        return caught;
    }

    /** Whether the position lies on held land or in a commons. */
    private boolean held(Level level, BlockPos pos) {
        return groundAt(LandService.dimensionOf(level), pos.getX(), pos.getZ()) != null;
    }

    /** Holder of a position, with its title if there is one. */
    private record Ground(UUID holder, Title title) {}

    /** Resolves the holder at a position: the title's holder, else the commons there. */
    private Ground groundAt(String dimension, int x, int z) {
        // floorDiv rounds toward negative infinity, so x = -1 maps to chunk -1 and x = -17 to
        // chunk -2. Plain division would put -1 in chunk 0.
        int cx = Math.floorDiv(x, 16);
        int cz = Math.floorDiv(z, 16);
        Title title = land.heldAt(dimension, cx, cz);
        UUID holder = trespass.holderOf(title);
        // When the title yields no holder, the commons area is asked, and the title found stays in
        // the Ground.
        if (holder == null) holder = commonsAt(dimension, cx, cz);
        return holder == null ? null : new Ground(holder, title);
    }

    /**
     * Charges the player's visit when the holder watches for this kind and the player
     * isn't excused. Returns the visit, or null when nothing was charged.
     */
    private Offence chargeInto(Actor actor, ServerPlayer hand, Ground ground, OffenceKind kind,
                               int count, long at, int x, int y, int z, String detail) {
        if (hand == null || !actor.hands() || ground.title() == null
                || !trespass.watchedFor(hand.getUUID(), ground.holder(), kind)
                || trespass.excused(hand.getUUID(), ground.title(), at)) return null;
        Offence visit = trespass.visitFor(hand, ground.title(), kind, at);
        if (visit != null) trespass.charge(visit, kind, count, at, x, y, z, detail);
        return visit;
    }

    /** Adds 1 when the actor sides with the holder and 8 when a visit was charged. */
    private int flagsFor(Actor actor, Ground ground, int flags, Offence visit) {
        int mask = flags;
        // Flags are OR-ed onto what the caller passed, so bit 2 from containerClosed survives.
        if (trespass.holderSide(actor.person(), ground.holder())) mask |= 1;
        if (visit != null) mask |= 8;
        return mask;
    }

    /** Called with each act before it is written to the book. */
    private Consumer<Act> restoreListener;

    public void restoreListener(Consumer<Act> listener) {
        this.restoreListener = listener;
    }

    private void emit(Act act) {
        // The restore listener sees the act before it is in the book, and the heard listener sees
        // it after it is written and claimed.
        if (restoreListener != null) restoreListener.accept(act);
        book.write(act);
        Witness.claim(act.dimension(), act.x(), act.y(), act.z());
        if (heard != null) heard.accept(act);
    }

    /** Holder of the commons area at the chunk, if the land service answers for it. */
    private UUID commonsAt(String dimension, int cx, int cz) {
        if (!land.answersFor(dimension, cx, cz)) return null;
        Commons.Area area = land.commons().at(dimension, cx, cz);
        return area == null ? null : commonsHolder(area.name());
    }

    /** Stable holder id derived from a commons name. */
    public static UUID commonsHolder(String name) {
        // A name-based UUID gives the same holder for the same commons name on every start.
        // Changing the prefix or the charset would give new holders to every commons.
        return UUID.nameUUIDFromBytes(("polis:commons:" + name)
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Called with each act after it is written to the book. */
    private Consumer<Act> heard;

    public void hears(Consumer<Act> listener) {
        this.heard = listener;
    }

    /** Serialized block state, or empty for null. */
    public static String stateOf(BlockState state) {
        return state == null ? "" : BlockStateParser.serialize(state);
    }

    /** Block entity data at the position as NBT bytes, or null. */
    public static byte[] payloadOf(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        return be == null ? null : bytesOf(Vanilla.beTag(be));
    }

    /** Serializes a tag; null when it is missing, can't be written or is over 64 KiB. */
    public static byte[] bytesOf(CompoundTag tag) {
        if (tag == null) return null;
        var buffer = new java.io.ByteArrayOutputStream();
        try (var data = new java.io.DataOutputStream(buffer)) {
            net.minecraft.nbt.NbtIo.write(tag, data);
        } catch (java.io.IOException cannot) {
            return null;
        }
        byte[] bytes = buffer.toByteArray();
        // 64 * 1024 = 65536 bytes. A tag of exactly that size is kept, and anything larger is
        // returned as null, just like a missing tag.
        return bytes.length > 64 * 1024 ? null : bytes;
    }

    /** Same as above, for a block position. */
    public boolean record(ServerPlayer who, Level level, BlockPos pos,
                          OffenceKind kind, String detail, int count) {
        return record(who, LandService.dimensionOf(level),
                pos.getX(), pos.getY(), pos.getZ(), kind, detail, count);
    }

    /** Records a broken block and the items that were inside it. */
    public boolean blockBroken(ServerPlayer who, Level level, BlockPos pos, BlockState was) {
        // The payload and the container count are read from the block entity still at pos; if it
        // is already gone, there is no payload and no CONTAINER_BROKEN act.
        if (!held(level, pos)) return false;
        Actor actor = Actors.of(who);
        boolean caught = write(actor, who, LandService.dimensionOf(level),
                pos.getX(), pos.getY(), pos.getZ(),
                OffenceKind.BLOCK_BROKEN, idOf(was), 1, stateOf(was), "minecraft:air",
                payloadOf(level, pos), 0, true);
        int kept = countIn(level, pos);
        // The contents are a second act whose count is the total of items held, and it may be
        // charged as well.
        if (kept > 0) caught |= record(who, level, pos, OffenceKind.CONTAINER_BROKEN, idOf(was), kept);
        return caught;
    }

    /** Records a placed block. */
    public boolean blockPlaced(Entity by, Level level, BlockPos pos,
                               BlockState now, BlockState replaced) {
        if (!held(level, pos)) return false;
        Actor actor = Actors.of(by);
        ServerPlayer hand = by instanceof ServerPlayer p ? p : null;
        // Signs are written after placing, so their text is watched for a while.
        if (hand != null && level.getBlockEntity(pos) instanceof SignBlockEntity) {
            signs.put(hand.getUUID(), new SignWatch(level, pos.immutable(),
                    signText(level, pos), level.getGameTime() + SIGN_TICKS));
        }
        return write(actor, hand, LandService.dimensionOf(level),
                pos.getX(), pos.getY(), pos.getZ(),
                OffenceKind.BLOCK_PLACED, idOf(now), 1, stateOf(replaced), stateOf(now), null, 0, true);
    }

    /** Farmland trampled back to dirt. */
    public boolean trampled(Entity by, Level level, BlockPos pos) {
        if (!held(level, pos)) return false;
        Actor actor = Actors.of(by);
        ServerPlayer hand = by instanceof ServerPlayer p ? p : null;
        return write(actor, hand, LandService.dimensionOf(level),
                pos.getX(), pos.getY(), pos.getZ(),
                OffenceKind.FARMLAND_TRAMPLED, "minecraft:farmland", 1,
                stateOf(level.getBlockState(pos)), "minecraft:dirt", null, 0, true);
    }

    /** Records the blocks an explosion is about to destroy. */
    public boolean exploded(Actor actor, ServerPlayer hand, Level level, List<BlockPos> gone) {
        List<Change> entries = new ArrayList<>();
        for (BlockPos pos : gone) {
            if (!held(level, pos)) continue;
            BlockState was = level.getBlockState(pos);
            // Air is skipped, and payloads are read now, while the blocks still stand.
            if (was.isAir()) continue;
            entries.add(new Change(pos.immutable(), stateOf(was), "minecraft:air",
                    idOf(was), payloadOf(level, pos)));
        }
        return writeAll(actor, hand, level, OffenceKind.BLOCK_EXPLODED, entries, true);
    }

    /** Records a block broken by a mob; never charged. */
    public boolean mobDestroyed(Entity mob, Level level, BlockPos pos, BlockState was) {
        if (was.isAir() || !held(level, pos)) return false;
        return write(Actors.of(mob), null, LandService.dimensionOf(level),
                pos.getX(), pos.getY(), pos.getZ(),
                OffenceKind.BLOCK_BROKEN, idOf(was), 1, stateOf(was), "minecraft:air",
                payloadOf(level, pos), 0, false);
    }

    /** Records blocks pushed or broken by a piston; never charged. */
    public boolean pistonMoved(Level level, List<BlockPos> pushed, List<BlockPos> broken) {
        Actor piston = Actor.nature("#piston", null, "");
        List<Change> movedInto = new ArrayList<>();
        for (BlockPos pos : pushed) {
            if (!held(level, pos)) continue;
            // Pushed blocks keep empty before and after states; only their id is recorded.
            movedInto.add(new Change(pos.immutable(), "", "", idOf(level.getBlockState(pos)), null));
        }
        List<Change> smashed = new ArrayList<>();
        for (BlockPos pos : broken) {
            BlockState was = level.getBlockState(pos);
            if (was.isAir() || !held(level, pos)) continue;
            smashed.add(new Change(pos.immutable(), stateOf(was), "minecraft:air", idOf(was), null));
        }
        boolean caught = writeAll(piston, null, level, OffenceKind.BLOCK_MOVED, movedInto, false);
        // The batch is called on the left of the || so it always runs; with caught on the left,
        // the broken blocks would go unrecorded whenever the moved blocks were charged.
        return writeAll(piston, null, level, OffenceKind.BLOCK_BROKEN, smashed, false) || caught;
    }

    /** Records a block formed by fluids meeting (lava and water into stone). */
    public boolean fluidFormed(Level level, BlockPos pos, BlockState was, BlockState now) {
        if (!held(level, pos)) return false;
        return write(Actor.nature("#flow", null, ""), null, LandService.dimensionOf(level),
                pos.getX(), pos.getY(), pos.getZ(), OffenceKind.FLOWED_OVER,
                idOf(now), 1, stateOf(was), stateOf(now), null, 0, false);
    }

    /** Records a block state changed by a player's tool. */
    public boolean toolChanged(ServerPlayer who, Level level, BlockPos pos,
                               BlockState was, BlockState now) {
        // Block states are shared instances, so an identical state means nothing changed.
        if (now == null || now == was || !held(level, pos)) return false;
        return write(Actors.of(who), who, LandService.dimensionOf(level),
                pos.getX(), pos.getY(), pos.getZ(), OffenceKind.BLOCK_CHANGED,
                idOf(was), 1, stateOf(was), stateOf(now), null, 0, true);
    }

    /** Records a change from a natural source such as fire or flowing fluid. */
    public boolean natural(Level level, BlockPos pos, BlockState was, BlockState now,
                           String source) {
        OffenceKind kind = switch (source) {
            case "#fire" -> OffenceKind.BLOCK_BURNT;
            case "#flow" -> OffenceKind.FLOWED_OVER;
            // Any other source is recorded as a plain block change.
            default -> OffenceKind.BLOCK_CHANGED;
        };
        return changed(Actor.nature(source, null, ""), level, pos, kind, was, now, null, 1, 0);
    }

    /** Records a block change by any actor without charging it. */
    public boolean changed(Actor actor, Level level, BlockPos pos,
                           OffenceKind kind, BlockState was, BlockState now,
                           byte[] payload, int count, int flags) {
        if (!held(level, pos)) return false;
        return write(actor, null, LandService.dimensionOf(level),
                pos.getX(), pos.getY(), pos.getZ(), kind,
                idOf(was.isAir() ? now : was), count,
                stateOf(was), stateOf(now), payload, flags, false);
    }

    /** Records items moved by a hopper at both ends of the move. */
    public void itemsMoved(String dimension, BlockPos take, BlockPos put, String item, int count) {
        Actor hopper = Actor.nature("#hopper", null, "");
        // The hopper's move is written at both ends, and each end is looked up for its own holder.
        write(hopper, null, dimension, take.getX(), take.getY(), take.getZ(),
                OffenceKind.ITEMS_MOVED, item, count, false);
        write(hopper, null, dimension, put.getX(), put.getY(), put.getZ(),
                OffenceKind.ITEMS_MOVED, item, count, false);
    }

    /** Holder of the position, or null when nobody holds it. */
    public UUID holderAt(String dimension, int x, int z) {
        Ground ground = groundAt(dimension, x, z);
        return ground == null ? null : ground.holder();
    }

    /** Last block or entity position each player reached for. */
    private final Map<UUID, BlockPos> reached = new HashMap<>();

    /** Corpse each player last reached for, with the server tick. */
    private final Map<UUID, Reach> bodies = new HashMap<>();

    /** Corpse menus open now: reader → dead player. */
    private final Map<UUID, UUID> openBody = new HashMap<>();

    /** Corpse menus just closed, for the page menu that may open on the same tick. */
    private final Map<UUID, Reach> paging = new HashMap<>();

    /** Whose body and at which server tick. */
    private record Reach(UUID dead, int tick) {}
    private static final UUID NOBODY = new UUID(0L, 0L);

    /** Corpse mod entity and menu ids. */
    private static final String BODY = "corpse:corpse";
    private static final String BODY_MENU = "corpse:corpse_inventory";
    private static final String BODY_PAGE = "corpse:corpse_additional_items";

    /** Whether the menu is one of the corpse mod's menus. */
    private static boolean isBody(AbstractContainerMenu menu) {
        String kind = menuId(menu);
        return BODY_MENU.equals(kind) || BODY_PAGE.equals(kind);
    }

    private final Fuse fuse = new Fuse();

    /** A bucket or fire starter used on a tick; its result is checked on a later tick. */
    private record Touch(Level level, List<BlockPos> where, OffenceKind kind, String what, boolean taking, long tick) {}

    private final Map<UUID, Touch> touched = new LinkedHashMap<>();

    private static final String AIR = "minecraft:air";

    /** Remembers the block a player reached for and records what the click did. */
    public boolean reachedFor(ServerPlayer who, Level level, BlockPos pos, Direction face, ItemStack using) {
        reached.put(who.getUUID(), pos);
        bodies.remove(who.getUUID());
        BlockState state = level.getBlockState(pos);
        lit(who, level, pos, state);
        if (level.getBlockEntity(pos) instanceof SignBlockEntity) {
            signs.put(who.getUUID(), new SignWatch(level, pos.immutable(),
                    signText(level, pos), level.getGameTime() + SIGN_TICKS));
        }
        boolean caught = remember(who, level, pos, face, using);
        // used is evaluated first so it runs even when remember already caught a charge.
        return used(who, level, pos, state) || caught;
    }

    public boolean usedItem(ServerPlayer who, Level level, ItemStack using) {
        return remember(who, level, null, null, using);
    }

    /**
     * Buckets and fire starters are recorded once their result shows: the candidate blocks
     * that don't show it yet are kept and checked on a later tick.
     */
    private boolean remember(ServerPlayer who, Level level, BlockPos pos, Direction face, ItemStack using) {
        boolean taking = using.is(Items.BUCKET);
        boolean bucket = using.getItem() instanceof BucketItem;
        boolean flint = using.getItem() instanceof FlintAndSteelItem || LIGHTER.equals(idOf(using));
        if (!bucket && !flint) return false;
        boolean caught = false;
        Touch standing = touched.get(who.getUUID());
        if (standing != null) {
            // A second bucket or flint use on the same tick as a pending one is ignored, and the
            // first stays pending.
            if (standing.tick() == level.getGameTime()) return false;
            // An older pending use is settled before it is replaced, so its result is not lost.
            caught = outcomeOf(who, standing);
            touched.remove(who.getUUID());
        }
        OffenceKind kind = flint ? OffenceKind.FIRE_SET : OffenceKind.FLUID_POURED;
        List<BlockPos> where = new ArrayList<>(2);
        for (BlockPos candidate : candidates(who, level, pos, face, taking)) {
            // Candidates that already show the result are dropped, because they can't show a
            // change caused by this use.
            if (!shows(level, candidate, kind, taking)) where.add(candidate);
        }
        if (where.isEmpty()) return caught;
        touched.put(who.getUUID(), new Touch(level, List.copyOf(where), kind, idOf(using), taking,
                level.getGameTime()));
        return caught;
    }

    /** Blocks the use may change: the aimed fluid source when taking, else the clicked block and its face. */
    private static List<BlockPos> candidates(ServerPlayer who, Level level, BlockPos pos, Direction face,
                                             boolean taking) {
        // Taking aims through source fluids only. Placing without a clicked block aims past fluids
        // at a block and tries the block next to the hit face first.
        if (taking) return along(who, level, ClipContext.Fluid.SOURCE_ONLY, false);
        if (pos == null) return along(who, level, ClipContext.Fluid.NONE, true);
        // The block next to the clicked face comes first. outcomeOf records only the first
        // candidate that shows the result.
        return face == null ? List.of(pos) : List.of(pos.relative(face), pos);
    }

    private static List<BlockPos> along(ServerPlayer who, Level level, ClipContext.Fluid through, boolean placing) {
        BlockHitResult ray = Vanilla.aimedAt(who, level, through);
        if (ray.getType() != HitResult.Type.BLOCK) return List.of();
        BlockPos pos = ray.getBlockPos();
        return placing ? List.of(pos.relative(ray.getDirection()), pos) : List.of(pos);
    }

    /** Settles pending clicks from earlier ticks; signs are read once a second. */
    public boolean settleTouches(MinecraftServer server) {
        boolean handled = settleHands(server);
        // Signs are read when the server tick count is a multiple of 20, once a second at 20 ticks
        // per second.
        if (server.getTickCount() % 20 == 0) readSigns(server);
        if (touched.isEmpty()) return handled;
        List<UUID> ready = new ArrayList<>();
        for (Map.Entry<UUID, Touch> entry : touched.entrySet()) {
            Touch touch = entry.getValue();
            // Only uses from an earlier game tick of their own level are settled, so the block has
            // had a tick to change.
            if (touch.level().getGameTime() > touch.tick()) ready.add(entry.getKey());
        }
        boolean caught = false;
        for (UUID who : ready) {
            Touch touch = touched.remove(who);
            ServerPlayer clicked = server.getPlayerList().getPlayer(who);
            // A pending use of a player who went offline is dropped without a record.
            if (clicked != null) caught |= outcomeOf(clicked, touch);
        }
        return caught || handled;
    }

    private boolean outcomeOf(ServerPlayer who, Touch touch) {
        for (BlockPos pos : touch.where()) {
            if (shows(touch.level(), pos, touch.kind(), touch.taking())) {
                // Only pouring is reported to Witness; taking fluid and setting fire are not.
                if (touch.kind() == OffenceKind.FLUID_POURED && !touch.taking()) {
                    Witness.poured(touch.level(), pos, who.getUUID());
                }
                return record(who, touch.level(), pos, touch.kind(), touch.what(), 1);
            }
        }
        return false;
    }

    /** Whether the block shows the result: fire for fire, fluid gone when taking, fluid there when pouring. */
    private static boolean shows(Level level, BlockPos pos, OffenceKind kind, boolean taking) {
        BlockState state = level.getBlockState(pos);
        if (kind == OffenceKind.FIRE_SET) return state.getBlock() instanceof BaseFireBlock;
        // When taking, the result is the fluid gone; when pouring, it is fluid present. Both cases
        // compare emptiness to taking.
        return state.getFluidState().isEmpty() == taking;
    }

    private static final List<TagKey<Block>> WORKABLE = List.of(BlockTags.DOORS, BlockTags.TRAPDOORS,
            BlockTags.FENCE_GATES, BlockTags.BUTTONS, BlockTags.PRESSURE_PLATES, BlockTags.BEDS);
    private static final long SIGN_TICKS = 2400L;

    private boolean used(ServerPlayer who, Level level, BlockPos pos, BlockState state) {
        // Levers, and any block in the listed tags, count as used when clicked.
        boolean workable = state.getBlock() instanceof LeverBlock;
        for (TagKey<Block> tag : WORKABLE) workable |= state.is(tag);
        return workable && record(who, level, pos, OffenceKind.BLOCK_USED, idOf(state), 1);
    }

    /** Beds and respawn anchors explode where they can't set the spawn; remember who set them off. */
    private void lit(ServerPlayer who, Level level, BlockPos pos, BlockState state) {
        // && binds tighter than ||, so each block type is tested with its own canSetSpawn.
        boolean charge = state.getBlock() instanceof BedBlock && !BedBlock.canSetSpawn(level)
                || state.getBlock() instanceof RespawnAnchorBlock && !RespawnAnchorBlock.canSetSpawn(level);
        if (charge) fuse.lit(who.getUUID(), level, pos, level.getGameTime());
    }

    public void struck(ServerPlayer who, Entity target) {
        if (target instanceof ItemFrame || target instanceof Boat || target instanceof AbstractMinecart) {
            handled(who, target);
        }
        // End crystals and TNT minecarts remember who struck them, so a later explosion near them
        // can be traced to that player.
        if (target instanceof EndCrystal || target instanceof MinecartTNT) {
            fuse.lit(who.getUUID(), target.level(), target.blockPosition(), target.level().getGameTime());
        }
    }

    /** Player who lit an explosion near the centre, if still online. */
    public ServerPlayer lighterOf(Level level, Vec3 centre) {
        UUID who = fuse.lighterOf(LandService.dimensionOf(level), centre, level.getGameTime());
        // Returns null when the lighter is offline or the level has no server.
        if (who != null && level.getServer() != null) {
            return level.getServer().getPlayerList().getPlayer(who);
        }
        return null;
    }

    public boolean pickedUp(ServerPlayer who, Level level, BlockPos pos, ItemStack stack, int count) {
        return record(who, level, pos, OffenceKind.ITEM_PICKED, idOf(stack), count);
    }

    /** A sign a player may be writing, its last seen text and until when it is watched. */
    private record SignWatch(Level level, BlockPos at, String words, long until) {}

    private final Map<UUID, SignWatch> signs = new LinkedHashMap<>();

    /** An entity a player handled, as it looked then. */
    private record Hand(Level level, Entity target, Map<String, String> look, long tick) {}

    private final Map<UUID, Hand> hands = new LinkedHashMap<>();

    /** Remembers how a handled entity looks, to compare on a later tick. */
    public void handled(ServerPlayer who, Entity target) {
        if (!(target instanceof ItemFrame) && !(target instanceof ArmorStand)
                && !(target instanceof Boat) && !(target instanceof AbstractMinecart)
                && !(target instanceof Mob)) {
            return;
        }
        Hand standing = hands.remove(who.getUUID());
        // A handle from an earlier tick is settled before being replaced; one from the same tick
        // is simply replaced.
        if (standing != null && standing.level().getGameTime() > standing.tick()) {
            outcomeOf(who, standing);
        }
        hands.put(who.getUUID(), new Hand(target.level(), target, lookOf(target), target.level().getGameTime()));
    }

    private boolean settleHands(MinecraftServer server) {
        if (hands.isEmpty()) return false;
        List<UUID> ready = new ArrayList<>();
        for (Map.Entry<UUID, Hand> entry : hands.entrySet()) {
            if (entry.getValue().level().getGameTime() > entry.getValue().tick()) ready.add(entry.getKey());
        }
        boolean caught = false;
        for (UUID who : ready) {
            Hand hand = hands.remove(who);
            ServerPlayer player = server.getPlayerList().getPlayer(who);
            if (player != null) caught |= outcomeOf(player, hand);
        }
        return caught;
    }

    /** Records what changed on a handled entity: broken vehicle, new leash, items taken or put. */
    private boolean outcomeOf(ServerPlayer who, Hand hand) {
        Entity target = hand.target();
        Map<String, String> now = lookOf(target);
        BlockPos pos = target.blockPosition();
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString();
        boolean caught = false;
        // A vehicle counts as broken only when it went from present to removed between the two
        // looks.
        if (!"true".equals(hand.look().get("removed")) && "true".equals(now.get("removed"))
                && (target instanceof Boat || target instanceof AbstractMinecart)) {
            caught |= record(who, target.level(), pos, OffenceKind.VEHICLE_BROKEN, type, 1);
        }
        String leashedTo = now.getOrDefault("leash", "");
        // A leash is recorded only when it is new and held by this player.
        if (!leashedTo.equals(hand.look().getOrDefault("leash", "")) && leashedTo.equals(who.getUUID().toString())) {
            caught |= record(who, target.level(), pos, OffenceKind.LEASHED, type, 1);
        }
        // Slot keys come from the earlier look. Swapping an item records both the taking and the
        // putting.
        for (Map.Entry<String, String> slot : hand.look().entrySet()) {
            if (!slot.getKey().startsWith("slot:")) continue;
            String was = slot.getValue();
            String is = now.getOrDefault(slot.getKey(), "");
            if (was.equals(is)) continue;
            if (!was.isEmpty()) caught |= record(who, target.level(), pos, OffenceKind.FRAME_ITEM_TAKEN, was, 1);
            if (!is.isEmpty()) caught |= record(who, target.level(), pos, OffenceKind.FRAME_ITEM_PUT, is, 1);
        }
        return caught;
    }

    private static Map<String, String> lookOf(Entity target) {
        Map<String, String> look = new LinkedHashMap<>();
        look.put("removed", String.valueOf(target.isRemoved()));
        if (target instanceof ItemFrame frame) {
            look.put("slot:frame", itemOf(frame.getItem()));
        }
        if (target instanceof ArmorStand stand) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                look.put("slot:" + slot.getName(), itemOf(stand.getItemBySlot(slot)));
            }
        }
        if (target instanceof Mob mob) {
            Entity holder = mob.isLeashed() ? mob.getLeashHolder() : null;
            look.put("leash", holder == null ? "" : holder.getUUID().toString());
        }
        return look;
    }

    private static String itemOf(ItemStack stack) {
        return stack.isEmpty() ? "" : idOf(stack);
    }

    /** Records watched signs whose text changed; stops watching when expired, gone or the writer left. */
    private void readSigns(MinecraftServer server) {
        if (signs.isEmpty()) return;
        // The keys are copied so watches can be updated or removed inside the loop.
        for (UUID who : new ArrayList<>(signs.keySet())) {
            SignWatch watch = signs.get(who);
            ServerPlayer writer = server.getPlayerList().getPlayer(who);
            Level level = watch.level();
            if (writer != null && level.getGameTime() <= watch.until() && level.isLoaded(watch.at())
                    && level.getBlockEntity(watch.at()) instanceof SignBlockEntity) {
                String words = signText(level, watch.at());
                if (words.equals(watch.words())) continue;
                // The stored text is updated so each edit is recorded once.
                signs.put(who, new SignWatch(level, watch.at(), words, watch.until()));
                write(Actors.of(writer), writer, LandService.dimensionOf(level),
                        watch.at().getX(), watch.at().getY(), watch.at().getZ(),
                        OffenceKind.SIGN_EDITED, idOf(level.getBlockState(watch.at())), 1, "", "",
                        payloadOf(level, watch.at()), 0, true);
                continue;
            }
            // The watch ends once it expires, the writer leaves, the chunk unloads or the sign is
            // gone.
            signs.remove(who);
        }
    }

    private static String signText(Level level, BlockPos pos) {
        BlockEntity sign = level.getBlockEntity(pos);
        CompoundTag saved = sign == null ? null : Vanilla.beTag(sign);
        // The whole block entity tag is compared, so any change in its saved data counts as an
        // edit.
        return saved == null ? "" : saved.toString();
    }

    public void restored(Actor restorer, Level level, BlockPos pos, BlockState was, BlockState now) {
        write(restorer, null, LandService.dimensionOf(level), pos.getX(), pos.getY(), pos.getZ(),
                OffenceKind.RESTORED, idOf(now.isAir() ? was : now), 1, stateOf(was), stateOf(now), null, 0, false);
    }

    public boolean tossed(ServerPlayer who, BlockPos pos, ItemStack stack) {
        if (stack.isEmpty() || !held(who.level(), pos)) return false;
        return write(Actors.of(who), who, LandService.dimensionOf(who.level()),
                pos.getX(), pos.getY(), pos.getZ(),
                OffenceKind.ITEM_DROPPED, idOf(stack), stack.getCount(), "", "",
                Vanilla.plain(stack) ? null : bytesOf(Vanilla.itemTag(stack, who.level())), 0, true);
    }

    public boolean mounted(ServerPlayer who, Entity mount) {
        return record(who, mount.level(), mount.blockPosition(), OffenceKind.MOUNTED,
                BuiltInRegistries.ENTITY_TYPE.getKey(mount.getType()).toString(), 1);
    }

    /** Register last for a player the entity reached for; corpses also keep the dead player. */
    public void reachedForEntity(ServerPlayer who, Entity entity) {
        handled(who, entity);
        // Container entities keep only their position; corpses also keep the dead player and the
        // server tick.
        if (entity instanceof Container) {
            reached.put(who.getUUID(), entity.blockPosition());
            return;
        }
        if (!BODY.equals(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())))) {
            return;
        }
        reached.put(who.getUUID(), entity.blockPosition());
        bodies.put(who.getUUID(), new Reach(deadIn(entity), who.server.getTickCount()));
    }

    /** Dead player stored in a corpse, or NOBODY. */
    private static UUID deadIn(Entity body) {
        CompoundTag death = body.saveWithoutId(new CompoundTag()).getCompound("Death");
        // A corpse without a saved player id yields NOBODY.
        return death.hasUUID("PlayerUuid") ? death.getUUID("PlayerUuid") : NOBODY;
    }

    /** One kind of item in a container: a single sample and the total count. */
    private static record Kept(ItemStack sample, int count) {}

    /** Container contents as they were when each player opened it. */
    private final Map<UUID, Map<String, Kept>> heldOnOpen = new HashMap<>();

    /** Modded lighter that sets fire like flint and steel. */
    private static final String LIGHTER = "createdieselgenerators:lighter";

    /** Records an opened container or workstation and keeps the contents of held stores. */
    public boolean containerOpened(ServerPlayer who, AbstractContainerMenu menu) {
        if (ownThings(who, menu)) return false;
        boolean body = isBody(menu);
        boolean opening = true;
        if (body) {
            UUID reader = who.getUUID();
            int tick = who.server.getTickCount();
            Reach clicked = bodies.remove(reader);
            Reach paged = paging.remove(reader);
            // A corpse click counts only when it happened on the same server tick as this menu
            // opening. Both sides use the server tick count, not level time.
            UUID dead = clicked != null && clicked.tick() == tick ? clicked.dead() : null;
            // The page menu opens on the tick the body menu closes; it isn't a new opening.
            if (dead == null && BODY_PAGE.equals(menuId(menu)) && paged != null && paged.tick() == tick) {
                dead = paged.dead();
                opening = false;
            }
            // Opening one's own corpse, or a corpse menu without a matching click, records
            // nothing.
            if (dead == null || dead.equals(reader)) return false;
            openBody.put(reader, dead);
        } else if (bodies.remove(who.getUUID()) != null) {
            reached.remove(who.getUUID());
        }
        PersonalLoot.Copy copy = PersonalLoot.installed().copyOn(menu, who.level());
        // Personal loot copies are filed without charge and their contents are not tracked.
        if (copy != null) {
            if (opening) filed(who, who.level(), copy.at(), OffenceKind.LOOT_OPENED, copy.what(), 1);
            return false;
        }
        BlockPos pos = positionOf(who, menu);
        boolean store = isStore(menu);
        String what = body ? BODY : idOf(who.level().getBlockState(pos));
        boolean caught = opening && record(who, who.level(), pos,
                store ? OffenceKind.CONTAINER_OPENED : OffenceKind.WORKSTATION_USED, what, 1);
        // Contents are tracked only for stores on held land or in a commons.
        if (store && held(who.level(), pos)) {
            heldOnOpen.put(who.getUUID(), contentsOf(menu, who.level()));
            look(who.getUUID(), LandService.dimensionOf(who.level()) + "@" + pos.asLong());
        }
        return caught;
    }

    /** Records the items taken or put since the container was opened. */
    public boolean containerClosed(ServerPlayer who, AbstractContainerMenu menu) {
        UUID left = openBody.remove(who.getUUID());
        // The closed corpse is kept with the tick, for a page menu that may open on that same
        // tick.
        if (left != null) paging.put(who.getUUID(), new Reach(left, who.server.getTickCount()));
        Map<String, Kept> before = heldOnOpen.remove(who.getUUID());
        // The view is released even when no contents were tracked, so the viewer sets don't keep
        // stale players.
        boolean shared = stopLooking(who.getUUID());
        if (before == null) return false;
        Map<String, Kept> after = contentsOf(menu, who.level());
        BlockPos pos = positionOf(who, menu);
        // The keys seen before come first, then keys that appeared only after opening.
        List<String> seen = new ArrayList<>(before.keySet());
        for (String item : after.keySet()) {
            if (!before.containsKey(item)) seen.add(item);
        }
        Actor actor = Actors.of(who);
        String dimension = LandService.dimensionOf(who.level());
        boolean caught = false;
        for (String item : seen) {
            Kept was = before.get(item);
            Kept is = after.get(item);
            // Example: 10 of an item before and 4 after give shift -6, recorded as ITEM_TAKEN with
            // count 6.
            int shift = (is == null ? 0 : is.count()) - (was == null ? 0 : was.count());
            if (shift == 0) continue;
            // The item tag is taken from the stack as it was before when there was one.
            ItemStack sample = (was != null ? was : is).sample();
            byte[] whole = Vanilla.plain(sample) ? null : bytesOf(Vanilla.itemTag(sample, who.level()));
            // Flag 2 marks a container that others had open at the same time.
            caught |= write(actor, who, dimension, pos.getX(), pos.getY(), pos.getZ(),
                    shift < 0 ? OffenceKind.ITEM_TAKEN : OffenceKind.ITEM_PUT, idOf(sample), Math.abs(shift), "", "",
                    whole, shared ? 2 : 0, true);
        }
        return caught;
    }

    /** Players looking into each place, and which place each player looks into. */
    private final Map<String, Set<UUID>> viewers = new HashMap<>();
    private final Map<UUID, String> openPlace = new HashMap<>();
    /** Players who shared a place with someone else while looking. */
    private final Set<UUID> sharedView = new HashSet<>();

    private void look(UUID who, String place) {
        stopLooking(who);
        Set<UUID> there = viewers.computeIfAbsent(place, key -> new HashSet<>());
        there.add(who);
        openPlace.put(who, place);
        // When a second player joins, every current viewer is marked, including earlier ones. A
        // mark stays until that player stops looking, even if the others leave first.
        if (there.size() > 1) sharedView.addAll(there);
    }

    /** Stops looking; returns whether the view was shared. */
    private boolean stopLooking(UUID who) {
        String place = openPlace.remove(who);
        if (place != null) {
            Set<UUID> there = viewers.get(place);
            if (there != null) {
                there.remove(who);
                if (there.isEmpty()) viewers.remove(place);
            }
        }
        // Reading the shared mark also clears it, so each closing reports it once.
        return sharedView.remove(who);
    }

    public boolean settleTouch(ServerPlayer who) {
        Touch touch = touched.remove(who.getUUID());
        return touch != null && outcomeOf(who, touch);
    }

    /**
     * Drops every per-player entry this service keeps, including any shared view.
     */
    public void forget(UUID who) {
        heldOnOpen.remove(who);
        bodies.remove(who);
        openBody.remove(who);
        paging.remove(who);
        reached.remove(who);
        touched.remove(who);
        hands.remove(who);
        signs.remove(who);
        stopLooking(who);
    }

    /** Records that the player caught the victim; never charged. */
    public boolean caught(ServerPlayer who, Entity victim) {
        return filed(who, victim.level(), victim.blockPosition(), OffenceKind.PLAYER_CAUGHT,
                BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString(), 1);
    }

    public boolean killed(ServerPlayer who, Entity victim) {
        return killed(Actors.of(who), who, victim);
    }

    /** Records a kill of anything but a monster; killing players isn't charged. */
    public boolean killed(Actor actor, ServerPlayer hand, Entity victim) {
        // Monsters are never recorded.
        if (actor == null || victim instanceof Monster) return false;
        String what = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString();
        OffenceKind kind = victim instanceof ServerPlayer ? OffenceKind.KILL
                : victim instanceof ArmorStand ? OffenceKind.DECOR_BROKEN
                : OffenceKind.MOB_KILLED;
        // Killing a player is recorded but never charged, and the hand is passed only when a
        // charge is possible.
        boolean caught = !(victim instanceof ServerPlayer) && actor.hands();
        return write(actor, caught ? hand : null, LandService.dimensionOf(victim.level()),
                victim.getBlockX(), victim.getBlockY(), victim.getBlockZ(), kind, what, 1, caught);
    }

    /** Records broken decorations. */
    public boolean decorBroken(ServerPlayer who, Entity what) {
        return record(who, what.level(), what.blockPosition(),
                OffenceKind.DECOR_BROKEN,
                BuiltInRegistries.ENTITY_TYPE.getKey(what.getType()).toString(), 1);
    }

    private static String idOf(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    private static String idOf(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /**
     * Where a menu's container is: the reached position when close to the player, else the
     * first block entity or entity in its slots, else the player.
     */
    private BlockPos positionOf(ServerPlayer who, AbstractContainerMenu menu) {
        BlockPos tapped = reached.get(who.getUUID());
        // distSqr is squared, so 64 keeps a reached position up to 8 blocks away. At 8 blocks the
        // distance is 64 and the position is kept; at 9 it is 81 and the lookup falls back.
        if (tapped != null && tapped.distSqr(who.blockPosition()) <= 64) return tapped;
        for (var slot : menu.slots) {
            if (slot.container instanceof BlockEntity entity) {
                return entity.getBlockPos();
            }
            if (slot.container instanceof Entity carried) {
                return carried.blockPosition();
            }
        }
        return who.blockPosition();
    }

    /**
     * Whether the menu only shows the player's own things: their inventory, their horse,
     * an entity they own, or only their inventory and ender chest.
     */
    private static boolean ownThings(ServerPlayer who, AbstractContainerMenu menu) {
        if (menu == who.inventoryMenu) return true;
        if (menu instanceof HorseInventoryMenu horseMenu) return ownHorse(who, horseMenu);
        for (var slot : menu.slots) {
            // Any slot backed by an entity the player owns makes the whole menu the player's own.
            if (slot.container instanceof OwnableEntity owned
                    && who.getUUID().equals(owned.getOwnerUUID())) return true;
        }
        // Otherwise the menu is the player's own only if every slot is their inventory or ender
        // chest; a menu with no slots counts as their own.
        for (var slot : menu.slots) {
            var container = slot.container;
            if (container instanceof Inventory) continue;
            if (container instanceof PlayerEnderChestContainer) continue;
            return false;
        }
        return true;
    }

    /** Whether the horse whose inventory the menu shows is owned by the player. */
    private static boolean ownHorse(ServerPlayer who, HorseInventoryMenu menu) {
        for (Slot slot : menu.slots) {
            if (slot.container instanceof Inventory) continue;
            // Horses within 8 blocks are searched. Only the first slot outside the player's
            // inventory decides, and a horse for which hasInventoryChanged is false for that
            // slot's container is taken as the one shown.
            for (AbstractHorse horse : who.level().getEntitiesOfClass(AbstractHorse.class,
                    who.getBoundingBox().inflate(8.0))) {
                if (!horse.hasInventoryChanged(slot.container)) {
                    return who.getUUID().equals(horse.getOwnerUUID());
                }
            }
            return false;
        }
        return false;
    }

    /** Whether the menu shows stored items rather than a workstation. */
    private static boolean isStore(AbstractContainerMenu menu) {
        // Corpse menus and lecterns count as stores whatever their slots hold.
        if (isBody(menu) || menu instanceof LecternMenu) return true;
        for (var slot : menu.slots) {
            var container = slot.container;
            if (container instanceof Inventory) continue;
            if (container instanceof BlockEntity
                    || container instanceof net.minecraft.world.CompoundContainer
                    || container instanceof Entity) {
                return true;
            }
        }
        return false;
    }

    /** Registry id of the menu type, or empty when the menu has none. */
    private static String menuId(AbstractContainerMenu menu) {
        MenuType<?> type;
        try {
            type = menu.getType();
        } catch (UnsupportedOperationException untyped) {
            return "";
        }
        ResourceLocation id = BuiltInRegistries.MENU.getKey(type);
        return id == null ? "" : id.toString();
    }

    /** Items in the menu outside the player's inventory, by item and tag. */
    private static Map<String, Kept> contentsOf(AbstractContainerMenu menu, Level level) {
        if (isBody(menu)) return backingContentsOf(menu, level);
        Map<String, Kept> held = new LinkedHashMap<>();
        for (Slot slot : menu.slots) {
            if (slot.container instanceof Inventory) continue;
            // Counts are summed across slots. Two slots holding 64 and 10 stone give one entry
            // with count 74.
            keep(held, slot.getItem(), level);
        }
        return held;
    }

    /** Reads the whole backing containers, since corpse menus show only part of them. */
    private static Map<String, Kept> backingContentsOf(AbstractContainerMenu menu, Level level) {
        Map<String, Kept> held = new LinkedHashMap<>();
        // An identity set reads each backing container once, however many slots show it.
        Set<Container> read = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Slot slot : menu.slots) {
            Container store = slot.container;
            if (!(store instanceof Inventory) && read.add(store)) {
                for (int index = 0; index < store.getContainerSize(); index++) {
                    keep(held, store.getItem(index), level);
                }
            }
        }
        return held;
    }

    private static void keep(Map<String, Kept> held, ItemStack stack, Level level) {
        if (stack.isEmpty()) return;
        String key = idOf(stack);
        if (!Vanilla.plain(stack)) {
            // The tag is taken from a copy of count 1, so stacks that differ only in count share a
            // key.
            CompoundTag one = Vanilla.itemTag(stack.copyWithCount(1), level);
            key = key + "#" + (one == null ? "" : one.toString());
        }
        Kept was = held.get(key);
        // The sample is a copy of count 1, and the count carries the total.
        held.put(key, was == null ? new Kept(stack.copyWithCount(1), stack.getCount())
                : new Kept(was.sample(), was.count() + stack.getCount()));
    }

    /** Total items in the container at the position. */
    private static int countIn(Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof Container box) {
            int n = 0;
            // This is the total number of items over all slots, not the number of filled slots.
            for (int i = 0; i < box.getContainerSize(); i++) n += box.getItem(i).getCount();
            return n;
        }
        return 0;
    }
}
