package net.lordedex.group;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A guild: its owner, members and their roles, pending invites, treasury and
 * succession state.
 */
public final class Group {


    /** At or below this many upkeeps of runway, the treasury is short.*/

    public static final int SHORT_RUNWAY = 2;


    private UUID id;
    private String name = "";
    private UUID owner;
    private String ownerName = "";

    /** Every member, owner included, by name, in the order they joined */
    private final Map<UUID, String> memberNames = new LinkedHashMap<>();
    /** member role */
    private final Map<UUID, GroupRole> roles = new LinkedHashMap<>();
    /** players who have been invited to join but haven't joined yet mapped to their names*/
    private final Map<UUID, String> invited = new LinkedHashMap<>();
    /** when the guild was created */
    private long createdAt;
    /** the guild's own money. */
    private int treasury;

    /** declared successor */
    private UUID heir;

    /** when the succession warning was given, or 0 */
    private long successionWarned;
    // when succession opens, or 0
    private transient long successionOpensAt;
    // upkeep and holdings are derived, not persisted
    private transient int upkeep;
    private transient int holdings;

    /**
     * This leaves id and owner null with no members; only the other constructor seats an owner.
     */
    public Group() {}

    public Group(UUID id, String name, UUID owner, String ownerName, long createdAt) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.ownerName = ownerName;
        this.createdAt = createdAt;
        // The owner is entered as a member with the OWNER role, so isMember and size count the
        // owner from creation.
        this.memberNames.put(owner, ownerName);
        this.roles.put(owner, GroupRole.OWNER);
    }

    public UUID id() { return id; }
    public void id(UUID v) { this.id = v; }

    public String name() { return name; }
    public void name(String v) { this.name = v; }

    public UUID owner() { return owner; }
    public void owner(UUID v) { this.owner = v; }

    public String ownerName() { return ownerName; }
    public void ownerName(String v) { this.ownerName = v; }

    /**
     * These are the live maps. Edit both together, as add and remove do, so names and roles keep
     * the same keys.
     */
    public Map<UUID, String> memberNames() { return memberNames; }
    public Map<UUID, GroupRole> roles() { return roles; }

    // The pending invites.
    public Map<UUID, String> invited() { return invited; }

    public void invite(UUID player, String name) { invited.put(player, name); }
    public void uninvite(UUID player) { invited.remove(player); }
    public boolean isInvited(UUID player) { return invited.containsKey(player); }

    public long createdAt() { return createdAt; }
    public void createdAt(long v) { this.createdAt = v; }

    public int upkeep() { return upkeep; }

    // How many upkeeps the treasury covers; -1 when there is no upkeep.
    public int runway() {
        // Integer division rounds down: a treasury of 299 against an upkeep of 100 gives 2.
        return upkeep <= 0 ? -1 : treasury / upkeep;
    }

    // Whether the treasury covers no more than SHORT_RUNWAY upkeeps.
    public boolean treasuryShort() {
        int r = runway();
        // With no upkeep (-1) the treasury is never short. Runway 0 to 2 is short, so 299/100 = 2
        // is short and 300/100 = 3 is not.
        return r >= 0 && r <= SHORT_RUNWAY;
    }

    public int holdings() { return holdings; }
    public void holdings(int v) { this.holdings = Math.max(0, v); }

    public void upkeep(int upkeep) { this.upkeep = Math.max(0, upkeep); }

    /** The guild's own money. */
    public int treasury() { return treasury; }
    /** Set the treasury.
     * Reject a negative balance.
     */
    public boolean treasury(int v) {
        // A negative value leaves the treasury unchanged and returns false.
        if (v < 0) return false;
        treasury = v;
        return true;
    }

    /**
     * Membership is decided by roles alone, not by memberNames.
     */
    public boolean isMember(UUID player) { return roles.containsKey(player); }
    public GroupRole roleOf(UUID player) { return roles.get(player); }

    public UUID heir() { return heir; }                 // declared successor, if any
    public void heir(UUID p) { this.heir = p; }

    public long successionWarned() { return successionWarned; }
    /**
     * Negative times clamp to 0, which reads as not warned.
     */
    public void successionWarned(long at) { this.successionWarned = Math.max(0, at); }

    public long successionOpensAt() { return successionOpensAt; }
    public void successionOpensAt(long at) { this.successionOpensAt = Math.max(0, at); }

    /**
     * The owner is never chosen. Order is join order, and the result is null when there is neither
     * an officer nor a member.
     */
    public UUID successor() {
        // The first officer, else the first member.
        UUID fallback = null;
        for (var e : roles.entrySet()) {
            if (e.getValue() == GroupRole.OFFICER) return e.getKey();
            if (fallback == null && e.getValue() == GroupRole.MEMBER) fallback = e.getKey();
        }
        return fallback;
    }

    /** Whether succession has opened by now */
    public boolean successionOpen(long now) {
        // Zero means no opening time is set, so succession stays closed until one is set.
        return successionOpensAt > 0 && now >= successionOpensAt;
    }

    public boolean canBind(UUID player) {
        GroupRole r = roles.get(player);
        return r != null && r.canBind();
    }

    /** Add the member and clear the invite. */
    public void add(UUID player, String name, GroupRole role) {
        // Joining clears any pending invite. A player already present has their name and role
        // replaced.
        this.invited.remove(player);
        this.memberNames.put(player, name);
        this.roles.put(player, role);
    }

    // Drop the member and anything that named them: an heir who leaves is no
    // heir.
    public void remove(UUID player) {
        if (player != null && player.equals(this.heir)) this.heir = null;
        this.invited.remove(player);
        this.memberNames.remove(player);
        this.roles.remove(player);
    }

    /**
     * This counts roles, so the owner is included.
     */
    public int size() { return this.roles.size(); }

}
