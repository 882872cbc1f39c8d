package net.lordedex.atmos.life;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.player.BonemealEvent;
import net.neoforged.neoforge.event.level.BlockGrowFeatureEvent;
import net.neoforged.neoforge.event.level.block.CropGrowEvent;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.seal.Volumes;

/**
 * Whether a plant grows where it stands. Plants need clean air; from {@link #LAMPS_FROM_LAYER} on they
 * also need light from a nearby grow lamp, or else grow only at {@link #SKY_SHARE} of the usual rate.
 * Crop growth, bone meal and feature growth (saplings and the like) are all gated here.
 */
public final class Growth {

    /** The layer from which plants need lamp light to grow at the full rate. */
    public static final int LAMPS_FROM_LAYER = 2;
    /** The lamp light a plant needs to grow at the full rate. */
    public static final int LAMP_LIGHT = 9;
    /** A lamp's light at distance zero; it falls by one per block. */
    public static final int LAMP_GLOW = 15;
    /** How far a lamp's light reaches, in blocks. */
    public static final int LAMP_REACH = 6;
    /** The growth chance without enough lamp light. */
    public static final double SKY_SHARE = 0.25;

    private Growth() {
    }

    /**
     * The share of growth attempts that succeed.
     *
     * @param layer        the layer at the plant; below {@link #LAMPS_FROM_LAYER} growth is never reduced
     * @param blockLight   the block light at the plant
     * @param lampDistance the nearest lit lamp's distance; {@link GrowLamps#NONE} for none
     */
    public static double lightShare(int layer, int blockLight, int lampDistance) {
        if (layer < LAMPS_FROM_LAYER) {
            return 1.0;
        }
        // Lamp light is 15 minus the distance, floored at 0 and capped by the block light actually
        // present. For example, a lamp 4 blocks away gives 11, but a block light of 8 caps it at
        // 8, which is below 9 and gives 0.25. NONE yields 0 without overflowing.
        int lamp = Math.min(blockLight, Math.max(0, LAMP_GLOW - Math.max(0, lampDistance)));
        return lamp >= LAMP_LIGHT ? 1.0 : SKY_SHARE;
    }

    /**
     * Whether the air at {@code pos} is clean: always outside any layer ({@code -1}), otherwise only where a
     * sealed volume serves the position.
     */
    public static boolean cleanAir(Level level, BlockPos pos) {
        var dimension = level.dimension().location().toString();
        // Layer -1 means outside every layer, where air is always clean.
        if (PolisApi.server().layerAt(dimension, pos.getX(), pos.getZ()) == -1) {
            return true;
        }
        // Inside a layer, a non-server level never counts as clean.
        return level instanceof ServerLevel server
                && Volumes.served(server, pos);
    }

    /** Gates crop growth; the sulphurbloom is left to its own rules. */
    public static void onCropGrow(CropGrowEvent.Pre event) {
        // The event's level may be an accessor that is not a Level; such events are left alone.
        Level level = event.getLevel() instanceof Level l ? l : null;
        if (level == null || level.isClientSide()) {
            return;
        }
        // The sulphurbloom decides its own growth, so this gate never touches it.
        if (event.getState().getBlock() instanceof SulphurbloomBlock) {
            return;
        }
        if (!grows(level, event.getPos())) {
            event.setResult(CropGrowEvent.Pre.Result.DO_NOT_GROW);
        }
    }

    /** Whether a plant at {@code pos} grows this attempt. */
    public static boolean grows(Level level, BlockPos pos) {
        if (!cleanAir(level, pos)) {
            return false;
        }
        String dimension = level.dimension().location().toString();
        int layer = PolisApi.server().layerAt(dimension, pos.getX(), pos.getZ());
        // Below the lamp layer, clean air alone is enough.
        if (layer < LAMPS_FROM_LAYER) {
            return true;
        }
        double share = lightShare(layer, level.getBrightness(LightLayer.BLOCK, pos), GrowLamps.nearest(level, pos, LAMP_REACH));
        // A full share skips the random roll entirely.
        return share >= 1.0 || level.getRandom().nextDouble() < share;
    }

    /** Cancels bone meal where it does not work. */
    public static void onBonemeal(BonemealEvent event) {
        Level level = event.getLevel();
        if (level.isClientSide()) {
            return;
        }
        if (!bonemealWorks(level, event.getPos(), event.getState())) {
            // Both calls are made, so the bone meal reports failure and the vanilla handling does
            // not run.
            event.setSuccessful(false);
            event.setCanceled(true);
        }
    }

    /** Bone meal works on a sulphurbloom anywhere, and on everything else only in clean air. */
    public static boolean bonemealWorks(Level level, BlockPos pos, BlockState state) {
        return state.getBlock() instanceof SulphurbloomBlock
                || cleanAir(level, pos);
    }

    /** Gates block-driven feature growth, such as saplings growing into trees. */
    public static void onFeatureGrow(BlockGrowFeatureEvent event) {
        if (!(event.getLevel() instanceof Level level) || level.isClientSide()) {
            return;
        }
        if (!grows(level, event.getPos())) {
            event.setCanceled(true);
        }
    }
}
