/*
 * Handles two NeoForge events. On block placement, a placement made by a ServerPlayer on the
 * server side is passed to Machines.placed, which stamps the placer on Create blocks. On server
 * start, it checks by reflection whether each expected hook method is present in vanilla and
 * Create classes, and joins the results into one log line.
 */
package net.lordedex.record;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.lordedex.PolisMod;
import net.lordedex.server.Witness;

/** Records machine placers and reports at startup which record hooks were applied. */
@EventBusSubscriber(modid = "polis")
public final class RecordReport {

    private RecordReport() {}

    /** Lowest priority, so it runs after the other listeners. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlaced(BlockEvent.EntityPlaceEvent event) {
        // Placements by anything other than a server player are ignored, so no placer is written
        // for them.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // getLevel gives a LevelAccessor; the pattern both narrows it to the Level that
        // Machines.placed needs and drops client-side events.
        if (!(event.getLevel() instanceof Level level) || level.isClientSide()) return;
        Machines.placed(player, level, event.getPos(), event.getPlacedBlock());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onStarted(ServerStartedEvent event) {
        // Logs, on every start, whether each injected hook is present in its target class.
        PolisMod.LOGGER.info(
                "[polis] record hooks: fire {}; flow {}; hoppers {}; Create {}; catch-all {} and {}",
                fire(), flow(), hoppers(), create(), catchAll(),
                Witness.everyChange() ? "on (everyBlockChange)" : "off");
    }

    private static String fire() {
        return said("net.minecraft.world.level.block.FireBlock", "polisRecordBurn");
    }

    private static String flow() {
        return said("net.minecraft.world.level.material.FlowingFluid",
                "polisRecordSpreadFrom", "polisRecordSpreadTo");
    }

    private static String hoppers() {
        return said("net.minecraft.world.level.block.entity.HopperBlockEntity",
                "polisRecordEject", "polisRecordSuck");
    }

    private static String catchAll() {
        return said("net.minecraft.world.level.chunk.LevelChunk", "polisRecordAnyChange");
    }

    private static String create() {
        // Without Create its classes are absent and every check below would read NOT applied, so a
        // plain message is returned instead.
        if (!ModList.get().isLoaded("create")) return "not installed - nothing to hear";
        String drills = said("com.simibubi.create.foundation.utility.BlockHelper",
                "polisRecordDestroyBlockAs");
        String named = said("com.simibubi.create.content.kinetics.base.BlockBreakingKineticBlockEntity",
                "polisRecordOnBlockBroken") + "/"
                + said("com.simibubi.create.content.kinetics.base.BlockBreakingMovementBehaviour",
                        "polisRecordDestroyBlock");
        String moved = said("com.simibubi.create.content.contraptions.Contraption",
                "polisRecordTaken", "polisRecordPlaced", "polisRecordCrushed");
        return "drills " + drills + " (named " + named + "), contraptions " + moved;
    }

    /**
     * Returns "applied" when every name is found, else the missing ones; for example, flow with
     * only polisRecordSpreadTo absent gives "NOT applied (polisRecordSpreadTo)".
     */
    private static String said(String owner, String... expected) {
        StringBuilder missing = new StringBuilder();
        for (String method : expected) {
            if (!declares(owner, method)) {
                // The comma goes only before the second and later missing names.
                missing.append(missing.isEmpty() ? "" : ", ").append(method);
            }
        }
        return missing.isEmpty() ? "applied" : "NOT applied (" + missing + ")";
    }

    private static boolean declares(String owner, String method) {
        try {
            // Passing false loads the class without running its static initializers.
            Class<?> type = Class.forName(owner, false, RecordReport.class.getClassLoader());
            for (Method m : type.getDeclaredMethods()) {
                // Matches by substring, so a declared method whose name has extra text around the
                // expected name also counts.
                if (m.getName().contains(method)) return true;
            }
            return false;
        } catch (ClassNotFoundException | LinkageError cannotSay) {
            return false;
        }
    }
}
