// Stand-in for NeoForge's RegisterGuiLayersEvent: the mod bus event where mods add HUD layers, in order.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, LayeredDraw.Layer> below = new LinkedHashMap<>();
    private final Map<ResourceLocation, LayeredDraw.Layer> above = new LinkedHashMap<>();

    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) { below.put(id, layer); }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) { above.put(id, layer); }

    /** The layers drawn under the HUD, then over it. */
    public Map<ResourceLocation, LayeredDraw.Layer> below() { return below; }

    public Map<ResourceLocation, LayeredDraw.Layer> above() { return above; }
}
