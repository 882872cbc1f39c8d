// Stand-in for Create's Carriage: one carriage of a train: its bogeys and the cargo it holds.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.contraptions.minecart.TrainCargoManager;

public class Carriage {
    private final CarriageBogey leading;
    public TrainCargoManager storage;

    public Carriage(CarriageBogey leading, TrainCargoManager storage) {
        this.leading = leading;
        this.storage = storage;
    }

    public CarriageBogey leadingBogey() { return leading; }
}
