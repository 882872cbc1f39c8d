package net.lordedex.atmos.net;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.lordedex.atmos.client.LeakParticles;
import net.lordedex.atmos.client.Pulse;
import net.lordedex.atmos.client.Readings;
import net.lordedex.atmos.create.CreateCompat;
import net.lordedex.atmos.record.OutpostRows;
import net.lordedex.atmos.registry.AtmosBlocks;
import net.lordedex.atmos.seal.Volumes;

/**
 * The mod's payload channel. It is registered as optional, so a peer without it is
 * simply sent nothing.
 */
public final class AtmosNet {

    public static final String PROTOCOL = "5";
    public static final String CHANNEL = "1";

    /** How far a leak is worth asking after. */
    private static final int ASK_REACH = 32;

    /** How often a man may ask, in ticks. */
    private static final int ASK_EVERY_TICKS = 10;
    /**
     * Keyed weakly, so a player's entry goes when the player object does. It holds the server tick
     * of his last answered ask.
     */
    private static final Map<ServerPlayer, Integer> LAST_ASK = new WeakHashMap<>();

    private AtmosNet() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(CHANNEL).optional();

        // Handlers hand their work to enqueueWork so it runs on the main thread rather than the
        // network thread, and may touch the level.
        registrar.playToClient(AtmosPayloads.Reading.TYPE, AtmosPayloads.Reading.CODEC,
                (payload, context) -> context.enqueueWork(() -> Readings.received(payload.reading(),
                        payload.fog(), payload.tint(), payload.front())));

        registrar.playToServer(AtmosPayloads.LeakAsk.TYPE, AtmosPayloads.LeakAsk.CODEC,
                (ask, context) -> context.enqueueWork(() -> {
                    // Only a server-side player can be answered. The ask carries no sender of its
                    // own.
                    if (context.player() instanceof ServerPlayer player) {
                        answerLeak(player, ask.pos());
                    }
                }));

        registrar.playToClient(AtmosPayloads.Leak.TYPE, AtmosPayloads.Leak.CODEC,
                (leak, context) -> context.enqueueWork(() -> LeakParticles.show(leak.origin(), leak.path())));

        registrar.playToClient(AtmosPayloads.Outposts.TYPE, AtmosPayloads.Outposts.CODEC,
                (payload, context) -> context.enqueueWork(() -> OutpostRows.accept(payload.rows())));

        registrar.playToClient(AtmosPayloads.Pulse.TYPE, AtmosPayloads.Pulse.CODEC,
                (payload, context) -> context.enqueueWork(() -> Pulse.hear(payload.bearing())));
    }

    /**
     * Answers a player's ask after the leak path from a block, if he is near enough,
     * equipped to ask, and has not asked too recently.
     *
     * <p>The asker holds a gauge or wears goggles, or there is no asking.
     */
    private static void answerLeak(ServerPlayer player, BlockPos origin) {
        // Compared squared. 32 blocks is 1024 in distSqr, so no square root is taken.
        if (player.blockPosition().distSqr(origin) > ASK_REACH * ASK_REACH) return;
        if (!equippedToAsk(player)) return;

        int now = player.server.getTickCount();
        Integer last = LAST_ASK.get(player);
        // An ask within 10 ticks of the last answered one is dropped silently. The tick is stored
        // only after reach and equipment pass, so a refused ask does not restart the wait.
        if (last != null && now - last < ASK_EVERY_TICKS) return;
        LAST_ASK.put(player, now);

        long[] path = Volumes.leakFor(player.serverLevel(), origin);
        // The path must go through sample, because the client's decoder throws on a path longer
        // than Leak.MAX.
        toPlayer(player, new AtmosPayloads.Leak(origin.asLong(), AtmosPayloads.Leak.sample(path)));
    }

    /** Whether a man may be told where the air is leaving. */
    public static boolean equippedToAsk(Player player) {
        return player.getMainHandItem().is(AtmosBlocks.AIR_GAUGE_ITEM.get())
                || player.getOffhandItem().is(AtmosBlocks.AIR_GAUGE_ITEM.get())
                || (ModList.get().isLoaded("create") && CreateCompat.wearingGoggles(player));
    }

    /** Sends a payload, or quietly sends nothing to those who cannot read it. */
    public static void toPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // The channel is optional, so a client without it is skipped here instead of being sent
        // bytes it has no codec for.
        if (!player.connection.hasChannel(payload)) return;
        PacketDistributor.sendToPlayer(player, payload);
    }
}
