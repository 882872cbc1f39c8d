// Stand-in for Minecraft's StateDefinition: the properties a block's states are made of.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final List<Property<?>> properties;

    private StateDefinition(List<Property<?>> properties) {
        this.properties = List.copyOf(properties);
    }

    public Collection<Property<?>> getProperties() { return properties; }

    /** Collects the properties a block declares. */
    public static class Builder<O, S> {
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder<O, S> add(Property<?>... more) {
            // A repeated property is skipped silently here; the game throws on a repeated name.
            for (Property<?> p : more) if (!properties.contains(p)) properties.add(p);
            return this;
        }

        public StateDefinition<O, S> create() { return new StateDefinition<>(properties); }
    }

    private S any;

    /** The block's default state, which any() answers (set by the block). */
    public void anyState(S state) { if (any == null) any = state; }

    public S any() { return any; }
}
