package net.lordedex.atmos.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Rotation and facing for blocks that face one way, so each class keeps only what is specific to it. */
public final class Facing {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    private Facing() {
    }

    /** The front turned towards the player, opposite their horizontal facing. */
    public static BlockState placed(BlockState state, BlockPlaceContext context) {
        // The state's front points back at the player who placed it.
        return state.setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    public static BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    public static BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror becomes the rotation it implies for the current facing, so facing changes still
        // go through the state's rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /** One shape per horizontal facing, built by turning the north model by whole quarter turns. */
    public static Map<Direction, VoxelShape> shapes(double[]... boxes) {
        Map<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Boxes are unioned onto an empty shape, so passing no boxes gives every facing an
            // empty shape.
            VoxelShape shape = Shapes.empty();
            for (double[] box : boxes) {
                double[] turned = Turn.box(box, facing);
                shape = Shapes.or(shape,
                        Block.box(turned[0], turned[1], turned[2], turned[3], turned[4], turned[5]));
            }
            // Each unioned shape is optimised once per facing, after all boxes are added.
            out.put(facing, shape.optimize());
        }
        return out;
    }

    /**
     * Turns a model drawn facing north onto another horizontal facing. Boxes are x0,y0,z0,x1,y1,z1 on the
     * 0-16 grid. A quarter turn only ever maps an axis onto an axis, so the corners stay a corner pair.
     */
    static final class Turn {
        private Turn() {
        }

        static double[] box(double[] north, Direction onto) {
            double x0 = north[0];
            double z0 = north[2];
            double x1 = north[3];
            double z1 = north[5];
            return switch (onto) {
                // A quarter turn clockwise: north x 2..4, z 0..6 becomes x 10..16 (16-6 to 16-0),
                // z 2..4.
                case EAST -> new double[] {16 - z1, north[1], x0, 16 - z0, north[4], x1};
                // A half turn mirrors both axes; the low and high corners swap so each low value
                // stays below its high one.
                case SOUTH -> new double[] {16 - x1, north[1], 16 - z1, 16 - x0, north[4], 16 - z0};
                case WEST -> new double[] {z0, north[1], 16 - x1, z1, north[4], 16 - x0};
                // North, and any non-horizontal direction, gets a copy, so the caller's array is
                // never handed back.
                default -> north.clone();
            };
        }
    }
}
