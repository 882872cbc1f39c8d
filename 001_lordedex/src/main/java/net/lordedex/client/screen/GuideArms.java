/*
 * Builds the text of the arms, armour, guns, quality, weight, builds and named-blade guide pages
 * by filling each paragraph's translation pattern with values read from the combat rules, the
 * carry steps, key bindings and item names. ours tells whether a topic is handled here, shown
 * whether its page may appear, and paragraph produces one paragraph's text. paragraph dispatches
 * on the topic to a helper, which switches on the paragraph index and passes that index's
 * arguments to I18n.get; any index a helper does not name gets the bare translation. Nothing is
 * cached, so each call reads the rules afresh.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.api.CombatRules;
import net.lordedex.api.PolisApi;
import net.lordedex.client.Encumbrance;
import net.lordedex.client.PolisClient;

/**
 * The guide pages about arms and armour, with their numbers filled in from the {@link CombatRules} that
 * {@link PolisApi} provides, every time a page is built. Without those rules the pages are hidden and a
 * paragraph is its bare translation.
 */
final class GuideArms {
    /**
     * Binding ids, not key names; keyName turns them into the key the player has bound, for
     * weapons paragraphs 6 and 8.
     */
    private static final String TECHNIQUE_KEY = "key.polis_arms.technique";
    private static final String GUARD_KEY = "key.polis_arms.guard";

    private GuideArms() {}

    /** Whether the insignia and both dark metal items are all known. */
    static boolean insigniaShown() {
        // All three must be known; a single missing item makes this false.
        return FigureArt.known(INSIGNIA) && FigureArt.known(PLATE) && FigureArt.known(PLATE_BREASTPLATE);
    }

    private static final String INSIGNIA = "everdawn:warlord_insignia";
    private static final String SMITHING_TABLE = "minecraft:smithing_table";
    private static final String PLATE = "born_in_chaos_v1:armor_plate_from_dark_metal";
    private static final String PLATE_BREASTPLATE = "born_in_chaos_v1:dark_metal_armor_chestplate";

    /**
     * Claims the seven topics this class writes text for; every other topic falls to default and
     * is left to other code.
     */
    static boolean ours(GuideTopic topic) {
        return switch (topic) {
            case WEAPONS, ARMOUR, GUNS, QUALITY, WEIGHT, BUILDS, NAMED_BLADES -> true;
            default -> false;
        };
    }

    static boolean shown(GuideTopic topic) {
        // With no combat rules this returns false for every topic, whether or not ours claims it.
        if (PolisApi.combatRules() == null) return false;
        // No carry model, no pages about it.
        if (topic == GuideTopic.WEIGHT) return Encumbrance.steps() != null;
        // The builds borrow other mods' gear; shown only while every piece exists.
        if (topic == GuideTopic.BUILDS) return BUILD_PIECES.stream().allMatch(FigureArt::known);
        return true;
    }

    /** Fills a paragraph's translation pattern with the live numbers for its topic and index. */
    static String paragraph(GuideTopic topic, String key, int index) {
        CombatRules rules = PolisApi.combatRules();
        // Without rules the pattern comes back with no arguments, so its placeholders are left
        // unfilled.
        if (rules == null) return I18n.get(key);
        return switch (topic) {
            case WEAPONS -> weapons(key, index, rules);
            case ARMOUR -> armour(key, index, rules.armour());
            case GUNS -> guns(key, index, rules);
            case QUALITY -> quality(key, index, rules.make());
            case WEIGHT -> weight(key, index);
            case BUILDS -> builds(key, index);
            // Only paragraph 5 of this topic takes an argument, and it is a fixed value rather
            // than one from the rules.
            case NAMED_BLADES -> index == 5 ? I18n.get(key, 60L) : I18n.get(key);
            default -> I18n.get(key);
        };
    }

