/*
 * Holds a fixed table of mob entries for each layer, built once when the class loads by walking
 * DarkZone.LAYER_WORDS in order, so a layer's index is its word's position in that list. Callers
 * look a layer up with of, which returns an empty list outside the table, and test membership with
 * holds. The unmade layer is the deduplicated union of the other six casts. The table and every
 * cast in it are immutable lists.
 */
package net.lordedex.atmos.cast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lordedex.api.DarkZone;

/** The cast dealt into each layer's spawners, indexed by layer. */
public final class Casts {
    /** One mob. {@code heavy} mobs get a slower spawner that makes fewer of them. */
    public record Entry(String id, int weight, boolean heavy) {
    }

    /**
     * If "undertow" is not among the layer words this is -1, which of treats as an unknown layer
     * and answers with no cast.
     */
    public static final int TALMORA = DarkZone.LAYER_WORDS.indexOf("undertow");

    public static final int XENDAR = DarkZone.LAYER_WORDS.indexOf("unmade");

    /**
     * Built in static initialisation, so a throw inside table() fails the whole class load rather
     * than leaving a partial table.
     */
    private static final List<List<Entry>> TABLE = table();

    private Casts() {
    }

    /** No cast for an unknown layer index, so it deals nothing rather than faulting. */
    public static List<Entry> of(int layer) {
        // For example, -1 or an index equal to the table size both give an empty list, so the
        // caller deals nothing.
        return layer >= 0 && layer < TABLE.size() ? TABLE.get(layer) : List.of();
    }

    /** How many layers carry a cast. */
    public static int layers() {
        return TABLE.size();
    }

    /** Whether the layer's cast lists this mob. */
    public static boolean holds(int layer, String id) {
        // Exact string match over a linear scan; an unknown layer has an empty cast and so always
        // gives false.
        for (Entry entry : of(layer)) {
            if (entry.id().equals(id)) return true;
        }
        return false;
    }

    private static Entry mob(String id, int weight) {
        return new Entry(id, weight, false);
    }

    private static Entry heavy(String id, int weight) {
        return new Entry(id, weight, true);
    }

    private static List<List<Entry>> table() {
        // Weights are relative within a cast: rose totals 20, so CastRule.pick lands on
        // decaying_zombie 4 times in 20.
        List<Entry> rose = List.of(
                mob("born_in_chaos_v1:decaying_zombie", 4),
                mob("born_in_chaos_v1:barrel_zombie", 3),
                heavy("born_in_chaos_v1:zombie_bruiser", 2),
                mob("born_in_chaos_v1:decrepit_skeleton", 4),
                mob("graveyard:ghoul", 3),
                mob("graveyard:acolyte", 2),
                heavy("scguns:dissident", 2));

        List<Entry> maria = List.of(
                heavy("scguns:redcoat", 3),
                heavy("scguns:blunderer", 2),
                heavy("scguns:dissident", 3),
                heavy("born_in_chaos_v1:skeleton_demoman", 2),
                mob("born_in_chaos_v1:skeleton_thrasher", 3),
                mob("remnants:skeleton_melee", 4),
                mob("remnants:skeleton_archer", 3));

        List<Entry> ash = List.of(
                heavy("cataclysm:ignited_revenant", 1),
                heavy("cataclysm:ignited_berserker", 3),
                mob("born_in_chaos_v1:seared_spirit", 4),
                heavy("scguns:sulfurhead", 3),
                heavy("block_factorys_bosses:dragon_guard_sword", 2),
                heavy("block_factorys_bosses:flaming_skeleton_guard_sword", 2),
                heavy("block_factorys_bosses:flaming_skeleton_guard_fireball", 2));

        List<Entry> hush = List.of(
                mob("cataclysm:draugr", 5),
                heavy("cataclysm:elite_draugr", 2),
                mob("minecraft:stray", 4),
                mob("block_factorys_bosses:frozen_skeleton", 3));

        List<Entry> talmora = List.of(
                mob("minecraft:drowned", 6),
                mob("aquamirae:maw", 3),
                mob("aquamirae:tortured_soul", 2));

        List<Entry> heart = List.of(
                heavy("scguns:cog_knight", 3),
                mob("scguns:cog_minion", 4),
                heavy("block_factorys_bosses:soul_knight_wither_skeleton", 2),
                heavy("born_in_chaos_v1:fallen_chaos_knight", 2));

        // "unmade" mixes every other cast. A layer word without a cast fails here, loudly.
        List<List<Entry>> layers = new ArrayList<>();
        for (String word : DarkZone.LAYER_WORDS) {
            // Runs once per layer word in list order, which keeps each cast at its word's index; a
            // word without a case throws IllegalStateException.
            layers.add(switch (word) {
                case "rose" -> rose;
                case "maria" -> maria;
                case "ash" -> ash;
                case "hush" -> hush;
                case "undertow" -> talmora;
                // scguns:dissident is in rose (heavy, weight 2) and maria (heavy, weight 3); rose
                // comes first, so unmade keeps weight 2.
                case "unmade" -> mix(List.of(rose, maria, ash, hush, talmora, heart));
                case "heart" -> heart;
                default -> throw new IllegalStateException("no cast for the layer " + word);
            });
        }
        return List.copyOf(layers);
    }

    /** The union of the casts; the first entry for an id wins. */
    private static List<Entry> mix(List<List<Entry>> casts) {
        Map<String, Entry> byId = new LinkedHashMap<>();
        for (List<Entry> cast : casts) {
            // LinkedHashMap keeps first-seen order, and that order is the one CastRule.pick walks
            // when it subtracts weights.
            for (Entry entry : cast) byId.putIfAbsent(entry.id(), entry);
        }
        return List.copyOf(byId.values());
    }
}
