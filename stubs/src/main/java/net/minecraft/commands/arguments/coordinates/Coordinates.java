// Stand-in for Minecraft's Coordinates: three typed coordinates, each absolute or relative (~) to the source's position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class Coordinates {
    private final boolean[] relative;
    private final double[] value;

    private Coordinates(boolean[] relative, double[] value) {
        this.relative = relative;
        this.value = value;
    }

    /** Reads "X Y Z" of whole numbers, or ~ and ~offset for relative ones. */
    public static Coordinates parseInt(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        boolean[] relative = new boolean[3];
        double[] value = new double[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw reader.error("Incomplete (expected 3 coordinates)");
                }
                reader.skip();
            }
            // Minecraft reads a leading ^ as a local coordinate relative to the source's facing,
            // while here any ^ is an error.
            if (reader.canRead() && reader.peek() == '^') throw reader.error("Local coordinates (^) are not read by the stand-in");
            relative[i] = reader.canRead() && reader.peek() == '~';
            if (relative[i]) {
                reader.skip();
                value[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0;
            } else {
                value[i] = reader.readInt();
            }
        }
        return new Coordinates(relative, value);
    }

    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 base = source.getPosition();
        return new Vec3(value[0] + (relative[0] ? base.x : 0), value[1] + (relative[1] ? base.y : 0),
                value[2] + (relative[2] ? base.z : 0));
    }

    public BlockPos getBlockPos(CommandSourceStack source) { return BlockPos.containing(getPosition(source)); }
}