    private static String weapons(String key, int index, CombatRules rules) {
        // The three rule groups are fetched up front although each case uses only some of them;
        // index 5 and any index not listed fall to the bare translation.
        CombatRules.Blows blows = rules.blows();
        CombatRules.Armour armour = rules.armour();
        CombatRules.Arts arts = rules.arts();
        return switch (index) {
            case 1 -> I18n.get(key, blows.rollDagger(), blows.rollSword(), blows.rollHeavy());
            // figure writes whole values without a decimal point and others to at most two places,
            // so a head multiplier of 1.5 reads "1.5".
            case 2 -> I18n.get(key, figure(blows.head()), figure(blows.headRifle()), figure(blows.limb()));
            case 3 -> I18n.get(key,
                figure(blows.backMelee()), figure(blows.backRanged()),
                blows.fightSeconds(), figure(blows.helpless()));
            case 4 -> I18n.get(key, armour.evenPercent(), armour.alwaysAbove(), armour.neverBelow());
            case 6 -> I18n.get(key, keyName(TECHNIQUE_KEY), figure(arts.chargeSeconds()));
            case 7 -> I18n.get(key, figure(arts.switchSeconds()), arts.switchPen());
            case 8 -> I18n.get(key, keyName(GUARD_KEY), arts.parryMillis(),
                figure(arts.riposteSeconds()), figure(arts.riposte()));
            case 9 -> I18n.get(key, figure(arts.breakSeconds()));
            default -> I18n.get(key);
        };
    }

    private static String armour(String key, int index, CombatRules.Armour armour) {
        return switch (index) {
            // The second argument is derived: with perClass 5 and topClass 4 the paragraph shows 5
            // and 20.
            case 1 -> I18n.get(key, armour.perClass(), armour.perClass() * armour.topClass());
            case 2 -> I18n.get(key, armour.wornKeeps());
            case 3 -> I18n.get(key, classes(armour));
            case 4 -> I18n.get(key, I18n.get(GuideTopic.WEIGHT.title()));
            // topClass is given twice, once less one, so with topClass 4 the paragraph names
            // classes 3 and 4.
            case 5 -> I18n.get(key, Things.nameOf(INSIGNIA), Things.nameOf(SMITHING_TABLE),
                armour.topClass() - 1, Things.nameOf(PLATE), Things.nameOf(PLATE_BREASTPLATE), armour.topClass());
            default -> I18n.get(key);
        };
    }

    /** Each armour class and what it stops, joined into one line. */
    private static String classes(CombatRules.Armour armour) {
        List<String> said = new ArrayList<>();
        // Class numbers start at 0 and follow the size of stops, so adding an entry there adds a
        // class to the line.
        for (int armourClass = 0; armourClass < armour.stops().size(); armourClass++)
            said.add(I18n.get("polis.guide.armour.class", armourClass, armour.stops().get(armourClass).getString()));
        return String.join("; ", said);
    }

    private static String guns(String key, int index, CombatRules rules) {
        return switch (index) {
            case 1 -> I18n.get(key, rules.armour().rifleFromPen(), figure(rules.blows().headRifle()));
            case 3 -> I18n.get(key, rules.blows().rollGun());
            case 4 -> I18n.get(key, rules.guns().jamFromWear(), rules.guns().jamAtBroken());
            default -> I18n.get(key);
        };
    }

    private static String quality(String key, int index, CombatRules.Make make) {
        // The last grade is the best one.
        String best = I18n.get(make.grades().get(make.grades().size() - 1));
        return switch (index) {
            case 1 -> I18n.get(key, bands(make), best, make.masterDurability());
            case 2 -> I18n.get(key,
                Things.nameOf("minecraft:crafting_table"), Things.nameOf("create:mechanical_crafter"),
                I18n.get(make.ceilings().get(0)), I18n.get(make.ceilings().get(1)), I18n.get(make.ceilings().get(2)));
            case 3 -> I18n.get(key, found(make), make.foundLow(), make.foundHigh());
            case 4 -> I18n.get(key, make.bladeFullFrom(), make.bladeKeeps());
            case 5 -> I18n.get(key, Things.nameOf("polis_arms:whetstone"), Things.nameOf("polis_arms:armourer_kit"),
                make.fieldRestore(), make.fieldLossLow(), make.fieldLossHigh(),
                make.whetstoneUses(), make.kitUses());
            case 6 -> I18n.get(key, make.workshopUses(), make.workshopLossLow(), make.workshopLossHigh(),
                best, make.masterworkLoss());
            case 7 -> I18n.get(key, make.wornOutBelow());
            default -> I18n.get(key);
        };
    }

