// Stand-in for NeoForge's ClientTickEvent: posted at the start and the end of each client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    /** Before the tick's work. */
    public static class Pre extends ClientTickEvent {}

    /** After the tick's work. */
    public static class Post extends ClientTickEvent {}
}
