package net.lordedex.api;

import java.util.UUID;

/**
 * One filed site report: whose site, who wrote it, and what it found.
 */
public record SiteReport(UUID keeper,
        String writer,
        int layer,
        int cells,
        int unratedFaces,
        boolean frozen,
        double filtersPerHour,
        long writtenAt) {

    /** true when no face is unrated */
    public boolean rated() {
        // A single unrated face makes the whole report unrated.
        return unratedFaces == 0;
    }
}
