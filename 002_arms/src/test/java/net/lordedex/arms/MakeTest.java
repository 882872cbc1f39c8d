/*
 * Checks the make stamp from two sides: the damage and armour the game reports, and the stamp
 * component read straight off the stack. hitBob() has Dev attack Bob and reads the number from the
 * "Bob took" line. slot() reads Dev's inventory, and make() reads a stack's stamp, which is null
 * when there is none. Tests pin a grade by writing a Make with seed 7 by hand. Otherwise they let
 * the game stamp gear when it is crafted, at the carried-gear scan after 100 ticks, or when a mob
 * spawns with it. Restarting the same world directory checks that the stamp and the durability it
 * set are saved.
 */
package net.lordedex.arms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lordedex.arms.make.Grade;
import net.lordedex.arms.make.Make;
import net.lordedex.arms.make.MakeRegistries;
import net.minecraft.client.main.Game;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** From the start: grade and condition on blows and armour; stamps on crafted, carried and found gear; no joining gear at the anvil or grindstone. */
class MakeTest {
    /**
     * Captures the damage figure, digits and dot only, that follows "Bob took" in the output.
     */
    private static final Pattern TOOK = Pattern.compile("Bob took ([0-9.]+)");

    @TempDir
    Path world;
    private Game game;

    @BeforeEach
    void start() {
        game = Game.start(world);
        game.run("join Bob");
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    private float hitBob() {
        String out = game.run("attack Bob");
        Matcher took = TOOK.matcher(out);
        // A missed or blocked attack prints no damage line, and the test then fails showing the
        // whole output.
        assertTrue(took.find(), out);
        return Float.parseFloat(took.group(1));
    }

    private ItemStack slot(int slot) {
        return game.player().getInventory().getItem(slot);
    }

    private static Make make(ItemStack stack) {
        return stack.get(MakeRegistries.MAKE.get());
    }

    @Test
    void gradeAndConditionScaleTheBlowAndGradeScalesTheArmour() {
        game.run("give minecraft:iron_sword");
        assertEquals(6f, hitBob(), 1e-4, "an unstamped iron sword: the bare hand's 1 and its 5");
        // 250 is the iron sword's own durability, used as the stamp's base.
        slot(0).set(MakeRegistries.MAKE.get(), new Make(Grade.MASTERWORK, 7L, 250));
        float master = hitBob();
        assertTrue(master > 6 * 1.15f - 1e-3 && master < 6 * 1.25f + 1e-3, "a masterwork: 15 to 25% more, " + master);
        slot(0).set(MakeRegistries.MAKE.get(), new Make(Grade.CRUDE, 7L, 250));
        float crude = hitBob();
        assertTrue(crude > 6 * 0.80f - 1e-3 && crude < 6 * 0.95f + 1e-3, "crude: 5 to 20% less, " + crude);
        // 250 − 200 leaves 50, which is 20% condition. 0.6 + 0.4 × 20/50 = 0.76 of the crude blow.
        slot(0).setDamageValue(200);
        assertEquals(0.76, hitBob() / crude, 1e-3, "at 20% condition a blade keeps 60% + 40% x 20/50");

        // Bob picks up the chestplate from slot 0 and drops it into slot 38, the chest slot in the
        // inventory's numbering, and then a tick passes.
        game.runAll("as Bob give minecraft:iron_chestplate", "as Bob slot 0", "as Bob slot 38", "tick 1");
        LivingEntity bob = game.player("Bob");
        assertEquals(6.0, bob.getAttributeValue(Attributes.ARMOR), 1e-6, "an unstamped chestplate's own armour");
        ItemStack chest = bob.getItemBySlot(EquipmentSlot.CHEST);
        chest.set(MakeRegistries.MAKE.get(), new Make(Grade.FINE, 7L, 240));
        // The armour value is read only after a tick, once the newly stamped worn stack has taken
        // effect.
        game.run("tick 1");
        double fine = bob.getAttributeValue(Attributes.ARMOR);
        assertTrue(fine > 6 * 1.05 - 1e-6 && fine < 6 * 1.15 + 1e-6, "fine armour: 5 to 15% more, " + fine);
        chest.setDamageValue(200);
        game.run("tick 1");
        assertEquals(fine, bob.getAttributeValue(Attributes.ARMOR), 1e-9, "condition does not tell on armour");
        // The sword still carries its 200 damage, so anything below the unarmoured 0.76 × crude
        // comes from Bob's armour.
        assertTrue(hitBob() < crude * 0.76f, "the armour takes its share");
    }

    @Test
    void craftedCarriedAndFoundGearIsStamped() {
        game.runAll("give minecraft:iron_ingot 2", "give minecraft:stick");
        // The grid string places the two ingots (slot 0) above the stick (slot 1) in the middle
        // column.
        assertTrue(game.run("craft - 0 - - 0 - - 1 -").contains("Dev crafted 1 minecraft:iron_sword"));
        assertEquals(250, make(slot(0)).baseMax(), "the crafted sword is stamped at once");

        game.run("give minecraft:iron_chestplate");
        assertNull(make(slot(1)));
        game.run("tick 100");
        // 240 is the iron chestplate's own durability.
        assertEquals(240, make(slot(1)).baseMax(), "carried gear is stamped at the scan");

        var level = game.player().serverLevel();
        // A zombified piglin spawns holding a sword, which must come out stamped as found gear.
        LivingEntity piglin = (LivingEntity) game.summon(level, ResourceLocation.parse("minecraft:zombified_piglin"), 3, 64, 3);
        found(piglin.getItemBySlot(EquipmentSlot.MAINHAND));
        ItemStack chest = ItemStack.EMPTY;
        // Chest armour on a zombie is a chance, so up to 200 are summoned. If none has any,
        // found() fails on the empty stack.
        for (int i = 0; i < 200 && chest.isEmpty(); i++) {
            LivingEntity zombie = (LivingEntity) game.summon(level, ResourceLocation.parse("minecraft:zombie"), 3, 64, 3);
            chest = zombie.getItemBySlot(EquipmentSlot.CHEST);
        }
        found(chest);
    }

    /** Gear a mob spawned with: stamped, and worn to between 35 and 85 percent. */
    private static void found(ItemStack gear) {
        assertNotNull(make(gear), gear.toString());
        int max = gear.getMaxDamage(), left = max - gear.getDamageValue();
        // Integer division is used. For a max of 240 the durability left must be between 84 and
        // 204.
        assertTrue(left >= max * 35 / 100 && left <= max * 85 / 100, left + " of " + max);
    }

    @Test
    void aMasterworksDurabilityAndALootrCopyOutlastARestart() {
        game.runAll("give minecraft:iron_chestplate", "give minecraft:diamond 4", "place 5 64 5 lootr:lootr_chest", "use 5 64 5", "slot 28", "slot 0");
        // The scan sets the max to 300, which is 240 × 1.25, and 3 damage then leaves the 297/300
        // checked after the restart.
        slot(0).set(MakeRegistries.MAKE.get(), new Make(Grade.MASTERWORK, 7L, 240));
        game.run("tick 100");
        slot(0).setDamageValue(3);
        game.stop();
        // The restart uses the same world directory, so only what was saved comes back.
        game = Game.start(world);
        assertTrue(game.run("inventory").contains("slot 0: 1 minecraft:iron_chestplate durability 297/300"));
        assertTrue(game.runAll("use 5 64 5", "slot 0").contains("Dev carries 4 minecraft:diamond"), "Dev's own copy kept its diamonds");
    }

    @Test
    void theAnvilAndTheGrindstoneDoNotJoinGear() {
        game.runAll("give minecraft:iron_sword", "give minecraft:iron_sword", "give minecraft:shears", "give minecraft:shears",
                "give minecraft:shears");
        // Each piece is damaged so that the anvil and the grindstone would have a repair to offer.
        for (int i = 0; i < 5; i++) slot(i).setDamageValue(100);
        assertTrue(game.run("anvil 0 1").contains("the anvil gives nothing"));
        assertTrue(game.run("grindstone 0 1").contains("the grindstone gives nothing"));
        assertTrue(slot(0).is(net.minecraft.world.item.Items.IRON_SWORD) && slot(1).is(net.minecraft.world.item.Items.IRON_SWORD));
        assertTrue(game.run("anvil 0 - Edge").contains("Dev took Edge from the anvil"), "renaming gear still works");
        // The shears in slots 2 and 3 still combine, which shows the refusal is limited to gear.
        assertTrue(game.run("anvil 2 3").contains("took Shears from the anvil"), "shears are no gear: they join");
        assertTrue(game.run("grindstone 2 4").contains("took Shears from the grindstone"));
    }
}
