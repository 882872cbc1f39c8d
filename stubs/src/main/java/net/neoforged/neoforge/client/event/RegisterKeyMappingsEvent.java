// Stand-in for NeoForge's RegisterKeyMappingsEvent: the mod bus event where mods add their key mappings to the game's controls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> registered = new ArrayList<>();

    public void register(KeyMapping key) { registered.add(key); }

    /** The mappings registered (stand-in: the controls list). */
    public List<KeyMapping> registered() { return registered; }
}
