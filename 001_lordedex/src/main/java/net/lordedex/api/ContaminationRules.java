package net.lordedex.api;

/**
 * Contamination tuning: the doses in shallow, deep and pocket places, the
 * food and decontamination timers, filters, and the water used.
 */
public record ContaminationRules(
        double activeShallow, double activeDeep, double pocket, int pocketCap,
        double overCap, double foodShallowMinutes, double foodDeepMinutes,
        double deconShallowSeconds, double deconDeepSeconds,
        int loadsPerFilter, double fieldFilterFactor,
        int minSpeed, int waterMb) {}
