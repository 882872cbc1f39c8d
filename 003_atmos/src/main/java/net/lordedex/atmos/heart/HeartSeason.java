package net.lordedex.atmos.heart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.lordedex.api.Calm;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.Hands;
import net.lordedex.atmos.PolisAtmos;
import net.lordedex.atmos.air.ExposureTicker;
import net.lordedex.atmos.post.Keys;
import net.lordedex.atmos.registry.AtmosBlocks;
import net.lordedex.atmos.registry.AtmosItems;

/**
 * The Heart's season, saved with the overworld: its valves, the gate party, the stillness and what
 * the party is still owed.
 */
public final class HeartSeason extends SavedData {

    private static final String NAME = "polis_atmos_heart";
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final long MINUTE = 60_000L;
    /**
     * Marks "no altar set". save always writes the altar, so this value round-trips through the
     * save and still reads as no altar.
     */
    private static final long NONE = Long.MIN_VALUE;

    /** Entity id of a Gateways gateway. */
    private static final String GATEWAY_ENTITY = "gateways:normal_gateway";
    /** Key in the gateway's saved data that holds its gate id. */
    private static final String GATE_KEY = "gate";
    private static final String HEART_GATE = "everdawn:heart";
    /** Item id of the gate pearl the altar holds. */
    private static final String PEARL = "gateways:gate_pearl";
    /** Loot table rolled for the gate party. */
    private static final String GATE_LOOT = "polis:dark_cache_far";
    private static final int GATE_LOOT_ROLLS = 3;
    /** Experience split across the gate party. */
    private static final int GATE_EXPERIENCE = 2000;
    /** Ticks between checks, and between altar and stillness checks. */
    private static final int SECOND_TICKS = 20;
    private static final int SEASON_TICKS = 400;

    private final List<Long> valves = new ArrayList<>();
    /** The valve keys; each turn lasts the configured key time. */
    private final Keys<ServerLevel, Long> keys = new Keys<>(
            () -> AtmosConfig.heartValveKeySeconds() * 1000L, this::standingValves);
    private long altar = NONE;

    private long gateWonAt;
    private final List<UUID> gateParty = new ArrayList<>();

    private long stilledUntil;
    private long stilledSince;
    private final List<UUID> party = new ArrayList<>();
    private final Map<UUID, Integer> trophyOwed = new LinkedHashMap<>();
    private final List<Cry> cries = new ArrayList<>();
    /** Whether the valves are open. */
    private boolean valvesOpen;
    /** Gate loot not yet delivered, by player. */
    private final Map<UUID, List<ItemStack>> owedLoot = new LinkedHashMap<>();
    private boolean altarKeyed;
    private long altarTakenAt;

    /** A party to record as having stilled the Heart, and when the stillness ends. */
    private record Cry(List<UUID> party, long until) {}

