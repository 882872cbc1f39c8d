/*
 * Adapts the wellhead block entity to Create's goggle tooltip by passing each line from describe()
 * to GoggleLines.add. Because the constructor is private, instances come only from the make
 * factory.
 */
package net.lordedex.atmos.create;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.lordedex.atmos.tap.WellheadBlockEntity;

/** The goggles wellhead: {@link WellheadBlockEntity} speaking the {@code IHaveGoggleInformation} contract. */
public final class WellheadGoggles extends WellheadBlockEntity implements IHaveGoggleInformation {

    private WellheadGoggles(BlockPos pos, BlockState state) { super(pos, state); }

    /**
     * Returns the base type so callers can hold it as a plain wellhead.
     */
    public static WellheadBlockEntity make(BlockPos pos, BlockState state) {
        return new WellheadGoggles(pos, state);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        for (Component line : describe()) {
            // Unlike the terminal, no indent is added here; GoggleLines.add decides how the line
            // is written.
            GoggleLines.add(tooltip, line);
        }
        return true;
    }
}
