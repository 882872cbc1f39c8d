// Stand-in for Minecraft's Property: one named part of a block state and the values it may take.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/**
 * Equality here is identity; the game's properties are equal when they have the same name and
 * value class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected Property(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }

    public Class<T> getValueClass() { return type; }

    public abstract Collection<T> getPossibleValues();

    public abstract String getName(T value);

    /** The value a name stands for, as block-state text writes it. */
    public Optional<T> getValue(String text) {
        for (T value : getPossibleValues()) if (getName(value).equals(text)) return Optional.of(value);
        return Optional.empty();
    }

    @Override public String toString() { return name; }
}
