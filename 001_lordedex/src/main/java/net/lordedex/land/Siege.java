package net.lordedex.land;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A siege by one person at an anchor chunk in a dimension, with the holders of the walls
 * involved.
 */
public final class Siege {
    private UUID person;
    private String personName = "";
    private String dimension = "";
    private int anchorX;
    private int anchorZ;
    private long since;
    /** Wall holders and their names, kept in parallel lists. */
    private final List<UUID> wallHolders = new ArrayList<>();
    private final List<String> wallNames = new ArrayList<>();

    public Siege() {
    }

    public Siege(UUID person, String personName, String dimension, int anchorX, int anchorZ, long since) {
        this.person = person;
        // A null name is stored as empty; dimension is stored as given.
        this.personName = personName == null ? "" : personName;
        this.dimension = dimension;
        this.anchorX = anchorX;
        this.anchorZ = anchorZ;
        this.since = since;
    }

    /** The key identifying a siege by person, dimension and anchor. */
    public static String key(UUID person, String dimension, int anchorX, int anchorZ) {
        // A key made from the same person, dimension and anchor is always equal, e.g. person + ";"
        // + dimension + ";3;-7".
        return person + ";" + dimension + ";" + anchorX + ";" + anchorZ;
    }

    public String key() {
        return key(person, dimension, anchorX, anchorZ);
    }

    public UUID person() {
        return person;
    }

    public String personName() {
        return personName;
    }

    public String dimension() {
        return dimension;
    }

    public int anchorX() {
        return anchorX;
    }

    public int anchorZ() {
        return anchorZ;
    }

    public long since() {
        return since;
    }

    public List<UUID> wallHolders() {
        return wallHolders;
    }

    public List<String> wallNames() {
        return wallNames;
    }
}
