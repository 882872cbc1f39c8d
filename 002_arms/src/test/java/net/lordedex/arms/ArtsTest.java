/*
 * Drives a game through text commands and checks the arts by what those commands print and by
 * reading the two players directly. Each test gets a fresh world in its own temporary directory,
 * with Bob joined beside the default player, Dev. release() sets off an art and waits until Dev's
 * action-bar line comes back. blows() then counts the following ticks, one at a time, and notes
 * those on which Bob was hit. The wind-up starts on the release's own tick, so blows() has to run
 * right after release() for its tick numbers to hold.
 */
package net.lordedex.arms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** From the start: the technique key held and released charged sets off the art of the weapon and the posture. */
class ArtsTest {
    @TempDir
    Path world;
    private Game game;
    private ServerPlayer dev;
    private ServerPlayer bob;

    @BeforeEach
    void start() {
        game = Game.start(world);
        // the client may still count down an art the last game's player left running
        game.runAll("join Bob", "as Bob tp 0.5 64 2.5", "tick 40");
        // The player with no name given is the one the output calls Dev: release() waits for "[bar
        // Dev]".
        dev = game.player();
        bob = game.player("Bob");
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    /** Holds the technique key for 13 ticks (0.65 s, past the 0.6 s charge) and plays ticks until the server answers. */
    private String release() {
        StringBuilder out = new StringBuilder(game.run("key key.polis_arms.technique 13"));
        // Steps at most 20 more ticks, stopping as soon as Dev's bar line appears. If no line
        // comes, the text is returned anyway and the caller's assertion fails on it.
        for (int i = 0; i < 20 && !out.toString().contains("[bar Dev]"); i++) out.append(game.run("tick 1"));
        return out.toString();
    }

    /** The ticks at which Bob took a blow, over the next few; the release's own tick was the first of the wind-up. */
    private List<Integer> blows(int ticks) {
        List<Integer> at = new ArrayList<>();
        // The count starts at 1, so a blow on the third tick after the release is recorded as 3.
        for (int i = 1; i <= ticks; i++) if (game.run("tick 1").contains("Bob took")) at.add(i);
        return at;
    }

    @Test
    void aStillSwordFlurriesThenRecoversAndWaitsOutItsCooldown() {
        game.runAll("give minecraft:iron_sword", "tick 1");
        assertTrue(release().contains("[bar Dev] Flurry"));
        assertFalse(game.run("attack Bob").contains("took"), "no plain blow mid-art");
        // Bob's bare hand deals 1, so 1 × 1.25 gives the expected 1.25.
        assertTrue(game.run("as Bob attack Dev").contains("Dev took 1.25"), "a blow in the recovery hurts a quarter more");
        // The base movement speed is 0.1, and 0.1 × 0.7 = 0.07.
        assertEquals(0.07, dev.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9, "slowed by 30% through the art");
        double sword = dev.getAttributeValue(Attributes.ATTACK_DAMAGE);
        List<Integer> at = blows(30);
        assertEquals(3, at.size(), at.toString());
        assertEquals(List.of(6, 6), List.of(at.get(1) - at.get(0), at.get(2) - at.get(1)), "blows six ticks apart");
        // All three blows fall inside the 30 ticks. With an attack damage of 6, for example, Bob
        // ends at 20 − 3 × 3.6 = 9.2.
        assertEquals(20 - 3 * 0.6 * sword, bob.getHealth(), 1e-3, "each blow 60% of the sword's attack damage");
        assertEquals(0.1, dev.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9, "recovered");
        // The cast to float makes the number print the way the damage line prints it.
        assertTrue(game.run("attack Bob").contains("Bob took " + (float) sword));

        String again = release();
        // Sent on the tick right after recovery, so the cooldown still has 3 seconds to run.
        assertTrue(again.contains("Flurry is not ready: 3 s"), again);
        assertTrue(blows(30).isEmpty(), "a refused art strikes nothing");

        // 60 ticks is the 3-second cooldown at 20 ticks a second.
        game.run("tick 60");
        dev.getFoodData().setFoodLevel(6);
        assertTrue(release().contains("Too winded for a technique"));
        // Refilling the food is all that changes, so the next release succeeds only if the refusal
        // started no cooldown.
        dev.getFoodData().setFoodLevel(20);
        assertTrue(release().contains("[bar Dev] Flurry"), "a refusal costs no cooldown");
    }

    @Test
    void anArtsKillingBlowIsADeath() {
        game.runAll("give minecraft:iron_sword", "tick 1");
        // Health of 3 is less than three blows of 60% of the sword can deal, so one of the
        // flurry's blows has to be the killing one.
        bob.setHealth(3);
        assertTrue(release().contains("[bar Dev] Flurry"));
        String after = game.run("tick 30");
        assertTrue(after.contains("Bob was slain by Dev") && after.contains("Bob respawned"), after);
    }

    @Test
    void aSwordLungesFromASprintBindsAGuardAndFinishesAnOpenBody() {
        // Bob stands at 4.5 and Dev sprints for 30 ticks before the key, so the sprint chooses the
        // lunge.
        game.runAll("give minecraft:golden_sword", "as Bob tp 0.5 64 4.5", "key key.sprint 30");
        assertTrue(release().contains("[bar Dev] Lunge"));
        // 2.5 × (1 − 0.546) = 1.135 is the forward velocity expected straight after the release.
        assertEquals(2.5 * (1 - 0.546), dev.getDeltaMovement().z, 1e-6, "a rush forward that slides 2.5 blocks");
        assertEquals(List.of(5), blows(20), "the lunge reaches 4.5 blocks, after its 6-tick wind-up");

        // Bob comes back to 2.5 and raises a shield, so the next art meets a guard.
        game.runAll("as Bob tp 0.5 64 2.5", "as Bob give minecraft:shield", "as Bob useitem");
        assertTrue(bob.isBlocking());
        assertTrue(release().contains("[bar Dev] Bind"));
        assertEquals(List.of(9), blows(18));
        assertFalse(bob.isBlocking(), "the bind beats the guard down");

        bob.setHealth(20);
        double sword = dev.getAttributeValue(Attributes.ATTACK_DAMAGE);
        assertTrue(release().contains("[bar Dev] Coup de Grâce"), "the bound body is open");
        blows(12);
        // For example, with an attack damage of 4, Bob falls to 20 − 4 × 3 = 8.
        assertEquals(20 - sword * 1.5 * 2.0, bob.getHealth(), 1e-3, "150% of the sword's attack damage, twice against an open body");
    }

    @Test
    void anAxeSundersAGuardAndCleavesTheOpenBody() {
        // past the scan at the hundredth tick: the axe is stamped before its first blow
        game.runAll("give minecraft:iron_axe", "tick 60", "as Bob give minecraft:shield", "as Bob useitem");
        assertTrue(release().contains("[bar Dev] Sunder"));
        // The single blow lands on tick 15 of the 32 counted.
        assertEquals(List.of(15), blows(32));
        assertFalse(bob.isBlocking());
        assertTrue(bob.getCooldowns().isOnCooldown(Items.SHIELD), "the guard is knocked away");
        // The shield's cooldown also shows in the game's own refusal when Bob tries to raise it
        // again.
        assertTrue(game.run("as Bob useitem").contains("minecraft:shield is cooling down"));

        bob.setHealth(20);
        double axe = dev.getAttributeValue(Attributes.ATTACK_DAMAGE);
        assertTrue(axe > 9 * 0.8 && axe < 9 * 1.25, "the axe's 9, as graded: " + axe);
        assertTrue(release().contains("[bar Dev] Cleave"), "the sundered body is open");
        blows(14);
        // There is no doubling here, unlike the coup de grâce, so the health lost equals the axe's
        // damage exactly.
        assertEquals(20 - axe, bob.getHealth(), 1e-3, "the axe's attack damage (the opening ran out in the wind-up)");
        assertTrue(bob.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "staggered");
    }
}
