package net.lordedex.arms.make;

/**
 * How a piece came to be stamped: made (crafted, or first seen in a player's hands), or found on a creature.
 */
public enum Process {
	CRAFTING,
	FOUND
}
