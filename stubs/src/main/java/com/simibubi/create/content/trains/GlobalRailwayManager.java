// Stand-in for Create's GlobalRailwayManager: every train of the world, by id.
package com.simibubi.create.content.trains;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.content.trains.entity.Train;

public class GlobalRailwayManager {
    public Map<UUID, Train> trains = new LinkedHashMap<>();
}
