// Stand-in for Minecraft's BucketItem: a bucket, empty or holding a fluid.
package net.minecraft.world.item;

public class BucketItem extends Item {
    public BucketItem(Properties properties) {
        super(properties);
    }

    /** The fluid the bucket holds; empty for the empty bucket. */
    public net.minecraft.world.level.material.Fluid content = net.minecraft.world.level.material.Fluids.EMPTY;

    public BucketItem(net.minecraft.world.level.material.Fluid content, Properties properties) {
        this(properties);
        this.content = content;
    }
}
