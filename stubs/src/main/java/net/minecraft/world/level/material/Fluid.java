// Stand-in for Minecraft's Fluid: water or lava.
package net.minecraft.world.level.material;

public abstract class Fluid {

    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) { return net.minecraft.core.registries.BuiltInRegistries.FLUID.holderOf(this).is(tag); }
}
