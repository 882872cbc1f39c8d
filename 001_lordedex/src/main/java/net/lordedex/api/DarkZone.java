package net.lordedex.api;

import java.util.List;

/**
 * What a dark zone reports about a place, by dimension id and block column.
 */
public interface DarkZone {
    /** The answer for a place the layers do not reach. */
    int SAFE = -1;

    /** The words naming the layers, in order. */
    List<String> LAYER_WORDS = List.of("rose", "maria", "ash", "hush", "undertow", "unmade", "heart");

    /** The layer a place stands in, by its dimension id, or SAFE. */
    int layerAt(String dimension, int blockX, int blockZ);

    /** How deep a place stands, by its dimension id. */
    int depthAt(String dimension, int blockX, int blockZ);

    /** How many layers the zone has. */
    int layers();

    /** Where a layer starts; 0 by default. */
    default int layerStart(int layer) {
        // Every layer starts at 0 unless the zone says otherwise.
        return 0;
    }

    /** Whether the dimension counts as elsewhere; false by default. */
    default boolean elsewhere(String dimension) {
        return false;
    }

    /** True for a safe place in a dimension that does not count as elsewhere. */
    default boolean witnessed(String dimension, int blockX, int blockZ) {
        // Both tests are needed: a SAFE place in an elsewhere dimension is not witnessed. With the
        // defaults, every SAFE place is.
        return layerAt(dimension, blockX, blockZ) == SAFE && !elsewhere(dimension);
    }

    /** 0 by default. */
    default int reground(String dimension) {
        return 0;
    }
}