    private static HeartSeason load(CompoundTag tag, HolderLookup.Provider registries) {
        HeartSeason season = new HeartSeason();
        // A one-slot array so the static helpers can share a count of unreadable ids across the
        // whole load.
        int[] skipped = {0};
        for (long pos : tag.getLongArray("valves")) {
            season.valves.add(pos);
        }
        // A save without an altar entry loads as no altar, not as the position encoded by 0.
        season.altar = tag.contains("altar") ? tag.getLong("altar") : NONE;
        season.gateWonAt = tag.getLong("gateWonAt");
        season.gateParty.addAll(readUuids(tag.getList("gateParty", Tag.TAG_STRING), skipped));
        season.stilledUntil = tag.getLong("stilledUntil");
        season.stilledSince = tag.getLong("stilledSince");
        season.party.addAll(readUuids(tag.getList("party", Tag.TAG_STRING), skipped));
        ListTag trophies = tag.getList("trophies", Tag.TAG_COMPOUND);
        for (int i = 0; i < trophies.size(); i++) {
            UUID id = uuidOf(trophies.getCompound(i).getString("who"), skipped);
            int owed = trophies.getCompound(i).getInt("count");
            // Rows with a count of zero or less are dropped. Repeated ids are summed, so a player
            // listed twice is owed both counts.
            if (id != null && owed > 0) {
                season.trophyOwed.merge(id, owed, Integer::sum);
            }
        }
        ListTag cries = tag.getList("cries", Tag.TAG_COMPOUND);
        for (int i = 0; i < cries.size(); i++) {
            CompoundTag row = cries.getCompound(i);
            List<UUID> names = readUuids(row.getList("party", Tag.TAG_STRING), skipped);
            // A cry with no readable member is dropped, because it could never be recorded.
            if (!names.isEmpty()) {
                season.cries.add(new Cry(List.copyOf(names), row.getLong("until")));
            }
        }
        season.valvesOpen = tag.getBoolean("valvesOpen");
        ListTag loot = tag.getList("owedLoot", Tag.TAG_COMPOUND);
        for (int i = 0; i < loot.size(); i++) {
            CompoundTag row = loot.getCompound(i);
            UUID who = uuidOf(row.getString("who"), skipped);
            if (who == null) {
                continue;
            }
            // Items that fail to parse are dropped without adding to the skipped count. Going
            // through owe also drops empty stacks and merges rows back per player.
            ItemStack.parse(registries, row.get("item"))
                    .ifPresent(stack -> season.owe(who, stack));
        }
        season.altarKeyed = tag.getBoolean("altarKeyed");
        season.altarTakenAt = tag.getLong("altarTakenAt");
        if (skipped[0] > 0) {
            PolisAtmos.LOGGER.warn(
                    "The Heart's season: {} unreadable id(s) in the save were skipped", skipped[0]);
        }
        return season;
    }

