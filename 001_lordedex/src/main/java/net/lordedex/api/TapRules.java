package net.lordedex.api;

/**
 * Tuning for taps: feeding, cuts, activity and gas.
 */
public record TapRules(int feedMb,
        int feedHours,
        int capHours,
        int softHours,
        int softCutMinutes,
        int cutMinutes,
        int cutWindowMinutes,
        int cutReach,
        int wildPercent,
        int hardPerMember,
        int activeHours,
        int activeDays,
        int freshHours,
        int freshDays,
        int torchGasMb,
        int cutGasMbPerMinute) {
}
