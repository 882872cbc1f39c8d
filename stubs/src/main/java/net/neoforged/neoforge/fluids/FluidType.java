// Stand-in for NeoForge's FluidType: what a fluid is like to be in; the stand-in knows air, water and lava.
package net.neoforged.neoforge.fluids;

public class FluidType {
    public static final FluidType EMPTY = new FluidType(true);
    public static final FluidType WATER = new FluidType(false);
    public static final FluidType LAVA = new FluidType(false);

    private final boolean air;

    private FluidType(boolean air) {
        this.air = air;
    }

    public boolean isAir() { return air; }
}
