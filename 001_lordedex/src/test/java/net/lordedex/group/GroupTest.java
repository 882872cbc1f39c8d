/*
 * Exercises Group's rules with no game: who succeeds the owner, who may bind, how joining and
 * leaving touch invites and the heir, and when the treasury runs short against upkeep.
 */
package net.lordedex.group;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Who may bind a guild, who succeeds its owner, and when its treasury runs short. */
class GroupTest {
    private static final UUID OWNER = new UUID(1, 1), MEM = new UUID(2, 2), OFF = new UUID(3, 3);

    @Test
    void theFirstOfficerSucceedsElseTheFirstMemberAndAnHeirWhoLeavesIsNoHeir() {
        Group g = new Group(new UUID(9, 9), "Guild", OWNER, "Own", 0L);
        assertNull(g.successor(), "the owner alone has no successor");
        g.invite(MEM, "Mem");
        g.add(MEM, "Mem", GroupRole.MEMBER);
        assertFalse(g.isInvited(MEM), "joining clears the invite");
        // With no officers, the first member added succeeds.
        assertEquals(MEM, g.successor());
        g.add(OFF, "Off", GroupRole.OFFICER);
        assertEquals(OFF, g.successor(), "an officer comes before an earlier member");
        assertTrue(g.canBind(OWNER) && g.canBind(OFF));
        assertFalse(g.canBind(MEM) || g.canBind(new UUID(7, 7)));

        g.heir(OFF);
        // Removing the named heir also clears the heir.
        g.remove(OFF);
        assertNull(g.heir());
        assertFalse(g.isMember(OFF));
    }

    @Test
    void theTreasuryIsShortAtTwoUpkeepsOfRunwayOrLess() {
        Group g = new Group(new UUID(9, 9), "Guild", OWNER, "Own", 0L);
        g.treasury(100);
        assertEquals(-1, g.runway());
        assertFalse(g.treasuryShort(), "no upkeep, never short");
        g.upkeep(40);
        // 100 over an upkeep of 40 leaves two whole upkeeps, which is short; at 33 the runway is
        // three and it is not.
        assertEquals(2, g.runway());
        assertTrue(g.treasuryShort());
        g.upkeep(33);
        assertFalse(g.treasuryShort());
        assertFalse(g.treasury(-1));
        assertEquals(100, g.treasury(), "a negative balance is refused");
    }
}
