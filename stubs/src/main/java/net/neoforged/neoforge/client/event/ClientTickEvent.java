// Stand-in for NeoForge's ClientTickEvent: posted on the game bus before and after each client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    /** Before the tick. */
    public static class Pre extends ClientTickEvent {}

    /** After the tick. */
    public static class Post extends ClientTickEvent {}
}
