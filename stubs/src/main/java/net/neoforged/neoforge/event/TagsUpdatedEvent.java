// Stand-in for NeoForge's TagsUpdatedEvent: the data-pack tags were (re)loaded.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
}
