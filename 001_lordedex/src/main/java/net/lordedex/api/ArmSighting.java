package net.lordedex.api;

import java.util.UUID;

/**
 * A sighting of a numbered arm: the weapon and its serial, who holds it, where
 * it was seen, and whether it is worn out.
 */
public record ArmSighting(String weapon, int serial, UUID holder, String holderName, String dimension, int x, int z, boolean wornOut) {
    /** An arm's serial, and whether it was forged. */
    public record Stamp(int serial, boolean forged) {}
}
