// Stand-in for Create's SimpleRegistry: values registered per object (per block, per item).
package com.simibubi.create.api.registry;

import java.util.IdentityHashMap;
import java.util.Map;

public final class SimpleRegistry<K, V> {
    private final Map<K, V> values = new IdentityHashMap<>();

    public static <K, V> SimpleRegistry<K, V> create() { return new SimpleRegistry<>(); }

    public synchronized void register(K object, V value) {
        if (values.containsKey(object)) throw new IllegalArgumentException("Value already registered for " + object);
        values.put(object, value);
    }

    /**
     * Direct registrations only; Create's also checks tags and providers.
     */
    public synchronized V get(K object) { return values.get(object); }
}
