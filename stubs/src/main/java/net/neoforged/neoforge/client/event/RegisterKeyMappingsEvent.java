// Stand-in for NeoForge's RegisterKeyMappingsEvent: posted on the mod bus on the client, for mods to add their key bindings.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    public void register(KeyMapping key) { REGISTERED.add(key); }

    /** Every mapping registered so far, as the controls screen lists them. */
    public static List<KeyMapping> registered() { return List.copyOf(REGISTERED); }
}
