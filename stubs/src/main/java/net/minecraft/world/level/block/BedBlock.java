// Stand-in for Minecraft's BedBlock: a bed, which explodes outside the overworld.
package net.minecraft.world.level.block;

public class BedBlock extends Block implements EntityBlock {
    /** A bed sets the spawn only where beds work: the overworld. */
    public static boolean canSetSpawn(net.minecraft.world.level.Level level) {
        return level.dimension().equals(net.minecraft.world.level.Level.OVERWORLD);
    }

    public BedBlock(Properties properties) {
        super(properties);
    }

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.BedPart> PART =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.BED_PART;
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty FACING =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty OCCUPIED =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.OCCUPIED;

    private net.minecraft.world.item.DyeColor color;

    public BedBlock(net.minecraft.world.item.DyeColor color, Properties properties) {
        this(properties);
        this.color = color;
    }

    public net.minecraft.world.item.DyeColor getColor() { return color; }

    @Override protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(FACING, PART, OCCUPIED);
    }

    /** A bed's block entity only holds its colour for drawing; the stand-in keeps none. */
    @Override public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return null;
    }

    /** From this half towards the other: the head looks back to the foot, the foot forward to the head. */
    public static net.minecraft.core.Direction getConnectedDirection(net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.core.Direction facing = state.getValue(FACING);
        return state.getValue(PART) == net.minecraft.world.level.block.state.properties.BedPart.FOOT ? facing : facing.getOpposite();
    }
}
