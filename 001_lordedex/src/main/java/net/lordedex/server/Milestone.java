/*
 * Defines the player milestones as a tree: each constant carries an icon item id string and the
 * milestone it hangs under, or null when it starts a branch of its own. Three arrays map a 1-based
 * Dark Zone layer number to that layer's layer, seep and outpost milestones. Every string a
 * milestone needs comes from its constant name lowercased with the root locale: the advancement id
 * through Vanilla.id, and the translation keys for its title and description.
 */
package net.lordedex.server;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.lordedex.Vanilla;

/**
 * Player milestones on the advancement tree, each with its icon item and the
 * milestone it hangs under.
 */
public enum Milestone {
    /**
     * Each parent is declared above its child, because Java rejects an enum constant that names a
     * later constant in its arguments.
     */
    HOMESTEAD_CLAIMED("minecraft:grass_block", null),
    LAND_CLAIMED("minecraft:oak_fence", HOMESTEAD_CLAIMED),
    PARCEL_NAMED("minecraft:name_tag", LAND_CLAIMED),
    PLOT_PRICED("minecraft:oak_sign", LAND_CLAIMED),
    PLOT_SOLD("polis:gold_coin", PLOT_PRICED),
    PLOT_BOUGHT("minecraft:filled_map", LAND_CLAIMED),
    TAX_PAID("minecraft:paper", LAND_CLAIMED),
    BORDER_CLOSED("minecraft:oak_door", LAND_CLAIMED),
    GUEST_NAMED("minecraft:lantern", BORDER_CLOSED),
    WAY_NAMED("minecraft:dirt_path", LAND_CLAIMED),
    TOLL_EARNED("polis:iron_coin", WAY_NAMED),
    TOLL_PAID("minecraft:minecart", null),
    COIN_MINTED("polis:iron_coin", null),
    COIN_DEPOSITED("minecraft:chest", COIN_MINTED),
    COIN_WITHDRAWN("polis:netherite_coin", COIN_DEPOSITED),
    COIN_SENT("minecraft:paper", COIN_DEPOSITED),
    MANDATE_SET("minecraft:clock", COIN_DEPOSITED),
    ASK_PLACED("minecraft:barrel", null),
    SOLD("polis:gold_coin", ASK_PLACED),
    BID_PLACED("minecraft:bundle", null),
    BOUGHT("minecraft:chest_minecart", BID_PLACED),
    GROUP_FOUNDED("minecraft:bell", null),
    TREASURY_FUNDED("minecraft:ender_chest", GROUP_FOUNDED),
    GROUP_JOINED("minecraft:campfire", null),
    CONTRACT_DRAFTED("minecraft:writable_book", null),
    CONTRACT_SIGNED("minecraft:written_book", CONTRACT_DRAFTED),
    TERM_DELIVERED("minecraft:leather", CONTRACT_SIGNED),
    CONTRACT_SETTLED("minecraft:book", CONTRACT_SIGNED),
    COMPLAINT_FILED("minecraft:iron_bars", null),
    DEFENCE_FILED("minecraft:shield", COMPLAINT_FILED),
    JUDGE_BACKED("minecraft:lectern", null),
    STOOD_FORWARD("minecraft:armor_stand", null),
    BENCH_SEATED("minecraft:smithing_table", STOOD_FORWARD),
    VOTE_RECORDED("minecraft:anvil", STOOD_FORWARD),
    DARK_ZONE_CROSSED("minecraft:wither_skeleton_skull", null),
    RENEGADE_MARKED("minecraft:redstone", DARK_ZONE_CROSSED),
    BLOOD_PAID("minecraft:golden_apple", RENEGADE_MARKED),
    REAPER_SEATED("minecraft:crossbow", null),
    BOUNTY_COLLECTED("minecraft:netherite_scrap", REAPER_SEATED),
    OUTLASTED("minecraft:phantom_membrane", RENEGADE_MARKED),
    MANHUNT_SURVIVED("minecraft:totem_of_undying", OUTLASTED),
    /**
     * The six layer milestones form one chain, each under the one before it. Their order here
     * matches slots 1 to 6 of LAYERS, SEEPS and OUTPOSTS.
     */
    LAYER_MARIA("minecraft:mossy_cobblestone_wall", DARK_ZONE_CROSSED),
    LAYER_ASH("minecraft:gunpowder", LAYER_MARIA),
    LAYER_HUSH("minecraft:sculk", LAYER_ASH),
    LAYER_UNDERTOW("minecraft:recovery_compass", LAYER_HUSH),
    LAYER_UNMADE("minecraft:crying_obsidian", LAYER_UNDERTOW),
    LAYER_HEART("minecraft:heart_of_the_sea", LAYER_UNMADE),
    JOURNAL_FILED("minecraft:paper", DARK_ZONE_CROSSED),
    HEART_STILLED("minecraft:nether_star", LAYER_HEART),
    DARK_BOUGHT("minecraft:wither_rose", DARK_ZONE_CROSSED),
    HAUL_FIRST("minecraft:bucket", DARK_ZONE_CROSSED),
    HAUL_HUNDRED("minecraft:chest_minecart", HAUL_FIRST),
    HAUL_THOUSAND("minecraft:furnace_minecart", HAUL_HUNDRED),
    HAUL_DEEP("minecraft:nautilus_shell", HAUL_FIRST),
    SEEP_MARIA("minecraft:map", LAYER_MARIA),
    SEEP_ASH("minecraft:map", LAYER_ASH),
    SEEP_HUSH("minecraft:map", LAYER_HUSH),
    SEEP_UNDERTOW("minecraft:map", LAYER_UNDERTOW),
    SEEP_UNMADE("minecraft:map", LAYER_UNMADE),
    SEEP_HEART("minecraft:map", LAYER_HEART),
    RIFT_CLOSED("minecraft:ender_eye", null),
    OUTPOST_CHARTERED("minecraft:white_banner", null),
    OUTPOST_MARIA("minecraft:white_banner", LAYER_MARIA),
    OUTPOST_ASH("minecraft:white_banner", LAYER_ASH),
    OUTPOST_HUSH("minecraft:white_banner", LAYER_HUSH),
    OUTPOST_UNDERTOW("minecraft:white_banner", LAYER_UNDERTOW),
    OUTPOST_UNMADE("minecraft:white_banner", LAYER_UNMADE),
    OUTPOST_HEART("minecraft:white_banner", LAYER_HEART),
    MUSTERED("minecraft:red_bed", OUTPOST_CHARTERED),
    COUNTER_BOUGHT("minecraft:barrel", OUTPOST_CHARTERED),
    SITE_REPORTED("minecraft:writable_book", null),
    ENVELOPE_RATED("minecraft:bricks", SITE_REPORTED),
    /**
     * The semicolon ends the constant list. Static fields and methods follow it.
     */
    HAUL_RAIL("minecraft:rail", HAUL_FIRST);

