/*
 * Decides, each time a player opens a loot container or loot entity, whether that player's own
 * copy of its loot is renewed. A PersonalLoot box is looked up and the player and place are
 * screened. DriftRule then gives a verdict from the DriftBook's roll time and allowance, all
 * measured on the effective clock of state.drift rather than wall time. A first meeting is only
 * recorded; a renewal that succeeds is recorded, charged against the weekly allowance and
 * announced.
 */
package net.lordedex.server;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.lordedex.land.Veil;

/** Renews drift loot through {@link PersonalLoot} when a container is reached. */
public final class Drift {

    private final PolisState state;
    private final LandService land;
    private final DarkCache caches;
    private final DriftBook book;

    public Drift(PolisState state, LandService land, DarkCache caches, DriftBook book) {
        this.state = state;
        this.land = land;
        this.caches = caches;
        this.book = book;
    }

    /** Handles a block container being reached; a site uses its fixed box. */
    public boolean reachedFor(ServerPlayer player, Level level, BlockPos pos) {
        PersonalLoot loot = PersonalLoot.installed();
        // Without an installed PersonalLoot there is nothing to renew, so every reach returns
        // false.
        if (!loot.present()) {
            return false;
        }
        BlockEntity block = level.getBlockEntity(pos);
        if (block == null) {
            return false;
        }
        PersonalLoot.Box box = loot.boxOf(block);
        // Positions the cache service counts as a site use the box's fixed variant instead of the
        // box itself.
        return box != null && reach(player, level, caches.isSite(level, pos) ? box.fixed() : box, loot);
    }

    public boolean reachedForEntity(ServerPlayer player, Entity entity) {
        PersonalLoot loot = PersonalLoot.installed();
        if (!loot.present()) {
            return false;
        }
        PersonalLoot.Box box = loot.boxOf(entity);
        return box != null && reach(player, entity.level(), box, loot);
    }

    private boolean reach(ServerPlayer player, Level level, PersonalLoot.Box box,
            PersonalLoot loot) {
        // Spectators, and players sneaking with an item in the main hand, never roll or renew.
        if (player.isSpectator()
                || (player.isSecondaryUseActive() && !player.getMainHandItem().isEmpty())) {
            return false;
        }
        String dimension = LandService.dimensionOf(level);
        BlockPos origin = box.origin();
        // Nothing happens at a spot the land service answers for, or in a dimension it treats as
        // elsewhere.
        if (land.answersAt(dimension, origin.getX(), origin.getZ())
                || land.elsewhere(dimension)) {
            return false;
        }

        long wall = System.currentTimeMillis();
        // Renewal is off while the drift clock is calm; now is effective time, the scale the book
        // stores and DriftRule compares.
        boolean renewable = box.renewable() && !state.drift.calm(wall);
        long now = state.drift.now(wall);
        Rules.Clocks clocks = Presence.clocks();
        long period = clocks.driftMillis(layerAt(dimension, origin));
        UUID who = player.getUUID();
        int cap = clocks.driftWeeklyCap();
        long spent = book.spentUntil(who);

        DriftRule.Verdict verdict = DriftRule.verdict(
                book.rolledAt(box.id(), who), () -> loot.holdsCopy(box, player),
                () -> Trust.seasoned(state, who, wall), renewable,
                book.since(), now, period, spent, cap);

        // A first meeting stores the roll so its period starts counting, but renews nothing.
        if (verdict == DriftRule.Verdict.FIRST) {
            book.rolled(box.id(), who, now, now);
            return false;
        }
        // Roll and allowance are recorded only when renew succeeds; spend moves spentUntil on by a
        // week divided by the cap, so a cap of 7 charges one day per renewal.
        if (verdict == DriftRule.Verdict.RENEW && loot.renew(box, player)) {
            book.rolled(box.id(), who, now, now);
            book.spent(who, DriftRule.spend(spent, now, cap));
            state.counted("drifted", wall);
            player.displayClientMessage(Component.translatable("polis.chat.drift_renewed")
                    .withStyle(ChatFormatting.GOLD), true);
            return true;
        }
        return false;
    }

    private int layerAt(String dimension, BlockPos pos) {
        // Bands past the last one share its period, hence the clamp to bands minus one.
        return Math.min(Veil.bands() - 1,
                Veil.bandOf(land.depthPastLine(dimension, pos.getX(), pos.getZ())));
    }

    public void close() {
        book.close();
    }
}
