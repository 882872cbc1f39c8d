/*
 * Registers the mod's items, zone filter and network payloads when the mod is built, and gives Net
 * one function that sends to the server and one that sends to a player. After that it passes
 * server game events on to static methods on Polis. Payloads sent to the server are queued onto
 * the game thread and dropped unless Polis is ready and accepts the sender at the moment the work
 * runs. Payloads sent to the client go straight to PolisClient. Many block and entity listeners
 * run at LOWEST priority without receiving cancelled events, so Polis sees only events that no
 * earlier handler cancelled.
 */
package net.lordedex;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.lordedex.client.PolisClient;
import net.lordedex.client.PolisClientEvents;
import net.lordedex.loot.LootrLoot;
import net.lordedex.loot.ZoneFilter;
import net.lordedex.money.PolisItems;
import net.lordedex.net.Door;
import net.lordedex.net.Net;
import net.lordedex.net.Post;
import net.lordedex.server.Whereabouts;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscription glue for the Polis engine. The logic lives under
 * {@link Polis}; this class registers the mod's content and payloads and
 * forwards game events there.
 */
@Mod(PolisMod.MOD_ID)
@EventBusSubscriber(modid = PolisMod.MOD_ID)
public final class PolisMod {
    public static final String MOD_ID = "polis";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * The mod event bus is passed in here, so all registration must finish in this constructor.
     * The payload and Door listeners run later, when the bus fires their events.
     */
    public PolisMod(IEventBus modBus) {
        PolisItems.register(modBus);
        ZoneFilter.register(modBus);
        modBus.addListener(PolisMod::registerPayloads);
        modBus.addListener(Door::greet);
        // The first function sends a parcel to the server and the second sends one to a given
        // ServerPlayer. Each wraps the parcel with Post.of. On a dedicated server the first
        // function is an empty lambda, so any call to send to the server does nothing.
        Net.install(
                // Only a client has a server to send to.
                FMLEnvironment.dist == Dist.CLIENT
                        ? parcel -> PacketDistributor.sendToServer(Post.of(parcel))
                        : parcel -> {},
                (player, parcel) -> PacketDistributor.sendToPlayer(player, Post.of(parcel)));
        // These listeners are added only on the client dist, so a dedicated server never registers
        // client key bindings, shaders or client setup.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modBus.addListener(PolisClientEvents::onRegisterKeys);
            modBus.addListener(PolisClientEvents::onRegisterShaders);
            modBus.addListener(PolisClientEvents::onClientSetup);
        }
        // The check runs once, at construction, so LootrLoot.install is called at most once and
        // only when Lootr is present at load time.
        if (ModList.get().isLoaded("lootr")) {
            LootrLoot.install();
            LOGGER.info("Polis: Lootr is loaded - loot and caches are each player's own.");
        } else {
            LOGGER.info("Polis: no Lootr - loot and caches are shared.");
        }
        LOGGER.info("Polis loaded - the registry is open.");
    }

    // Server-bound actions go through onServer; client-bound payloads are handed to PolisClient.
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The string "1" is the protocol version for this registrar. Calling optional() lets a
        // peer without these payloads still connect.
        var post = event.registrar("1").optional();
        Door.register(event);
        // Each of the four *Action payloads is handled in two steps. A Polis builder first turns
        // the payload body into a result for that player. Polis.handle then receives that result.
        post.playToServer(Post.ContractAction.TYPE, Post.ContractAction.CODEC,
                (payload, ctx) -> onServer(ctx, player -> Polis.handle(player, Polis.contractAction(player, payload.body()))));
        post.playToServer(Post.MarketAction.TYPE, Post.MarketAction.CODEC,
                (payload, ctx) -> onServer(ctx, player -> Polis.handle(player, Polis.marketAction(player, payload.body()))));
        post.playToServer(Post.GroupAction.TYPE, Post.GroupAction.CODEC,
                (payload, ctx) -> onServer(ctx, player -> Polis.handle(player, Polis.groupAction(player, payload.body()))));
        post.playToServer(Post.LandAction.TYPE, Post.LandAction.CODEC,
                (payload, ctx) -> onServer(ctx, player -> Polis.handle(player, Polis.landAction(player, payload.body()))));
        // SimpleAction skips the builder step: its body goes straight to Polis.simple.
        post.playToServer(Post.SimpleAction.TYPE, Post.SimpleAction.CODEC,
                (payload, ctx) -> onServer(ctx, player -> Polis.simple(player, payload.body())));
        // The client-bound handlers ignore ctx and pass only the payload body to the matching
        // PolisClient method.
        post.playToClient(Post.InboxPage.TYPE, Post.InboxPage.CODEC,
                (payload, ctx) -> PolisClient.onInbox(payload.body()));
        post.playToClient(Post.Statement.TYPE, Post.Statement.CODEC,
                (payload, ctx) -> PolisClient.onStatement(payload.body()));
        post.playToClient(Post.Stock.TYPE, Post.Stock.CODEC,
                (payload, ctx) -> PolisClient.onStock(payload.body()));
        post.playToClient(Post.Sync.TYPE, Post.Sync.CODEC,
                (payload, ctx) -> PolisClient.onSync(payload.body()));
        post.playToClient(Post.LandBook.TYPE, Post.LandBook.CODEC,
                (payload, ctx) -> PolisClient.onLandBook(payload.body()));
        post.playToClient(Post.ContractBook.TYPE, Post.ContractBook.CODEC,
                (payload, ctx) -> PolisClient.onContractBook(payload.body()));
        post.playToClient(Post.Grace.TYPE, Post.Grace.CODEC,
                (payload, ctx) -> PolisClient.onGrace(payload.body()));
        post.playToClient(Post.Meter.TYPE, Post.Meter.CODEC,
                (payload, ctx) -> PolisClient.onMeter(payload.body()));
        post.playToClient(Post.Hunted.TYPE, Post.Hunted.CODEC,
                (payload, ctx) -> PolisClient.onHunted(payload.body()));
        post.playToClient(Post.Quarry.TYPE, Post.Quarry.CODEC,
                (payload, ctx) -> PolisClient.onQuarry(payload.body()));
        post.playToClient(Post.Notice.TYPE, Post.Notice.CODEC,
                (payload, ctx) -> PolisClient.onNotice(payload.body()));
        post.playToClient(Post.Evidence.TYPE, Post.Evidence.CODEC,
                (payload, ctx) -> PolisClient.onEvidence(payload.body()));
        post.playToClient(Post.DayBook.TYPE, Post.DayBook.CODEC,
                (payload, ctx) -> PolisClient.onDayBook(payload.body()));
        post.playToClient(Post.History.TYPE, Post.History.CODEC,
                (payload, ctx) -> PolisClient.onHistory(payload.body()));
        post.playToClient(Post.Profile.TYPE, Post.Profile.CODEC,
                (payload, ctx) -> PolisClient.onProfile(payload.body()));
        post.playToClient(Post.DarkMarket.TYPE, Post.DarkMarket.CODEC,
                (payload, ctx) -> PolisClient.onDarkMarket(payload.body()));
        post.playToClient(Post.Freight.TYPE, Post.Freight.CODEC,
                (payload, ctx) -> PolisClient.onFreight(payload.body()));
        post.playToClient(Post.OilIndex.TYPE, Post.OilIndex.CODEC,
                (payload, ctx) -> PolisClient.onOilIndex(payload.body()));
        post.playToClient(Post.SeepPoints.TYPE, Post.SeepPoints.CODEC,
                (payload, ctx) -> PolisClient.onSeepPoints(payload.body()));
        post.playToClient(Post.LogSessions.TYPE, Post.LogSessions.CODEC,
                (payload, ctx) -> PolisClient.onLogSessions(payload.body()));
        post.playToClient(Post.LogSession.TYPE, Post.LogSession.CODEC,
                (payload, ctx) -> PolisClient.onLogSession(payload.body()));
        post.playToClient(Post.BlockHistory.TYPE, Post.BlockHistory.CODEC,
                (payload, ctx) -> PolisClient.onBlockHistory(payload.body()));
        post.playToClient(Post.LogAccess.TYPE, Post.LogAccess.CODEC,
                (payload, ctx) -> PolisClient.onLogAccess(payload.body()));
        post.playToClient(Post.RestoreStatus.TYPE, Post.RestoreStatus.CODEC,
                (payload, ctx) -> PolisClient.onRestoreStatus(payload.body()));
        post.playToClient(Post.RestorePreview.TYPE, Post.RestorePreview.CODEC,
                (payload, ctx) -> PolisClient.onRestorePreview(payload.body()));
        post.playToClient(Post.Lots.TYPE, Post.Lots.CODEC,
                (payload, ctx) -> PolisClient.onLots(payload.body()));
    }

    /**
     * The readiness and acceptance checks run inside the queued work, not when the packet arrives.
     * So a player who stops being accepted before the work runs is ignored. Any packet whose
     * sender is not a ServerPlayer is dropped silently.
     */
    private static void onServer(IPayloadContext ctx, Consumer<ServerPlayer> action) {
        ctx.enqueueWork(() -> {
            Player p = ctx.player();
            // Ignored until the engine is ready and accepts this player.
            if (p instanceof ServerPlayer player && Polis.ready() && Polis.accepts(player))
                Polis.received(player, () -> action.accept(player));
        });
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Passes the running server to Polis once startup has finished.
        Polis.started(event.getServer());
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Both the command dispatcher and the build context are handed over, so Polis can build
        // argument types that need registry access.
        Polis.commands(event.getDispatcher(), event.getBuildContext());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Runs while the server is shutting down and before it has stopped.
        Polis.stopping(event.getServer());
    }

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        // When Polis.chatted returns true, the message is consumed and never broadcast. When it
        // returns false, vanilla chat goes ahead unchanged.
        if (Polis.chatted(event.getPlayer(), event.getRawText())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        // Login and logout are forwarded only for ServerPlayer entities.
        if (event.getEntity() instanceof ServerPlayer player) Polis.joined(player);
    }

    @SubscribeEvent
    public static void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) Polis.left(player);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Fires on the Post phase, so Polis.tick runs once per server tick after the tick's own
        // work.
        Polis.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onEnteringSection(EntityEvent.EnteringSection event) {
        // Fires for any entity crossing a section boundary, not only players. Whereabouts.of
        // bundles the packed old and new section positions with the flag saying whether the chunk
        // changed.
        Polis.travelled(Whereabouts.of(event.getEntity(), event.didChunkChange(),
                event.getPackedOldPos(), event.getPackedNewPos()));
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A dimension change does not go through the section event above. It is reported
        // separately as an arrival built from the player's current position.
        if (event.getEntity() instanceof ServerPlayer player)
            Polis.travelled(Whereabouts.arrival(player));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockBroken(BlockEvent.BreakEvent event) {
        // Only breaks by a ServerPlayer in a real Level reach Polis. The state passed is the block
        // as it was before the break.
        if (event.getPlayer() instanceof ServerPlayer player
                && event.getLevel() instanceof Level level)
            Polis.blockBroken(player, level, event.getPos(), event.getState());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        // A placement is dropped unless it happens in a Level on the server side.
        if (!(event.getLevel() instanceof Level level) || level.isClientSide()) return;
        // A multi-block placement reports each replaced block separately.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent many) {
            for (BlockSnapshot was : many.getReplacedBlockSnapshots())
                Polis.blockPlaced(event.getEntity(), level, was.getPos(), level.getBlockState(was.getPos()), was.getState());
            return;
        }
        // For a single placement, the event's placed block is the new state and the snapshot's
        // state is the block it replaced.
        Polis.blockPlaced(event.getEntity(), level, event.getPos(), event.getPlacedBlock(),
                event.getBlockSnapshot().getState());
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Polis receives both the indirect source (for example, whoever set off the charge) and
        // the direct source. Either one may be absent. It also gets the list of blocks the
        // explosion will affect and the explosion's centre.
        Polis.exploded(event.getExplosion().getIndirectSourceEntity(), event.getExplosion().getDirectSourceEntity(),
                event.getLevel(), event.getAffectedBlocks(), event.getExplosion().center());
    }

    // When Polis takes the click, vanilla handling is cancelled and the click counts as a success.
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only a ServerPlayer can have its click taken. When reachedFor returns false, the event
        // is left untouched.
        if (event.getEntity() instanceof ServerPlayer player
                && Polis.reachedFor(player, event.getLevel(), event.getPos(), event.getFace(), event.getItemStack())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // The return value of reachedForEntity is ignored, so this interaction is never cancelled
        // here.
        if (event.getEntity() instanceof ServerPlayer player)
            Polis.reachedForEntity(player, event.getTarget());
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Item use is forwarded for every ServerPlayer, and Polis cannot cancel it from this
        // listener.
        if (event.getEntity() instanceof ServerPlayer player)
            Polis.usedItem(player, event.getLevel(), event.getItemStack());
    }

    @SubscribeEvent
    public static void onContainerOpened(PlayerContainerEvent.Open event) {
        // Open and close are forwarded as a pair with the same container menu, so Polis can match
        // each open with its close.
        if (event.getEntity() instanceof ServerPlayer player)
            Polis.containerOpened(player, event.getContainer());
    }

    @SubscribeEvent
    public static void onContainerClosed(PlayerContainerEvent.Close event) {
        if (event.getEntity() instanceof ServerPlayer player)
            Polis.containerClosed(player, event.getContainer());
    }

    /**
     * This fires for every kind of entity and in any level, with no check for server or client
     * side.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only newly added entities, not ones loaded from disk.
        if (!event.loadedFromDisk()) Polis.gateOpened(event.getEntity());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Runs at normal priority and sees only deaths that no earlier handler cancelled. A
        // lower-priority handler may still cancel the death after this call.
        Polis.killed(event.getSource(), event.getEntity());
    }

    // A death cancelled by another handler is treated as a knockout.
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onRefusedDeath(LivingDeathEvent event) {
        // This listener asks to receive cancelled events and runs at LOWEST priority, so it sees
        // the final cancelled state after every other handler.
        if (event.isCanceled()) Polis.knockedOut(event.getSource(), event.getEntity());
    }

    @SubscribeEvent
    public static void onTabName(PlayerEvent.TabListNameFormat event) {
        // Polis gets the name already set by earlier handlers, which may be null, and whatever it
        // returns replaces it.
        if (event.getEntity() instanceof ServerPlayer player)
            event.setDisplayName(Polis.tabName(player, event.getDisplayName()));
    }

    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        // Fires after damage has been applied, for any living entity. The amount passed is the
        // final damage after all reductions.
        Polis.blow(event.getSource(), event.getEntity(), event.getNewDamage());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        // Forwarded at LOWEST priority, so an attack cancelled earlier never reaches struck.
        if (event.getEntity() instanceof ServerPlayer player)
            Polis.struck(player, event.getTarget());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTrample(BlockEvent.FarmlandTrampleEvent event) {
        // Only server-side trampling is reported. The entity may be any entity, not only a player.
        if (event.getLevel() instanceof Level level && !level.isClientSide())
            Polis.trampled(event.getEntity(), level, event.getPos());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMobDestroyed(LivingDestroyBlockEvent event) {
        var level = event.getEntity().level();
        // Covers blocks broken by living entities, which the player break event above does not
        // report.
        if (!level.isClientSide()) Polis.mobDestroyed(event.getEntity(), level, event.getPos(), event.getState());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPiston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof Level level) || level.isClientSide()) return;
        // The helper may be null. Resolving it fills the list of blocks to push and the list of
        // blocks to destroy.
        var structure = event.getStructureHelper();
        // Only a structure that resolves is actually moved.
        if (structure != null && structure.resolve())
            Polis.pistonMoved(level, structure.getToPush(), structure.getToDestroy());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFluidFormed(BlockEvent.FluidPlaceBlockEvent event) {
        // Polis receives both the state being replaced and the state the fluid interaction
        // creates, such as lava meeting water.
        if (event.getLevel() instanceof Level level && !level.isClientSide())
            Polis.fluidFormed(level, event.getPos(), event.getOriginalState(), event.getNewState());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onToolUsed(BlockEvent.BlockToolModificationEvent event) {
        // Simulated modifications only ask what a tool would do and change nothing, so only real
        // ones are passed on. The state before and the final state after are both passed.
        if (!event.isSimulated() && event.getPlayer() instanceof ServerPlayer player
                && event.getLevel() instanceof Level level)
            Polis.toolChanged(player, level, event.getPos(), event.getState(), event.getFinalState());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onToss(ItemTossEvent event) {
        // The position is that of the new item entity, not the player, so a drop is placed where
        // the item appears.
        if (event.getPlayer() instanceof ServerPlayer player)
            Polis.tossed(player, event.getEntity().blockPosition(), event.getEntity().getItem());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMount(EntityMountEvent event) {
        // Dismounting is ignored, and so is any mount on the client side.
        if (event.isMounting() && !event.getLevel().isClientSide())
            Polis.mounted(event.getEntityMounting(), event.getEntityBeingMounted());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        // This event carries the exact point on the entity that was clicked. Only the player and
        // the target are passed on.
        if (event.getEntity() instanceof ServerPlayer player)
            Polis.handledEntity(player, event.getTarget());
    }

    // Passes the number of items actually taken from the stack.
    @SubscribeEvent
    public static void onPickup(ItemEntityPickupEvent.Post event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            var was = event.getOriginalStack();
            // Taking the current count from the original count gives the amount actually picked
            // up. For example, an original stack of 64 with 40 left on the ground gives 24. A
            // pickup that took nothing passes 0.
            Polis.pickedUp(player, event.getItemEntity().blockPosition(), was,
                    was.getCount() - event.getCurrentStack().getCount());
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        // This is a second listener on the same Post damage event. It runs only when the victim is
        // a ServerPlayer. The attacker is the source's causing entity, which is null for damage
        // with no entity behind it.
        if (event.getEntity() instanceof ServerPlayer victim)
            Polis.harmed(event.getSource().getEntity(), victim);
    }
}
