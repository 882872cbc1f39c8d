// Stand-in for Minecraft's BedBlock: a bed, which explodes outside the overworld.
package net.minecraft.world.level.block;

public class BedBlock extends Block implements EntityBlock {
    /** A bed sets the spawn only where beds work: the overworld. */
    public static boolean canSetSpawn(net.minecraft.world.level.Level level) {
        // The game asks the dimension type whether beds work; this stub checks only for the
        // overworld.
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

    /** The foot where the player clicks, the head one further the way they face; none where the head has no room. */
    @Override public net.minecraft.world.level.block.state.BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext context) {
        net.minecraft.core.Direction facing = context.getHorizontalDirection();
        net.minecraft.core.BlockPos head = context.getClickedPos().relative(facing);
        if (!context.getLevel().getBlockState(head).canBeReplaced()) return null;
        return defaultBlockState().setValue(FACING, facing).setValue(PART, net.minecraft.world.level.block.state.properties.BedPart.FOOT);
    }

    /** Placing the foot lays the head beside it. */
    @Override public void setPlacedBy(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.entity.LivingEntity placer, net.minecraft.world.item.ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide) level.setBlock(pos.relative(state.getValue(FACING)),
                state.setValue(PART, net.minecraft.world.level.block.state.properties.BedPart.HEAD), UPDATE_ALL);
    }

    /**
     * Lying down, as the game's startSleepInBed: the respawn point is set at the head (PlayerSetSpawnEvent), even by day;
     * only at night does the player fall asleep.
     */
    @Override protected net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        if (level.isClientSide) return net.minecraft.world.InteractionResult.CONSUME;
        net.minecraft.core.BlockPos head = state.getValue(PART) == net.minecraft.world.level.block.state.properties.BedPart.HEAD ? pos : pos.relative(state.getValue(FACING));
        // Where beds do not work, the game blows the bed up, but this stub does nothing. The game
        // also refuses a far, blocked, occupied or monster-ringed bed.
        if (!(player instanceof net.minecraft.server.level.ServerPlayer sleeper) || sleeper.isSleeping() || !canSetSpawn(level)) {
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        sleeper.setRespawnPosition(level.dimension(), head, sleeper.getYRot(), false, true);
        if (level.isDay()) sleeper.displayClientMessage(net.minecraft.network.chat.Component.translatable("block.minecraft.bed.no_sleep"), true);
        else sleeper.startSleeping(head);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** From this half towards the other: the head looks back to the foot, the foot forward to the head. */
    public static net.minecraft.core.Direction getConnectedDirection(net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.core.Direction facing = state.getValue(FACING);
        return state.getValue(PART) == net.minecraft.world.level.block.state.properties.BedPart.FOOT ? facing : facing.getOpposite();
    }
}
