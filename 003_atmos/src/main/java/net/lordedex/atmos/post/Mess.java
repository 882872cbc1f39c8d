/*
 * When a server player finishes an item tagged as a hot meal, looks up the serving volume at the
 * eater's eye block. It then counts the other players at the table. If that count reaches the
 * configured company, the eater gets the STEADY effect for the configured minutes and a gray
 * action-bar message. floor() returns the configured steady floor while that effect is active, and
 * 0.0 otherwise.
 */
package net.lordedex.atmos.post;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.registry.AtmosEffects;
import net.lordedex.atmos.registry.AtmosTags;
import net.lordedex.atmos.seal.Volume;
import net.lordedex.atmos.seal.Volumes;

public final class Mess {

    /**
     * 20 ticks per second times 60 seconds.
     */
    private static final int TICKS_PER_MINUTE = 1200;

    private Mess() { }

    /**
     * othersServed never includes the eater, so needed = 2 requires two other diners.
     */
    public static boolean shared(int othersServed, int needed) {
        return othersServed >= needed;
    }

    public static double floor(Player player) {
        return player.hasEffect(AtmosEffects.STEADY) ? AtmosConfig.steadyFloor() : 0.0;
    }

    public static void onFinish(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer eater)
                || !event.getItem().is(AtmosTags.HOT_MEALS)) {
            return;
        }
        Volume room = Volumes.servingAt(eater.serverLevel(), eyes(eater));
        // A null room means the eater is not standing in a serving volume, so no effect is given.
        if (room == null || !shared(atTable(eater, room), AtmosConfig.messCompany())) {
            return;
        }
        // Example: steadyMinutes 5 gives 5 * 1200 = 6000 ticks.
        eater.addEffect(new MobEffectInstance(AtmosEffects.STEADY,
                AtmosConfig.steadyMinutes() * TICKS_PER_MINUTE));
        // The true flag shows the message on the action bar instead of in chat.
        eater.displayClientMessage(Component.translatable("polis_atmos.chat.steady")
                .withStyle(ChatFormatting.GRAY), true);
    }

    private static BlockPos eyes(ServerPlayer player) {
        return BlockPos.containing(player.getEyePosition());
    }

    private static int atTable(ServerPlayer eater, Volume room) {
        ServerLevel level = eater.serverLevel();
        double reach = AtmosConfig.messRadius();
        int count = 0;
        for (ServerPlayer other : level.players()) {
            BlockPos at = eyes(other);
            // Distance is compared squared, so radius 8 means distanceToSqr <= 64. The other
            // player's eye block must be in the same room's packed cell set and must itself be
            // served.
            if (other != eater && !other.isSpectator()
                    && other.distanceToSqr(eater) <= reach * reach
                    && room.cells().contains(at.asLong())
                    && Volumes.served(level, at)) {
                count++;
            }
        }
        return count;
    }
}