    /**
     * Always stored with the overworld, whatever dimension the Heart is in.
     */
    public static HeartSeason of(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(HeartSeason::new, HeartSeason::load), NAME);
    }

    public static boolean stilled(MinecraftServer server) {
        return AtmosConfig.heartEnabled()
                && stilledAt(of(server).stilledUntil, System.currentTimeMillis());
    }

    /** The stillness's start and end for the API; null when the Heart is disabled. */
    public static Calm calm(MinecraftServer server) {
        if (!AtmosConfig.heartEnabled()) {
            return null;
        }
        HeartSeason season = of(server);
        // Never stilled, or reset by restart: the API gets zero for both start and end.
        if (season.stilledUntil <= 0) {
            return new Calm(AtmosConfig.heartStillDays(), 0L, 0L);
        }
        // With no recorded start, the start is worked back from the end using the current config.
        // For example, an end of T with 3 days gives T - 259,200,000 ms.
        long since = season.stilledSince > 0
                ? season.stilledSince
                : season.stilledUntil - AtmosConfig.heartStillDays() * DAY;
        return new Calm(AtmosConfig.heartStillDays(), since, season.stilledUntil);
    }

    /** The dose multiplier: the configured stilled factor while the Heart is still, 1 otherwise. */
    public static double doseFactor(MinecraftServer server) {
        return factorFor(stilled(server), AtmosConfig.heartDoseFactorStilled());
    }

    /** One layer while the Heart is still, none otherwise. */
    public static int layerShift(MinecraftServer server) {
        return shiftFor(stilled(server));
    }

    // ---- The gate. ------------------------------------------------------------------------------

    /** Whether the entity is a gateway opened from the heart gate. */
    static boolean fromHeartGate(Entity shed) {
        if (shed == null
                || !GATEWAY_ENTITY.equals(BuiltInRegistries.ENTITY_TYPE.getKey(shed.getType())
                        .toString())) {
            return false;
        }
        // The gate id is only reachable through the entity's full saved data, so this serialises
        // the whole entity on each call.
        CompoundTag saved = shed.saveWithoutId(new CompoundTag());
        return HEART_GATE.equals(saved.getString(GATE_KEY));
    }

    /**
     * Records a gate won near the Heart: the time and the party, then pays the party. Returns
     * whether the gate counted.
     */
    public static boolean won(ServerLevel level, Vec3 gatePos) {
        Optional<GlobalPos> heart = Heart.location();
        if (heart.isEmpty() || !level.dimension().equals(heart.get().dimension())) {
            return false;
        }
        double radius = AtmosConfig.heartGateRadius();
        // Squared distances avoid a square root. A radius of 16 compares against 256.
        if (gatePos.distanceToSqr(Vec3.atCenterOf(heart.get().pos())) > radius * radius) {
            return false;
        }
        HeartSeason season = of(level.getServer());
        // The party is every non-spectator within the radius of the gate.
        season.gateWonAt = System.currentTimeMillis();
        season.gateParty.clear();
        for (ServerPlayer player : level.players()) {
            // Membership is measured from the gate, not from the Heart.
            if (!player.isSpectator() && player.position().distanceToSqr(gatePos) <= radius * radius) {
                season.gateParty.add(player.getUUID());
            }
        }
        season.setDirty();
        season.pay(level, gatePos);
        return true;
    }

    /** Shares the gate's reward: loot rolls go round the party, experience is split evenly. */
    private void pay(ServerLevel level, Vec3 gatePos) {
        List<ServerPlayer> winners = new ArrayList<>();
        for (UUID id : gateParty) {
            // Members gone offline since the win get no loot or experience from it. They stay in
            // gateParty, so they can still be owed a trophy.
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player != null) {
                winners.add(player);
            }
        }
        if (winners.isEmpty()) {
            return;
        }
        // An id that does not parse falls back to the empty table, so the party only gets
        // experience.
        ResourceLocation table = ResourceLocation.tryParse(GATE_LOOT);
        var lootTable = table == null ? LootTable.EMPTY
                : level.getServer().reloadableRegistries()
                        .getLootTable(ResourceKey.create(Registries.LOOT_TABLE, table));
        // Each roll goes to the next member in turn.
        for (int roll = 0; roll < GATE_LOOT_ROLLS; roll++) {
            // With 3 rolls and 2 winners, the rolls go to winners 0, 1, 0.
            ServerPlayer winner = winners.get(winnerOfRoll(roll, winners.size()));
            LootParams params = new LootParams.Builder(level)
                    .withParameter(LootContextParams.ORIGIN, gatePos)
                    .withParameter(LootContextParams.THIS_ENTITY, winner)
                    .withLuck(winner.getLuck())
                    .create(LootContextParamSets.CHEST);
            // Everything rolled is owed first and handed over below.
            for (ItemStack stack : lootTable.getRandomItems(params)) {
                owe(winner.getUUID(), stack);
            }
        }
        for (int i = 0; i < winners.size(); i++) {
            // 2000 over 3 winners gives 666 each, and the first winner gets 668.
            winners.get(i).giveExperiencePoints(experienceShare(GATE_EXPERIENCE, winners.size(), i));
        }
        // Hand over now what fits; the rest stays owed.
        for (ServerPlayer winner : winners) {
            deliverLoot(winner);
        }
        setDirty();
    }

    private void owe(UUID who, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        // Copied so that later shrinking of the owed stack does not touch the stack that was
        // passed in.
        owedLoot.computeIfAbsent(who, id -> new ArrayList<>()).add(stack.copy());
    }

    /** Hands the player the loot they are owed, keeping whatever does not fit for later. */
    private void deliverLoot(ServerPlayer player) {
        List<ItemStack> owed = owedLoot.get(player.getUUID());
        if (owed == null) {
            return;
        }
        int arrived = 0;
        for (ItemStack stack : owed) {
            int given = Hands.give(player, stack);
            // The owed stack is shrunk in place by what was handed over, so a partly delivered
            // stack keeps only its remainder.
            stack.shrink(given);
            arrived += given;
        }
        // Fully delivered stacks are removed, and so is an emptied entry. That way owedLoot only
        // holds players who are still owed something.
        owed.removeIf(ItemStack::isEmpty);
        if (owed.isEmpty()) {
            owedLoot.remove(player.getUUID());
        }
        // Only marks the data dirty when something actually moved.
        if (arrived > 0) {
            setDirty();
        }
    }

    // ---- The valves. ----------------------------------------------------------------------------

    /**
     * Called when a valve is broken: inside the gate's window the valves open and a full set of keys
     * stills the Heart; otherwise the valves are restored.
     */
    public static void valveBroken(ServerLevel level, BlockPos pos) {
        MinecraftServer server = level.getServer();
        HeartSeason season = of(server);
        // Unregistered blocks are ignored. While the Heart is still, a broken valve changes
        // nothing and is not restored.
        if (!season.valves.contains(pos.asLong()) || stilled(server)) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean inWindow = season.inWindow(now);
        // The valves were already opened in this window. If the keys have lapsed since, this break
        // closes everything instead of arming.
        boolean reopening = inWindow && season.valvesOpen;
        // The keys ran out while the valves were open: close them.
        if (reopening && !season.keys.open(level, now)) {
            season.closeValves(level);
            return;
        }
        // Because of the short-circuit, arm is only called inside the window, so a break outside
        // it never arms a key.
        switch (judge(inWindow, inWindow && season.keys.arm(level, pos.asLong(), now) == Keys.Turn.COMPLETE)) {
            case RESTORE -> season.closeValves(level);
            case WAIT -> {
                season.valvesOpen = true;
                season.setDirty();
            }
            case STILL -> season.still(server, now);
        }
    }

    private boolean inWindow(long now) {
        return inWindow(gateWonAt, now, AtmosConfig.heartValveWindowMinutes());
    }

    /** Restores the valves and resets the keys. */
    private void closeValves(ServerLevel level) {
        restoreValves(level);
        keys.reset(level);
        valvesOpen = false;
        setDirty();
    }

    /** The registered valves that are still in place. */
    private List<Long> standingValves(ServerLevel level) {
        List<Long> standing = new ArrayList<>();
        for (long pos : valves) {
            if (level.getBlockState(BlockPos.of(pos)).is(AtmosBlocks.VALVE.get())) {
                standing.add(pos);
            }
        }
        return standing;
    }

    private void still(MinecraftServer server, long now) {
        // Two still days gives now + 172,800,000 ms.
        stilledUntil = now + AtmosConfig.heartStillDays() * DAY;
        stilledSince = now;
        party.clear();
        // The party is copied from the gate party.
        party.addAll(gateParty);
        // Each party member is owed one trophy.
        for (UUID id : party) {
            // Counts add up, so a member who stills the Heart twice before collecting is owed two.
            trophyOwed.merge(id, 1, Integer::sum);
        }
        // The stilling is recorded once the party is back.
        if (!party.isEmpty()) {
            // An empty party leaves nothing to record.
            cries.add(new Cry(List.copyOf(party), stilledUntil));
        }
        // Setting this to 0 closes the window, since inWindow needs wonAt above 0.
        gateWonAt = 0;
        valvesOpen = false;
        setDirty();
        // Online members get their trophy now; the rest on a later tick or login.
        for (UUID id : party) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                deliverTrophy(player);
            }
        }
    }

    // ---- The tick: records, owed items, open valves, the stillness and the altar. ---------------

    /** Hands over owed trophies and loot on login. */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            joined(player);
        }
    }

    /** Delivers whatever the player is owed. */
    public static void joined(ServerPlayer player) {
        HeartSeason season = of(player.server);
        season.deliverTrophy(player);
        season.deliverLoot(player);
    }

    /** Gives the owed trophies that fit; the rest stays owed. */
    private void deliverTrophy(ServerPlayer player) {
        int owed = trophyOwed.getOrDefault(player.getUUID(), 0);
        if (owed <= 0) {
            return;
        }
        int given = Hands.give(
                player, new ItemStack(AtmosItems.HEART_VALVE_ITEM.get(), owed));
        // If nothing fit, there is no message and no save. The count stays owed.
        if (given == 0) {
            return;
        }
        if (given >= owed) {
            trophyOwed.remove(player.getUUID());
        } else {
            trophyOwed.put(player.getUUID(), owed - given);
        }
        setDirty();
        player.sendSystemMessage(Component
                .translatable("polis_atmos.heart.trophy"));
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        tick(event.getServer());
    }

    public static void tick(MinecraftServer server) {
        // Everything below runs once every 20 ticks.
        if (server.getTickCount() % SECOND_TICKS != 0) {
            return;
        }
        HeartSeason season = of(server);
        // Records and deliveries go on even when no Heart is placed.
        season.cryIfBack(server);
        season.offerTrophies(server);
        Optional<GlobalPos> heart = Heart.location();
        if (heart.isEmpty()) {
            return; // no Heart placed
        }
        ServerLevel level = server.getLevel(heart.get().dimension());
        if (level == null) {
            return;
        }
        // Open valves close once the window or the keys run out.
        long now = System.currentTimeMillis();
        // Skipped while stilled; still() has already cleared valvesOpen.
        if (season.valvesOpen && !stilled(server)
                && (!season.inWindow(now) || !season.keys.open(level, now))) {
            season.closeValves(level);
        }
        // SEASON_TICKS must stay a multiple of SECOND_TICKS, or this point is never reached. At
        // 400 it runs on every 20th pass.
        if (server.getTickCount() % SEASON_TICKS != 0) {
            return;
        }
        // restart sets stilledUntil to 0, so an ended stillness restarts exactly once.
        if (season.stilledUntil > 0 && !stilledAt(season.stilledUntil, now)) {
            season.restart(level);
        }
        if (!stilled(server)) {
            season.keyAltar(level);
        }
    }

    private void cryIfBack(MinecraftServer server) {
        // Cries are recorded in order. One whose party is not back holds up every cry behind it.
        while (!cries.isEmpty() && partyBack(server, cries.get(0).party())) {
            Cry cry = cries.remove(0);
            setDirty();
            PolisApi.records().heartStilled(cry.party(), cry.until());
        }
    }

    private static boolean partyBack(MinecraftServer server, List<UUID> party) {
        boolean anyBack = false;
        boolean anyOut = false;
        for (UUID id : party) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                continue; // offline members count neither way
            }
            // A layer of -1 counts as back; any other layer counts as still out.
            if (ExposureTicker.layerOf(player) == -1) {
                anyBack = true;
            } else {
                anyOut = true;
            }
        }
        // If every member is offline, anyBack stays false and nothing is recorded.
        return cryNow(anyBack, anyOut);
    }

    private void offerTrophies(MinecraftServer server) {
        // The keys are copied because delivery removes entries from the map while this loop runs.
        for (UUID member : List.copyOf(trophyOwed.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(member);
            if (player != null) {
                deliverTrophy(player);
            }
        }
        for (UUID member : List.copyOf(owedLoot.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(member);
            if (player != null) {
                deliverLoot(player);
            }
        }
    }

    /** Ends the stillness: the altar may refill, the keys reset and the valves are restored. */
    void restart(ServerLevel level) {
        // stilledSince is kept. Calm still reports zeros, because stilledUntil is 0.
        stilledUntil = 0;
        party.clear();
        // The altar may refill right away.
        altarTakenAt = 0;
        valvesOpen = false;
        keys.reset(level);
        restoreValves(level);
        setDirty();
    }

    /** Puts back missing valves where the spot is free; occupied spots are counted and left. */
    private void restoreValves(ServerLevel level) {
        int breached = 0;
        for (long pos : valves) {
            BlockPos blockPos = BlockPos.of(pos);
            level.getChunkAt(blockPos); // load the chunk so the restore works with nobody nearby
            BlockState current = level.getBlockState(blockPos);
            if (current.is(AtmosBlocks.VALVE.get())) {
                continue;
            }
            // A block that cannot be replaced, or any living entity inside the block space, leaves
            // the spot alone and counts it.
            if (!current.canBeReplaced() || !level.getEntitiesOfClass(
                    LivingEntity.class,
                    new AABB(blockPos)).isEmpty()) {
                breached++;
                continue;
            }
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(blockPos, AtmosBlocks.VALVE.get().defaultBlockState(), 3);
        }
        if (breached > 0) {
            PolisAtmos.LOGGER.warn(
                    "The Heart: {} valve spot(s) hold something a player placed, or somebody standing, and were left as they are; `polis_atmos heart register` counts what stands",
                    breached);
        }
    }

    /**
     * Keeps a heart pearl in the altar's first slot: notes when a pearl is taken, and refills the
     * empty slot once the refill time has passed since then.
     */
    private void keyAltar(ServerLevel level) {
        if (altar == NONE) {
            return;
        }
        BlockPos pos = BlockPos.of(altar);
        // An unloaded altar is skipped without loading its chunk. Only the first slot is used.
        if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof Container container)
                || container.getContainerSize() == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        ItemStack stack = container.getItem(0);
        boolean keyed = isPearl(stack);
        // A pearl that was in the slot and is gone now counts as taken.
        long takenAt = takenAtAfter(altarKeyed, keyed, altarTakenAt, now);
        // When a pearl is taken, this pass just notes the time and returns. Refilling waits the
        // full refill time from that moment.
        if (takenAt != altarTakenAt) {
            altarTakenAt = takenAt;
            altarKeyed = false;
            setDirty();
            return;
        }
        if (keyed) {
            markKeyed(true);
            return;
        }
        // The slot must be empty, so anything other than a pearl sitting there is never
        // overwritten.
        if (!mayRefill(stack.isEmpty(), altarTakenAt, now, AtmosConfig.heartAltarRefillMinutes())) {
            return;
        }
        MinecraftServer server = level.getServer();
        // Refill through the item command so the pearl carries the heart gate.
        server.getCommands().performPrefixedCommand(
                server.createCommandSourceStack().withSuppressedOutput(),
                String.format("execute in %s run item replace block %d %d %d container.0 with %s[gateways:gateway=\"%s\"]",
                        level.dimension().location(), pos.getX(), pos.getY(), pos.getZ(),
                        PEARL, HEART_GATE));
        // Check whether the command actually placed a pearl.
        markKeyed(isPearl(container.getItem(0)));
    }

    private void markKeyed(boolean keyed) {
        if (altarKeyed != keyed) {
            altarKeyed = keyed;
            setDirty();
        }
    }

    private static boolean isPearl(ItemStack stack) {
        return PEARL.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    // ---- Registration, queries and saving. ------------------------------------------------------

    /** Registers every valve within the radius around the Heart. */
    int register(ServerLevel level, BlockPos heart, int radius) {
        // This replaces the registered set. The cube has a side of 2r+1; r = 8 checks 17³ = 4913
        // positions.
        valves.clear();
        for (BlockPos pos : BlockPos.betweenClosed(
                heart.offset(-radius, -radius, -radius), heart.offset(radius, radius, radius))) {
            if (level.getBlockState(pos).is(AtmosBlocks.VALVE.get())) {
                valves.add(pos.asLong());
            }
        }
        setDirty();
        return valves.size();
    }

    void altar(BlockPos pos) {
        altar = pos.asLong();
        // A new altar starts unkeyed and never taken, so it may refill on the next check.
        altarKeyed = false;
        altarTakenAt = 0;
        setDirty();
    }

    int standing(ServerLevel level) {
        int standing = 0;
        for (long pos : valves) {
            if (level.getBlockState(BlockPos.of(pos)).is(AtmosBlocks.VALVE.get())) {
                standing++;
            }
        }
        return standing;
    }

    int valveCount() {
        return valves.size();
    }

    long stilledUntil() {
        return stilledUntil;
    }

    /** Stills the Heart now with the given party. */
    void stillNow(MinecraftServer server, List<UUID> who) {
        // This replaces the gate party, so these players become the ones credited with the
        // stillness.
        gateParty.clear();
        gateParty.addAll(who);
        still(server, System.currentTimeMillis());
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("valves", new LongArrayTag(valves));
        tag.putLong("altar", altar);
        tag.putLong("gateWonAt", gateWonAt);
        tag.put("gateParty", uuids(gateParty));
        tag.putLong("stilledUntil", stilledUntil);
        tag.putLong("stilledSince", stilledSince);
        tag.put("party", uuids(party));
        ListTag trophies = new ListTag();
        for (Map.Entry<UUID, Integer> owed : trophyOwed.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.putString("who", owed.getKey().toString());
            row.putInt("count", owed.getValue());
            trophies.add(row);
        }
        tag.put("trophies", trophies);
        ListTag cries = new ListTag();
        for (Cry cry : this.cries) {
            CompoundTag row = new CompoundTag();
            row.put("party", uuids(cry.party()));
            row.putLong("until", cry.until());
            cries.add(row);
        }
        tag.put("cries", cries);
        tag.putBoolean("valvesOpen", valvesOpen);
        ListTag owedLoot = new ListTag();
        for (Map.Entry<UUID, List<ItemStack>> owed : this.owedLoot.entrySet()) {
            for (ItemStack stack : owed.getValue()) {
                CompoundTag row = new CompoundTag();
                row.putString("who", owed.getKey().toString());
                // Each owed stack is its own row. load merges the rows back per player.
                row.put("item", stack.save(registries));
                owedLoot.add(row);
            }
        }
        tag.put("owedLoot", owedLoot);
        tag.putBoolean("altarKeyed", altarKeyed);
        tag.putLong("altarTakenAt", altarTakenAt);
        return tag;
    }

    private static ListTag uuids(Iterable<UUID> ids) {
        ListTag list = new ListTag();
        for (UUID id : ids) {
            list.add(StringTag.valueOf(id.toString()));
        }
        return list;
    }

    private static List<UUID> readUuids(ListTag list, int[] skipped) {
        List<UUID> ids = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            UUID id = uuidOf(list.getString(i), skipped);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    static UUID uuidOf(String text, int[] skipped) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException bad) {
            // A bad id is counted and skipped instead of thrown, so one bad entry does not fail
            // the whole load.
            skipped[0]++;
            return null;
        }
    }

    // ---- Pure rules. ----------------------------------------------------------------------------

    /** What a broken valve leads to. */
    enum Fall { RESTORE, WAIT, STILL }

    /** The dose multiplier: the stilled factor while still, 1 otherwise. */
    static double factorFor(boolean stilled, double stilledFactor) {
        return stilled ? stilledFactor : 1.0;
    }

    static int shiftFor(boolean stilled) {
        return stilled ? 1 : 0;
    }

    /** Record once someone is back and nobody online is still out. */
    static boolean cryNow(boolean anyBack, boolean anyOut) {
        return anyBack && !anyOut;
    }

    /** Outside the window the valves are restored; inside, a full set stills the Heart. */
    static Fall judge(boolean inWindow, boolean setFull) {
        if (!inWindow) {
            return Fall.RESTORE;
        }
        return setFull ? Fall.STILL : Fall.WAIT;
    }

    /** A pearl that was keyed and is gone marks the time it was taken. */
    static long takenAtAfter(boolean wasKeyed, boolean keyed, long takenAt, long now) {
        return wasKeyed && !keyed ? now : takenAt;
    }

    /** An empty slot may refill once the refill time has passed since the last taking. */
    static boolean mayRefill(boolean empty, long takenAt, long now, int refillMinutes) {
        // A takenAt of 0 or less means never taken. 30 refill minutes means 1,800,000 ms.
        return empty && (takenAt <= 0 || now - takenAt >= refillMinutes * MINUTE);
    }

    /** Rolls go round the party in turn. */
    static int winnerOfRoll(int roll, int partySize) {
        // partySize must be above 0. pay returns before any roll when nobody is online.
        return roll % partySize;
    }

    /** An even share; the first member also gets the remainder. */
    static int experienceShare(int total, int partySize, int index) {
        // Also needs partySize above 0. The remainder goes only to index 0.
        return total / partySize + (index == 0 ? total % partySize : 0);
    }

    static boolean inWindow(long wonAt, long now, int windowMinutes) {
        // now must not be before wonAt, so a clock that moves back does not open the window. With
        // 5 minutes, the window ends at wonAt + 300,000, inclusive.
        return wonAt > 0 && now >= wonAt && now - wonAt <= windowMinutes * MINUTE;
    }

    static boolean stilledAt(long stilledUntil, long now) {
        // Strict comparison: at exactly stilledUntil the Heart is no longer still.
        return now < stilledUntil;
    }
}
