package net.lordedex.arms.art;

/** The posture an art is picked by: the aimed body's state first, then the striker's movement. */
public enum ArtContext {
    /** The aimed body is open (left helpless, or down). */
    OPEN,
    /** The aimed body holds up a guard. */
    GUARDED,
    /** The striker runs in. */
    RUSHING,
    /** The striker walks. */
    MOVING,
    /** The striker stands. */
    STILL
}
