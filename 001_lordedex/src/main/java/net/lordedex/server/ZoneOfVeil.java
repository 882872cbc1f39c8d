package net.lordedex.server;

import net.lordedex.api.DarkZone;

/**
 * The dark zone as the {@link LandService} defines it: bands of depth past the line of answered ground.
 */
public final class ZoneOfVeil implements DarkZone {

    /**
     * Every answer is passed through to the land service; no state is kept here.
     */
    private final LandService land;

    public ZoneOfVeil(LandService land) {
        this.land = land;
    }

    /**
     * -1 means no layer at all. Otherwise the band is whatever Veil gives for the depth.
     */
    @Override
    public int layerAt(String dimension, int blockX, int blockZ) {
        // Answered ground, and dimensions handled elsewhere, have no layer.
        if (land.answersAt(dimension, blockX, blockZ) || land.elsewhere(dimension)) return -1;
        // Reached only for unanswered ground in a dimension handled here.
        return net.lordedex.land.Veil.bandOf(land.depthPastLine(dimension, blockX, blockZ));
    }

    @Override
    public int depthAt(String dimension, int blockX, int blockZ) {
        // Answered ground has no depth.
        return land.answersAt(dimension, blockX, blockZ) ? 0 : land.depthPastLine(dimension, blockX, blockZ);
    }

    @Override
    public boolean elsewhere(String dimension) {
        return land.elsewhere(dimension);
    }

    /**
     * Witnessed and answered are the same test.
     */
    @Override
    public boolean witnessed(String dimension, int blockX, int blockZ) {
        return land.answersAt(dimension, blockX, blockZ);
    }

    @Override
    public int reground(String dimension) {
        return land.reground(dimension);
    }

    @Override
    public int layers() {
        return net.lordedex.land.Veil.bands();
    }

    @Override
    public int layerStart(int layer) {
        return net.lordedex.land.Veil.bandStart(layer);
    }
}
