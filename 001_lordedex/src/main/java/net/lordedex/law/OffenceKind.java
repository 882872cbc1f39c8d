package net.lordedex.law;

/** Kinds of offence, each with the marks one instance carries and a
 *  per-visit ceiling on them. */
public enum OffenceKind {
    /** Entering the land. */
    ENTRY(2, 2),
    /** Each minute of presence. */
    MINUTE(1, 10),
    /** Each chunk of depth into the land. */
    DEPTH(1, 8),
    /** Breaking a block. */
    BLOCK_BROKEN(3, 30),
    /** Placing a block. */
    BLOCK_PLACED(1, 10),
    /** A blast destroying blocks. */
    BLOCK_EXPLODED(3, 60),
    /** Setting fire. */
    FIRE_SET(6, 30),
    /** Pouring water or lava. */
    FLUID_POURED(6, 30),
    /** Trampling farmland. */
    FARMLAND_TRAMPLED(1, 10),
    /** Opening a container. */
    CONTAINER_OPENED(4, 20),
    /** Using a workstation; worth no marks. */
    WORKSTATION_USED(0, 0),
    /** Breaking a container. */
    CONTAINER_BROKEN(1, 40),
    /** Taking items from a container. */
    ITEM_TAKEN(1, 40),
    /** Putting items into a container. */
    ITEM_PUT(0, 0),
    /** Picking up dropped items. */
    ITEM_PICKED(1, 20),
    /** A kill; uncapped. */
    KILL(25, Integer.MAX_VALUE),
    /** A player caught on the land. */
    PLAYER_CAUGHT(0, 0),
    /** Killing a mob. */
    MOB_KILLED(4, 40),
    /** Breaking decoration. */
    DECOR_BROKEN(3, 20),
    /** Using a block. */
    BLOCK_USED(0, 0),
    /** Changing a block. */
    BLOCK_CHANGED(0, 0),
    /** Editing a sign. */
    SIGN_EDITED(0, 0),
    /** Dropping an item. */
    ITEM_DROPPED(0, 0),
    /** Putting an item into a frame. */
    FRAME_ITEM_PUT(0, 0),
    /** Taking an item out of a frame. */
    FRAME_ITEM_TAKEN(0, 0),
    /** Breaking a vehicle. */
    VEHICLE_BROKEN(0, 0),
    /** Leashing. */
    LEASHED(0, 0),
    /** Mounting. */
    MOUNTED(0, 0),
    /** A block burnt. */
    BLOCK_BURNT(0, 0),
    /** Water or lava flowing over the land. */
    FLOWED_OVER(0, 0),
    /** A block moved. */
    BLOCK_MOVED(0, 0),
    /** Items moved. */
    ITEMS_MOVED(0, 0),
    /** Blocks restored. */
    RESTORED(0, 0),
    /** A touch that is not recorded. */
    NOT_RECORDED(0, 0),
    /** Opening a loot container. */
    LOOT_OPENED(0, 0);

    /** How bad a kind reads. */
    public enum Severity { NONE, LOW, HIGH }

    /** The groups kinds are sorted into for display. */
    public enum Group { PRESENCE, BUILDING, CONTAINERS, LIFE, USE }

    /**
     * rawMarks takes min(count × weight, cap). With FIRE_SET (6, 30), five fires reach the cap.
     */
    private final int weight;
    private final int capPerVisit;

    OffenceKind(int weight, int capPerVisit) {
        this.weight = weight;
        this.capPerVisit = capPerVisit;
    }

    /** The kind's direction: 1 for what adds to the land, -1 for what takes
     *  from it, 0 otherwise. */
    public int sign() {
        return switch (this) {
            // Presence and plain use score 0, as do opening and using containers.
            case BLOCK_PLACED, ITEM_PUT, ITEM_DROPPED, FRAME_ITEM_PUT, RESTORED -> 1;
            case BLOCK_BROKEN, BLOCK_EXPLODED, FIRE_SET, FLUID_POURED, FARMLAND_TRAMPLED,
                 CONTAINER_BROKEN, ITEM_TAKEN, ITEM_PICKED, KILL, MOB_KILLED, DECOR_BROKEN,
                 FRAME_ITEM_TAKEN, VEHICLE_BROKEN, BLOCK_BURNT -> -1;
            default -> 0;
        };
    }

    /** Whether this kind is an act of its own rather than a presence accent
     *  (a minute, a depth). */
    public boolean isDeed() {
        // ENTRY counts as a deed. Only minutes and depth are presence accents.
        return this != MINUTE && this != DEPTH;
    }

    /** Its severity: the listed kinds are high, the rest low if they carry
     *  weight, else none. */
    public Severity severity() {
        return switch (this) {
            // These are high whatever their weight, so ITEM_TAKEN at weight 1 is HIGH. Other kinds
            // are LOW if they carry weight, else NONE.
            case BLOCK_EXPLODED, FIRE_SET, FLUID_POURED,
                    CONTAINER_BROKEN, ITEM_TAKEN, KILL -> Severity.HIGH;
            default -> weight > 0 ? Severity.LOW : Severity.NONE;
        };
    }

    public Group group() {
        return switch (this) {
            case ENTRY, MINUTE, DEPTH -> Group.PRESENCE;
            case CONTAINER_OPENED, WORKSTATION_USED, CONTAINER_BROKEN,
                 ITEM_TAKEN, ITEM_PUT, ITEM_PICKED, LOOT_OPENED -> Group.CONTAINERS;
            case KILL, PLAYER_CAUGHT, MOB_KILLED -> Group.LIFE;
            case BLOCK_USED, SIGN_EDITED, LEASHED, MOUNTED -> Group.USE;
            // dropped, framed and moved items also count as containers
            case ITEM_DROPPED, FRAME_ITEM_PUT, FRAME_ITEM_TAKEN,
                 ITEMS_MOVED -> Group.CONTAINERS;
            // Everything not listed is BUILDING, including NOT_RECORDED, VEHICLE_BROKEN,
            // FLOWED_OVER and BLOCK_MOVED.
            default -> Group.BUILDING;
        };
    }

    /** The marks one instance of this kind carries. */
    public int weight() { return weight; }

    /** The ceiling those marks can reach in one visit. */
    public int capPerVisit() { return capPerVisit; }

}
