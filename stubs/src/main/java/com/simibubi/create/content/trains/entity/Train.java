// Stand-in for Create's Train: a train: its id, owner, state and carriages.
package com.simibubi.create.content.trains.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.simibubi.create.content.trains.graph.TrackGraph;

public class Train {
    public UUID id;
    public UUID owner;
    public boolean invalid;
    public boolean derailed;
    public TrackGraph graph;
    public List<Carriage> carriages = new ArrayList<>();

    /**
     * Create's constructor also takes the carriage spacing and whether the train is double-ended;
     * this stub takes neither.
     */
    public Train(UUID id, UUID owner, TrackGraph graph, List<Carriage> carriages) {
        this.id = id;
        this.owner = owner;
        this.graph = graph;
        this.carriages = carriages;
    }
}
