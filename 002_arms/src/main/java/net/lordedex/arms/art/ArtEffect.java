package net.lordedex.arms.art;

/** What a landed blow of an art does besides its damage. */
public enum ArtEffect {
    /** Nothing more. */
    NONE,
    /** A guard is beaten down, and the body is left open. */
    OPENS,
    /** A guard is struck from the hand and kept down for a while, and the body is left open. */
    DISARMS,
    /** The body is slowed, its swing is spoiled, and it is left open. */
    STAGGERS,
    /** The body is slowed hard, as by a cut to the legs. */
    HOBBLES
}
