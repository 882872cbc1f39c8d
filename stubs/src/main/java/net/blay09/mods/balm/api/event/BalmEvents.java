// Stand-in for Balm's BalmEvents: listeners by event class; fireEvent hands an event to each in turn.
package net.blay09.mods.balm.api.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BalmEvents {
    private final Map<Class<?>, List<Consumer<Object>>> listeners = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T> void onEvent(Class<T> type, Consumer<T> listener) {
        listeners.computeIfAbsent(type, t -> new ArrayList<>()).add((Consumer<Object>) listener);
    }

    /** Hands the event to its listeners (the knock-out is fired by the stand-in's Hardcore Revival). */
    public synchronized void fireEvent(Object event) {
        for (Consumer<Object> listener : listeners.getOrDefault(event.getClass(), List.of())) listener.accept(event);
    }
}
