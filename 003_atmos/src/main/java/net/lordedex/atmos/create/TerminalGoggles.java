/*
 * Adapts the oil terminal block entity to Create's goggle tooltip, writing each line from
 * describe() into the tooltip behind a fixed indent. Because the constructor is private, instances
 * come only from the make factory.
 */
package net.lordedex.atmos.create;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.lordedex.atmos.line.OilTerminalBlockEntity;

/** The goggles terminal: {@link OilTerminalBlockEntity} speaking the {@code IHaveGoggleInformation} contract. */
public final class TerminalGoggles extends OilTerminalBlockEntity implements IHaveGoggleInformation {
    /**
     * Four spaces, put in front of every described line.
     */
    private static final String INDENT = "    ";

    private TerminalGoggles(BlockPos pos, BlockState state) { super(pos, state); }

    /**
     * Returns the base type so callers can hold it as a plain terminal.
     */
    public static OilTerminalBlockEntity make(BlockPos pos, BlockState state) {
        return new TerminalGoggles(pos, state);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        for (Component line : describe()) {
            // A literal indent is created and the described line is appended to it.
            tooltip.add(Component.literal(INDENT).append(line));
        }
        // True is returned even when describe() yields no lines.
        return true;
    }
}