    /**
     * An item id as namespace:path. Most use the minecraft namespace, and the coin icons use
     * polis.
     */
    private final String icon;
    private final Milestone parent;

    Milestone(String icon, Milestone parent) {
        this.icon = icon;
        this.parent = parent;
    }

    /**
     * Enum constants are initialised before the other static fields, so these arrays can name
     * them. Slot 0 holds null so that a layer number indexes its milestone directly: 1 gives
     * LAYER_MARIA and 6 gives LAYER_HEART.
     */
    private static final Milestone[] LAYERS = {
            null, LAYER_MARIA, LAYER_ASH, LAYER_HUSH, LAYER_UNDERTOW, LAYER_UNMADE, LAYER_HEART
    };
    private static final Milestone[] SEEPS = {
            null, SEEP_MARIA, SEEP_ASH, SEEP_HUSH, SEEP_UNDERTOW, SEEP_UNMADE, SEEP_HEART
    };
    private static final Milestone[] OUTPOSTS = {
            null, OUTPOST_MARIA, OUTPOST_ASH, OUTPOST_HUSH, OUTPOST_UNDERTOW, OUTPOST_UNMADE, OUTPOST_HEART
    };

    /** The outpost milestone for a 1-based layer, or null out of range. */
    public static Milestone outpost(int layer) {
        // The bounds check returns null in place of throwing for 0, negatives or numbers past the
        // table: outpost(3) is OUTPOST_HUSH, and outpost(7) is null because the array has length
        // 7.
        return layer > 0 && layer < OUTPOSTS.length ? OUTPOSTS[layer] : null;
    }

    /** The seep milestone for a 1-based layer, or null out of range. */
    public static Milestone seep(int layer) {
        return layer > 0 && layer < SEEPS.length ? SEEPS[layer] : null;
    }

    /** The layer milestone for a 1-based layer, or null out of range. */
    public static Milestone layer(int layer) {
        return layer > 0 && layer < LAYERS.length ? LAYERS[layer] : null;
    }

    public ResourceLocation id() {
        // Locale.ROOT keeps lowercasing independent of the server's default locale, so LAYER_ASH
        // always becomes layer_ash.
        return Vanilla.id(name().toLowerCase(Locale.ROOT));
    }

    public String title() {
        // Translation key built from the lowercased name, so PLOT_SOLD gives
        // polis.milestone.plot_sold. Renaming a constant changes this key and the id above.
        return "polis.milestone." + name().toLowerCase(Locale.ROOT);
    }

    public String description() {
        // Adds a suffix to the title key, giving polis.milestone.plot_sold.desc for PLOT_SOLD.
        return title() + ".desc";
    }

    public String icon() {
        return icon;
    }

    public Milestone parent() {
        // Null for a milestone that starts a branch, such as HOMESTEAD_CLAIMED or COIN_MINTED.
        return parent;
    }
}
