// Stand-in for Registrate's ItemEntry: a registered item, reached with get().
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/**
 * Holds the item given at construction; Registrate's entry instead reads it from the registry when
 * asked.
 */
public class ItemEntry<T extends Item> implements Supplier<T> {
    private final T item;

    public ItemEntry(T item) {
        this.item = item;
    }

    @Override public T get() { return item; }
}
