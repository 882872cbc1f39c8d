package net.lordedex.watch;

import java.util.UUID;

/**
 * What did it. A typed column, never a packed string.
 *
 * <p>"What did it?" and "was a human there?" are typed filters instead of string parses.</p>
 */
public record Actor(
        Kind kind,
        UUID id,
        String name,
        String type,
        UUID behalf,
        String behalfName
) {
    /**
     * What acted.
     */
    public enum Kind {
        /**
         * A player.
         */
        PLAYER,
        /**
         * A machine.
         */
        MACHINE,
        /**
         * A companion with an owner.
         */
        PET,
        /**
         * Untamed, or unowned.
         */
        MOB,
        /**
         * Water, fire, spread, decay.
         */
        NATURE,
        /**
         * A restore run by an operator.
         */
        RESTORE,
        /**
         * The server itself. Not a person.
         */
        SERVER
    }

    /**
     * The name fields never stay null. The id and behalf may.
     */
    public Actor {
        name = name == null ? "" : name;
        type = type == null ? "" : type;
        behalfName = behalfName == null ? "" : behalfName;
    }

    public static Actor player(UUID id, String name) {
        return new Actor(Kind.PLAYER, id, name, "minecraft:player", null, "");
    }

    public static Actor machine(String type, String name, UUID behalf, String behalfName) {
        return new Actor(Kind.MACHINE, null, name, type, behalf, behalfName);
    }

    /**
     * The type doubles as the name.
     */
    public static Actor pet(String type, UUID behalf, String behalfName) {
        // The name and the type are the same value.
        return new Actor(Kind.PET, null, type, type, behalf, behalfName);
    }

    public static Actor mob(String type) {
        return new Actor(Kind.MOB, null, type, type, null, "");
    }

    public static Actor nature(String type, UUID behalf, String behalfName) {
        return new Actor(Kind.NATURE, null, type, type, behalf, behalfName);
    }

    public static Actor restore(UUID admin, String adminName) {
        return new Actor(Kind.RESTORE, null, "#restore", "#restore", admin, adminName);
    }

    public static Actor server() {
        return new Actor(Kind.SERVER, null, "#server", "#server", null, "");
    }

    /**
     * The flat deed shape is player-only; a non-player's person rides in {@code behalf}.
     */
    public UUID person() {
        // A player's own id. Any other kind gives the person it acted for, which may be null.
        return kind == Kind.PLAYER ? id : behalf;
    }

    public String personName() {
        return kind == Kind.PLAYER ? name : behalfName;
    }

    /**
     * Whether a known player acted by hand.
     */
    public boolean hands() {
        // A player with no id does not count as acting by hand.
        return kind == Kind.PLAYER && id != null;
    }

    /**
     * The key the fold groups on — stable for one actor.
     */
    public String key() {
        // A player is keyed by id alone, so a renamed player keeps one key. Every player without
        // an id shares the key "null". Other kinds use kind, type and behalf, with '|' and ';'
        // replaced in the type.
        if (kind == Kind.PLAYER) return String.valueOf(id);
        return kind.name() + "/" + type.replace('|', '_').replace(';', '_') + "/"
            + (behalf == null ? "-" : behalf);
    }
}
