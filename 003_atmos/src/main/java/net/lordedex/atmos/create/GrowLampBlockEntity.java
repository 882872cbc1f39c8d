package net.lordedex.atmos.create;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.lordedex.atmos.life.GrowLamps;

/**
 * The grow lamp. All it asks of the network is whether it is turning and not overstressed —
 * {@code isOverStressed()} is Create's own bit, so the lamp and the stress gauge agree.
 *
 * <p>It keeps {@code LIT} true to that, so {@link GrowLampBlock#light} can read the block state
 * alone. It also keeps {@link GrowLamps} told, lamp by lamp — added when it starts turning,
 * dropped when it stops or is invalidated.
 */
public class GrowLampBlockEntity extends KineticBlockEntity {

    /** whether this lamp is currently registered with {@link GrowLamps} — so an unload takes back
     *  only a claim that was made, and the registry is told only when the answer changes. */
    private boolean told;

    public GrowLampBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    private boolean turning() {
        // An overstressed lamp counts as not turning even while its speed is nonzero.
        return getSpeed() != 0 && !isOverStressed();
    }

    @Override
    public void tick() {
        super.tick();
        // Clients, levelless and virtual entities never change the state or tell GrowLamps.
        if (level == null || level.isClientSide || isVirtual()) return;
        // an entity that is no longer the one in the world must not put a light claim back
        if (level.getBlockEntity(worldPosition) != this) return;
        boolean lit = turning();
        BlockState state = getBlockState();
        // The block state is switched only when it differs, so a steady lamp causes no update
        // every tick.
        if (state.getValue(GrowLampBlock.LIT) != lit) {
            KineticBlockEntity.switchToBlockState(level, worldPosition, state.setValue(GrowLampBlock.LIT, lit));
        }
        // GrowLamps hears only about changes, and told mirrors the last thing it was told.
        if (lit != told) {
            told = lit;
            GrowLamps.set(level, worldPosition, lit);
        }
    }

    @Override
    public void invalidate() {
        // unload and removal alike: take back only what this entity was holding
        if (level != null && told) {
            // Clearing told stops a second invalidate from telling GrowLamps again.
            GrowLamps.set(level, worldPosition, false);
            told = false;
        }
        // This runs after the release, while level is still set.
        super.invalidate();
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        Component layer = Component.translatable("polis.ui.dark_band_2");
        // Here 6 and layer are the format arguments of the translatable "how" line.
        GoggleLines.add(tooltip, Component.translatable("polis_atmos.goggles.grow_lamp.how", 6, layer),
                ChatFormatting.GRAY);
        return true;
    }
}
