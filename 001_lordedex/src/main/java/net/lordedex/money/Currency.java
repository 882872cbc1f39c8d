package net.lordedex.money;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.lordedex.Vanilla;
import net.lordedex.server.Inventories;

/**
 * The coinage: three coins worth 256, 16 and 1 iron, the metals that can be
 * sold for coins and their rates, and taking and giving coins from a
 * player's inventory.
 */
public final class Currency {

    /** Coin items and their worth in iron, largest first; built on first use. */
    private static Map<Item, Integer> denominations;

    public static Map<Item, Integer> denominations() {
        // The map is filled on first call. Its largest-first order is what give and breakdown rely
        // on, and reversed turns it into smallest-first.
        if (denominations != null) return denominations;
        Map<Item, Integer> m = new LinkedHashMap<>();
        m.put(PolisItems.NETHERITE_COIN.get(), 256);
        m.put(PolisItems.GOLD_COIN.get(), 16);
        m.put(PolisItems.IRON_COIN.get(), 1);
        denominations = m;
        return m;
    }

    /** Iron one gold coin is worth. */
    public static int goldCoin() { return denominations().get(PolisItems.GOLD_COIN.get()); }
    /** Iron one netherite coin is worth. */
    public static int netheriteCoin() { return denominations().get(PolisItems.NETHERITE_COIN.get()); }

    /** Metals by name and their full worth in iron, most valuable first. */
    private static final Map<String, Integer> METALS = buildMetals();
    /** Ingot tags of the metals, built on first use. */
    private static Map<String, TagKey<Item>> metalTags;
    /** The standard one step of {@link #index} stands for. */
    public static final long STANDARD = 4000L;

    private static Map<String, Integer> buildMetals() {
        Map<String, Integer> m = new LinkedHashMap<>();
        m.put("netherite", 1024);
        m.put("gold", 64);
        m.put("iron", 4);
        return m;
    }

    private static TagKey<Item> tagFor(String metal) {
        if (metalTags == null) {
            Map<String, TagKey<Item>> m = new LinkedHashMap<>();
            for (String name : METALS.keySet()) m.put(name, Vanilla.ingotTag(name));
            metalTags = m;
        }
        return metalTags.get(metal);
    }

    /** Which metal, if any, an item counts for, by its ingot tag. */
    public static String metalOf(Item item) {
        if (item == null || item == Items.AIR) return null;
        for (String metal : METALS.keySet()) {
            TagKey<Item> tag = tagFor(metal);
            // The first metal whose tag matches wins, so an item in several ingot tags counts as
            // the most valuable of them.
            if (tag != null && item.builtInRegistryHolder().is(tag)) return metal;
        }
        return null;
    }

    /** Iron one of a metal counts for, or 0 if it is no metal. */
    public static int worthOf(Item item) {
        String metal = metalOf(item);
        return metal == null ? 0 : METALS.getOrDefault(metal, 0);
    }

    /** The distinct metal items a player carries in plain stacks
     *  ({@link Inventories#isPlain}), grouped in metal order. */
    public static List<Item> metalsHeld(Player wallet) {
        Map<String, List<Item>> found = new LinkedHashMap<>();
        Inventory bag = wallet.getInventory();
        for (int i = 0; i < bag.getContainerSize(); i++) {
            ItemStack got = bag.getItem(i);
            if (got.isEmpty() || !Inventories.isPlain(got)) continue;
            String metal = metalOf(got.getItem());
            if (metal == null) continue;
            List<Item> kinds = found.computeIfAbsent(metal, k -> new ArrayList<>());
            // Each item kind is listed once, even when it is spread over several stacks.
            if (!kinds.contains(got.getItem())) kinds.add(got.getItem());
        }
        List<Item> out = new ArrayList<>();
        for (String metal : METALS.keySet()) out.addAll(found.getOrDefault(metal, List.of()));
        return out;
    }

    /** What one of a metal buys at the given standard: its worth halved for
     *  every step passed, never below 1; 0 for a non-metal. */
    public static int rateFor(Item metal, long taxed) {
        int worth = worthOf(metal);
        if (worth <= 0) return 0;
        // E.g. gold is worth 64, and at standard 20000 it has passed two steps, so 64 / 4 = 16.
        // Iron at 64000 or more gives 4 / 8 = 0, which is raised to 1.
        return Math.max(1, worth / shrink(taxed));
    }

    /** The standards at which the metal rate halves. */
    private static final long[] STEPS = {4000L, 16000L, 64000L};
    /** The share of proceeds taken as a fee: one in this many. */
    private static final int FEE_SHARE = 50;

    /** The divisor of a metal's worth: 2 to the number of steps passed. */
    private static int shrink(long taxed) {
        int shift = 0;
        for (long step : STEPS) {
            // STEPS must stay ascending for this early break. A standard equal to a step counts as
            // passed.
            if (taxed < step) break;
            shift++;
        }
        return 1 << shift;
    }

    /** How many distinct rates there are. */
    public static int rateSteps() { return STEPS.length + 1; }

    /** The next step above the given standard, or {@code Long.MAX_VALUE} past the last. */
    public static long nextStep(long taxed) {
        for (long step : STEPS) if (taxed < step) return step;
        return Long.MAX_VALUE;
    }

    /** The standard in units of {@link #STANDARD}, at least 1. */
    public static int index(long taxed) { return (int) Math.max(1, taxed / STANDARD); }

    /** The fee on some proceeds: one in {@link #feeShare()}. */
    public static long feeOn(long kept) { return Math.max(0, kept) / FEE_SHARE; }

