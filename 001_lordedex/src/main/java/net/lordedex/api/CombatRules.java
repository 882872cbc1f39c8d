package net.lordedex.api;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Combat tuning: blows, armour, combat arts, weapon making and guns.
 */
public record CombatRules(Blows blows, Armour armour, Arts arts, Make make, Guns guns) {
    /**
     * Blows: the rolls per weapon kind, the multipliers for head, limb, back
     * and helpless hits, and how long a fight lasts in seconds.
     */
    public record Blows(int rollDagger, int rollSword, int rollHeavy, int rollGun, double head, double headRifle, double limb, double backMelee, double backRanged, double helpless, int fightSeconds) {}

    /**
     * Armour: what each class adds, the top class, how wear and chance figure
     * in, where a rifle starts to pierce, and the lines that name what stops a blow.
     */
    public record Armour(int perClass, int topClass, int wornKeeps, int evenPercent, int alwaysAbove, int neverBelow, int rifleFromPen, List<Component> stops) {}

    /**
     * Combat arts: charging, switching, parrying, riposting and breaking, with
     * their timings.
     */
    public record Arts(double chargeSeconds, double switchSeconds, int switchPen, int parryMillis, double riposteSeconds, double riposte, double breakSeconds) {}

    /**
     * Weapon making: the grades and their bands, masterwork durability, found
     * weapons, blade keeping, wear losses and how many uses each repair tool has.
     */
    public record Make(List<String> grades, List<Integer> bands, int masterDurability, List<String> ceilings, List<Integer> found, int foundLow, int foundHigh, int bladeKeeps, int bladeFullFrom, int fieldRestore, int fieldLossLow, int fieldLossHigh, int workshopLossLow, int workshopLossHigh, int masterworkLoss, int wornOutBelow, int workshopUses, int whetstoneUses, int kitUses) {}

    /**
     * Guns: jamming from wear, and at broken.
     */
    public record Guns(int jamFromWear, int jamAtBroken) {}
}
