// Stand-in for Create's KineticNetwork: the kinetic blocks turning together: what they cost (stress) and what sources give (capacity).
package com.simibubi.create.content.kinetics;

import java.util.LinkedHashMap;
import java.util.Map;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

public class KineticNetwork {
    /**
     * Networks are kept by id alone here, across all levels; Create keeps them per level.
     */
    private static final Map<Long, KineticNetwork> NETWORKS = new java.util.concurrent.ConcurrentHashMap<>();

    public final Long id;
    /** Consumers, with their stress impact per RPM. */
    public final Map<KineticBlockEntity, Float> members = new LinkedHashMap<>();
    /** Sources, with the capacity they give per RPM. */
    public final Map<KineticBlockEntity, Float> sources = new LinkedHashMap<>();

    private KineticNetwork(Long id) {
        this.id = id;
    }

    /** The network of an id, made when first asked for. */
    public static KineticNetwork of(Long id) { return NETWORKS.computeIfAbsent(id, KineticNetwork::new); }

    public void add(KineticBlockEntity be) {
        float capacity = be.calculateAddedStressCapacity();
        if (capacity > 0) sources.put(be, capacity);
        else members.put(be, be.calculateStressApplied());
    }

    public void remove(KineticBlockEntity be) {
        members.remove(be);
        sources.remove(be);
    }

    /** What one member costs at its speed. */
    public float getActualStressOf(KineticBlockEntity be) { return members.getOrDefault(be, 0f) * Math.abs(be.getSpeed()); }

    public float calculateStress() {
        float stress = 0;
        for (KineticBlockEntity be : members.keySet()) stress += getActualStressOf(be);
        return stress;
    }

    public float calculateCapacity() {
        float capacity = 0;
        for (Map.Entry<KineticBlockEntity, Float> source : sources.entrySet()) capacity += source.getValue() * Math.abs(source.getKey().getSpeed());
        return capacity;
    }
}