    public static int feeShare() { return FEE_SHARE; }

    private Currency() {}

    /** Whether this item is one of the coins. */
    public static boolean isCoin(Item item) { return denominations().containsKey(item); }

    /** The total worth of all coins in a player's inventory. */
    public static int balance(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        int total = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            Integer worth = denominations().get(stack.getItem());
            if (worth != null) total += worth * stack.getCount();
        }
        return total;
    }

    /** Whether a take was paid in full, and how much of the change could not
     *  be placed in the inventory. */
    public record Paid(boolean done, int unplaced) {
        /**
         * NOTHING means nothing was owed, so it is done. SHORT means the balance fell short and no
         * coin was taken.
         */
        public static final Paid NOTHING = new Paid(true, 0);
        public static final Paid SHORT = new Paid(false, 0);
    }

    public static Paid take(ServerPlayer player, int amount) {
        if (amount <= 0) return Paid.NOTHING;
        // This is checked before anything is removed, so a player who cannot pay loses no coins.
        if (balance(player) < amount) return Paid.SHORT;

        int remaining = amount;

        // Drain whole coins, smallest denomination first, as far as they fit the amount.
        for (Map.Entry<Item, Integer> entry : reversed()) {
            // Loose iron is used before larger coins. E.g. owing 20 with 5 iron and 2 gold: the 5
            // iron go, gold takes 15 / 16 = 0, and 15 is still owed.
            remaining -= drain(player, entry.getKey(), entry.getValue(), remaining);
            if (remaining <= 0) break;
        }
        // Still owed: break the smallest coin worth more than the rest and give change.
        if (remaining > 0) {
            for (Map.Entry<Item, Integer> entry : reversed()) {
                int coin = entry.getValue();
                // The smallest coin larger than the rest is broken, keeping the change small. In
                // the example above one gold is taken and 1 iron is given back.
                if (coin > remaining && countOf(player, entry.getKey()) != 0) {
                    removeOne(player, entry.getKey());
                    // The take counts as done even when some change could not be placed, and that
                    // part is reported as unplaced.
                    return new Paid(true, give(player, coin - remaining));
                }
            }
        }
        // done is false only when no coin the player holds is worth more than what is still owed.
        return new Paid(remaining <= 0, 0);
    }

    /** Give a sum in coins, largest first.
     *  @return the worth that could not be placed. */
    public static int give(ServerPlayer player, int amount) {
        int left = Math.max(0, amount);
        for (Map.Entry<Item, Integer> entry : denominations().entrySet()) {
            int worth = entry.getValue();
            int coins = left / worth;
            if (coins <= 0) continue;
            // Inventories.fit returns the coins it could not place, so only placed coins reduce
            // left. E.g. 300 gives 1 netherite, 2 gold and 12 iron.
            int spilled = Inventories.fit(player, entry.getKey(), coins);
            left -= (coins - spilled) * worth;
        }
        return left;
    }

    /** The sum in iron with an "i" suffix, e.g. "4i". */
    public static String format(int amount) {
        return amount + "i";
    }

    /** The sum split greedily into coins, e.g. "1n 2g 3i"; "0i" for nothing. */
    public static String breakdown(int amount) {
        if (amount <= 0) return "0i";
        int left = amount;
        StringBuilder out = new StringBuilder();
        for (Map.Entry<Item, Integer> entry : denominations().entrySet()) {
            int count = left / entry.getValue();
            if (count <= 0) continue;
            left -= count * entry.getValue();
            if (!out.isEmpty()) out.append(' ');
            // The letter comes from comparing worth against the gold and netherite worth, not from
            // the item itself. E.g. 300 gives "1n 2g 12i".
            out.append(count).append(entry.getValue() >= netheriteCoin() ? 'n' : entry.getValue() >= goldCoin() ? 'g' : 'i');
        }
        return out.toString();
    }

    private static List<Map.Entry<Item, Integer>> reversed() {
        List<Map.Entry<Item, Integer>> list = new ArrayList<>(denominations().entrySet());
        Collections.reverse(list);
        return list;
    }

    private static int countOf(ServerPlayer player, Item item) {
        Inventory inventory = player.getInventory();
        int n = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack s = inventory.getItem(i);
            if (s.getItem() == item) n += s.getCount();
        }
        return n;
    }

    private static void removeOne(ServerPlayer player, Item item) {
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack s = inventory.getItem(i);
            if (s.getItem() == item) {
                // Only the first matching stack loses a coin, and a stack emptied this way is
                // replaced with EMPTY.
                s.setCount(s.getCount() - 1);
                if (s.getCount() <= 0) inventory.setItem(i, ItemStack.EMPTY);
                return;
            }
        }
    }

    /** Drain up to {@code want} worth of one coin; the worth drained. */
    private static int drain(ServerPlayer player, Item item, int worth, int want) {
        // Only whole coins that fit within want are taken. E.g. want 40 with gold at 16 takes at
        // most 2.
        int coins = Math.min(countOf(player, item), want / worth);
        if (coins <= 0) return 0;

        Inventory inventory = player.getInventory();
        int left = coins;
        for (int i = 0; i < inventory.getContainerSize() && left > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.getItem() != item) continue;
            int take = Math.min(left, stack.getCount());
            stack.shrink(take);
            if (stack.getCount() <= 0) inventory.setItem(i, ItemStack.EMPTY);
            left -= take;
        }
        // left stays above zero only if the stacks ran out early, so the worth returned counts
        // only the coins actually removed.
        return (coins - left) * worth;
    }
}
