// Stand-in for Create's Create: the mod's id and its world-wide railway manager.
package com.simibubi.create;

import com.simibubi.create.content.trains.GlobalRailwayManager;

public final class Create {
    private Create() {}

    public static final String ID = "create";
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();
}
