// Stand-in for FML's FMLClientSetupEvent: the mods' client setup.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    /** Work that must run on the main thread; the stand-in sets up on it, so the work runs at once. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
