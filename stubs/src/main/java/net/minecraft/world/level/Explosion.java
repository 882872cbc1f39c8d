// Stand-in for Minecraft's Explosion: where it went off, who set it off, and the blocks it breaks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.center = new Vec3(x, y, z);
        this.radius = radius;
    }

    public Vec3 center() { return center; }

    public float radius() { return radius; }

    /** The entity that blew up, or null (a bed, an anchor). */
    public Entity getDirectSourceEntity() { return source; }

    /** Who is to blame: the igniter of TNT, the shooter of a crystal, or the living source itself. */
    public LivingEntity getIndirectSourceEntity() {
        if (source instanceof TraceableEntity traced && traced.getOwner() instanceof LivingEntity owner) return owner;
        return source instanceof LivingEntity living ? living : null;
    }

    /** The non-air blocks within the radius. */
    public void explode() {
        // Takes every non-air block within the radius, unlike the game, which casts rays that
        // blast resistance can stop.
        int r = (int) Math.ceil(radius);
        BlockPos middle = BlockPos.containing(center);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            BlockPos at = middle.offset(dx, dy, dz);
            if (Vec3.atCenterOf(at).distanceTo(center) <= radius && !level.getBlockState(at).isAir()) toBlow.add(at);
        }
    }

    public List<BlockPos> getToBlow() { return toBlow; }
}
