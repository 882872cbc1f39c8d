// Stand-in for Minecraft's Tadpole: a tadpole, perhaps let out of a bucket.
package net.minecraft.world.entity.animal.frog;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Tadpole extends Mob {
    private boolean fromBucket;

    public Tadpole(EntityType<? extends Tadpole> type, Level level) {
        super(type, level);
    }

    public boolean fromBucket() { return fromBucket; }

    public void setFromBucket(boolean fromBucket) { this.fromBucket = fromBucket; }
}
