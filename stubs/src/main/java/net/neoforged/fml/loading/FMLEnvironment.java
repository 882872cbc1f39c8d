// Stand-in for FML's FMLEnvironment: the side this game runs as (the stand-in start is a client with its integrated server).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {}

    public static Dist dist = Dist.CLIENT;
}
