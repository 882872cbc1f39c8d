/*
 * Answers darkness queries from the veil copy that ClientState holds, fetched afresh on each call;
 * layers are the veil's depth bands, and depth is read only where the veil is dark.
 */
package net.lordedex.client;

import net.lordedex.api.DarkZone;
import net.lordedex.land.Veil;

/**
 * Reads the darkness from this client's own copy of the veil data.
 */
public final class ZoneOfClient implements DarkZone {
    @Override
    public int layerAt(String dimension, int blockX, int blockZ) {
        Veil veil = ClientState.veil();
        // A point that is not dark, or in a dimension the veil reports as elsewhere, has no layer,
        // signalled by -1.
        if (!veil.dark(dimension, blockX, blockZ) || veil.elsewhere(dimension)) {
            return -1;
        }
        return Veil.bandOf(veil.depth(dimension, blockX, blockZ));
    }

    @Override
    public boolean elsewhere(String dimension) {
        return ClientState.veil().elsewhere(dimension);
    }

    @Override
    public int depthAt(String dimension, int blockX, int blockZ) {
        Veil veil = ClientState.veil();
        // Outside the dark, depth reads 0 rather than -1.
        return veil.dark(dimension, blockX, blockZ) ? veil.depth(dimension, blockX, blockZ) : 0;
    }

    @Override
    public int layers() {
        return Veil.bands();
    }

    @Override
    public int layerStart(int layer) {
        return Veil.bandStart(layer);
    }
}
