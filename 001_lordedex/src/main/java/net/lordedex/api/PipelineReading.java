package net.lordedex.api;

import java.util.UUID;

/**
 * A pipeline gauge reading: the pipeline, its owner and bearer, where it
 * stands, the volume, its serial, and when it was taken.
 */
public record PipelineReading(String pipeline, UUID owner, String ownerName, UUID bearer, String bearerName, String dimension, int x, int y, int z, long millibuckets, long serial, long takenAt) {
    /** The longest a pipeline name may be. */
    public static final int NAME_MOST = 24;

    /**
     * A pipeline name stripped and uppercased, or blank unless it is a short
     * run of letters, digits, dashes and underscores.
     */
    public static String name(String typed) {
        // Locale.ROOT keeps uppercasing the same under any default locale.
        String name = typed == null ? "" : typed.strip().toUpperCase(java.util.Locale.ROOT);
        // Length is checked after stripping, so " ab-1 " gives "AB-1". Inner spaces, other symbols
        // or more than 24 characters give blank.
        return name.isEmpty() || name.length() > NAME_MOST || !name.matches("[A-Z0-9_-]+") ? "" : name;
    }
}