    private static String bands(CombatRules.Make make) {
        List<String> said = new ArrayList<>();
        // bands is read at grade and grade + 1, so it must hold one more entry than grades: three
        // grades need four edges, and grade 1 reads edges 1 and 2.
        for (int grade = 0; grade < make.grades().size(); grade++)
            said.add(I18n.get("polis.guide.quality.band",
                I18n.get(make.grades().get(grade)),
                signed(make.bands().get(grade)), signed(make.bands().get(grade + 1))));
        return String.join(" \u00b7 ", said);
    }

    private static String found(CombatRules.Make make) {
        List<String> said = new ArrayList<>();
        for (int grade = 0; grade < make.grades().size(); grade++)
            said.add(I18n.get("polis.guide.quality.share",
                I18n.get(make.grades().get(grade)), make.found().get(grade)));
        return String.join(" \u00b7 ", said);
    }

    /**
     * The carry figures leave through {@code Encumbrance.figureOf}; without carry steps the two thresholds read
     * as dashes.
     */
    private static String weight(String key, int index) {
        // May be null; only index 4 reads it, and then it needs at least two entries.
        double[] steps = Encumbrance.steps();
        return switch (index) {
            // The argument here is a fixed value, not one read from the carry steps.
            case 0 -> I18n.get(key, 50);
            case 4 -> steps == null ? I18n.get(key, "-", "-")
                : I18n.get(key, Encumbrance.figureOf(steps[0]), Encumbrance.figureOf(steps[1]));
            // Both arguments come from client code and do not depend on steps being present.
            case 5 -> I18n.get(key, Encumbrance.shownFromPercent(), PolisClient.labelsKeyName());
            default -> I18n.get(key);
        };
    }

    /** Every item the builds page names; the page shows only while all of them are known. */
    private static final List<String> BUILD_PIECES = List.of(
        "born_in_chaos_v1:dark_metal_armor_chestplate", "spartanshields:iron_tower_shield",
        "scguns:exo_suit_chestplate", "scguns:adrien_helm", "minecraft:iron_chestplate",
        "scguns:ridgetop", "minecraft:chainmail_chestplate", "scguns:redcoat_coat",
        "create:netherite_diving_helmet", "scguns:anthralite_chestplate", "create:netherite_diving_boots",
        "mowziesmobs:wrought_helmet", "mutantmonsters:mutant_skeleton_chestplate");

    /** The item's display name with formatting codes stripped. */
    private static String name(String id) {
        return Things.nameOf(id).replaceAll("\u00a7.", "");
    }

    /**
     * Every id named here is in BUILD_PIECES, so shown already hides this page when any of them is
     * unknown; the adrien helm appears in two builds.
     */
    private static String builds(String key, int index) {
        return switch (index) {
            case 1 -> I18n.get(key, name("born_in_chaos_v1:dark_metal_armor_chestplate"),
                name("spartanshields:iron_tower_shield"));
            case 2 -> I18n.get(key, name("scguns:exo_suit_chestplate"));
            case 3 -> I18n.get(key, name("scguns:adrien_helm"), name("minecraft:iron_chestplate"));
            case 4 -> I18n.get(key, name("scguns:ridgetop"), name("minecraft:chainmail_chestplate"));
            case 5 -> I18n.get(key, name("scguns:adrien_helm"), name("scguns:redcoat_coat"));
            case 6 -> I18n.get(key, name("create:netherite_diving_helmet"),
                name("scguns:anthralite_chestplate"), name("create:netherite_diving_boots"));
            case 7 -> I18n.get(key, name("mowziesmobs:wrought_helmet"),
                name("mutantmonsters:mutant_skeleton_chestplate"));
            default -> I18n.get(key);
        };
    }

    /** The name of the key bound to {@code binding}, as the player sees it. */
    private static String keyName(String binding) {
        // Resolved on each call, so a rebound key shows its new name the next time the page is
        // built.
        return Component.keybind(binding).getString();
    }

    private static String signed(int percent) {
        return percent > 0 ? "+" + percent : percent < 0 ? "\u2212" + -percent : "0";
    }

    private static String figure(double value) {
        // A whole value is written through a long cast with no decimal part, so 3.0 reads "3".
        if (value == Math.rint(value)) return String.valueOf((long) value);
        // Locale.ROOT keeps the dot as the decimal separator, which the trailing-zero patterns
        // below rely on.
        String written = String.format(Locale.ROOT, "%.2f", value);
        // Trailing zeros and then a bare dot are stripped: 1.50 becomes "1.5", and 2.004 formats
        // as "2.00" and ends as "2".
        return written.replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
