// Stand-in for NeoForge's RegisterItemDecorationsEvent: the mod bus event where mods add decorators to items in slots.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.IItemDecorator;

public class RegisterItemDecorationsEvent extends Event implements IModBusEvent {
    private static final Map<Item, List<IItemDecorator>> DECORATORS = new IdentityHashMap<>();

    public void register(ItemLike item, IItemDecorator decorator) {
        DECORATORS.computeIfAbsent(item.asItem(), i -> new ArrayList<>()).add(decorator);
    }

    /**
     * The decorators of an item, in the order given. A vanilla item the stand-in made only later (when a loot table or
     * command named it) stands where the game had it from the start: it gets what was given to every item (to air too).
     */
    public static List<IItemDecorator> of(Item item) {
        // Own decorators replace air's, not add to them.
        return DECORATORS.getOrDefault(item, DECORATORS.getOrDefault(net.minecraft.world.item.Items.AIR, List.of()));
    }
}
