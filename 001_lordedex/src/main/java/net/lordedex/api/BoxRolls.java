package net.lordedex.api;

/** Tells container loot tables apart from the other kinds, by the folder of their path. */
public final class BoxRolls {
    private static final String[] NOT_A_BOX = {"entities/", "blocks/", "gameplay/", "equipment/", "shearing/", "spawners/", "dispensers/"};

    private BoxRolls() {}

    /** True unless the path lies in one of the folders of non-container tables. */
    public static boolean box(String path) {
        // Matching is by prefix only: "blocks/stone" is not a box, while "chests/x", any unlisted
        // folder and the empty path are.
        for (String rolls : NOT_A_BOX) if (path.startsWith(rolls)) return false;
        return true;
    }
}
