// Stand-in for FML's FMLClientSetupEvent: the mod bus event of the client's setup, once the game is loaded.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    /** Work to run on the main thread: the stand-in runs it at once. */
    public void enqueueWork(Runnable work) { work.run(); }
}
