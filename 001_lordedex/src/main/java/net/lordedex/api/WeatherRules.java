package net.lordedex.api;

/**
 * Tuning for weather.
 */
public record WeatherRules(int leastAWeek,
        int mostAWeek,
        int bornFromLayer,
        double hoursPerLayer,
        int widthPercent,
        double doseFactor,
        int crackPercentHour,
        int warnMinutes) {
}
