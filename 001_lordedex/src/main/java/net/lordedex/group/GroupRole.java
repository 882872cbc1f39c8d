package net.lordedex.group;

/** A member's rank in a guild. */

public enum GroupRole {
    OWNER, OFFICER, MEMBER;


    // owners and officers may bind
    public boolean canBind() {
        // MEMBER is the only role that may not bind.
        return this == OWNER || this == OFFICER;
    }
}
