/*
 * Builds namespaced keys by prefixing a path with the mod id and a dot.
 */
package net.lordedex.atmos;

public final class Ids {
    public static final String MOD_ID = "polis_atmos";

    private Ids() {
    }

    public static String key(String path) {
        return MOD_ID + "." + path;
    }
}
