package net.lordedex.api;

/** Outpost tuning: size, maturation, dereliction, limits, muster kits, counter slots and the price ceiling. */
public record OutpostRules(int minCells, int maturationMinutes, int derelictDays, int perParty, int kitsPerMuster, int counterSlots, int priceCeiling) {}
