/*
 * Declares the mod's items as entries in one deferred register under the "polis_atmos" namespace.
 * Each field is a handle that resolves to the real item only after register(modBus) attaches ITEMS
 * to the mod event bus and registration runs. The seed, heart charge and valve block items read
 * their blocks from AtmosBlocks, so those blocks must be registered first. The seeds and heart
 * charge call get() inside their factories, so the lookup waits until the item is built. Fresh and
 * spent filters sit in two parallel lists indexed by tier, and spentTierOf maps a stack back to
 * that index.
 */
package net.lordedex.atmos.registry;

import java.util.List;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemNameBlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.lordedex.atmos.freight.WaybillItem;
import net.lordedex.atmos.heart.HeartChargeItem;
import net.lordedex.atmos.oil.GasDetectorItem;
import net.lordedex.atmos.oil.SurveyNotebookItem;
import net.lordedex.atmos.oil.SurveyReportItem;
import net.lordedex.atmos.record.FieldJournalItem;
import net.lordedex.atmos.record.SiteReportItem;
import net.lordedex.atmos.tap.CuttingTorchItem;
import net.lordedex.atmos.tap.GreaseGunItem;

/**
 * The mod's items: the three-tier filter ladder and its spent filters, sulphurbloom, paperwork and
 * survey tools, and the frontier tools. Filters stack to sixteen.
 */
public final class AtmosItems {

    /**
     * Static field initializers run before register can be called, so every entry below is queued
     * in this register before it reaches the bus.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("polis_atmos");

    private AtmosItems() {}

    /**
     * One limit shared by all six filter items, fresh and spent, so changing it changes both
     * ladders together.
     */
    private static final int FILTER_STACK = 16;

    // --- The filter ladder, pale to black ----------------------------------------------------
    public static final DeferredItem<Item> FILTER_PALE = ITEMS.registerSimpleItem("filter_pale",
            new Item.Properties().stacksTo(FILTER_STACK));
    public static final DeferredItem<Item> FILTER_YELLOW = ITEMS.registerSimpleItem("filter_yellow",
            new Item.Properties().stacksTo(FILTER_STACK));
    public static final DeferredItem<Item> FILTER_BLACK = ITEMS.registerSimpleItem("filter_black",
            new Item.Properties().stacksTo(FILTER_STACK));

    // --- Spent filters, one per tier ---------------------------------------------------------
    public static final DeferredItem<Item> SPENT_FILTER_PALE = ITEMS.registerSimpleItem("spent_filter_pale",
            new Item.Properties().stacksTo(FILTER_STACK));
    public static final DeferredItem<Item> SPENT_FILTER_YELLOW = ITEMS.registerSimpleItem("spent_filter_yellow",
            new Item.Properties().stacksTo(FILTER_STACK));
    public static final DeferredItem<Item> SPENT_FILTER_BLACK = ITEMS.registerSimpleItem("spent_filter_black",
            new Item.Properties().stacksTo(FILTER_STACK));

    // --- Sulphurbloom: the crop's seeds and its three bloom grades ---------------------------
    public static final DeferredItem<ItemNameBlockItem> SULPHURBLOOM_SEEDS = ITEMS.registerItem("sulphurbloom_seeds",
            props -> new ItemNameBlockItem(AtmosBlocks.SULPHURBLOOM.get(), props));
    /**
     * The three bloom grades pass no properties, so they keep the default item properties and
     * stack to 64, unlike the filters.
     */
    public static final DeferredItem<Item> SULPHURBLOOM_PALE = ITEMS.registerSimpleItem("sulphurbloom_pale");
    public static final DeferredItem<Item> SULPHURBLOOM_YELLOW = ITEMS.registerSimpleItem("sulphurbloom_yellow");
    public static final DeferredItem<Item> SULPHURBLOOM_BLACK = ITEMS.registerSimpleItem("sulphurbloom_black");

    // --- Paperwork and survey tools ----------------------------------------------------------
    public static final DeferredItem<WaybillItem> WAYBILL =
            ITEMS.registerItem("waybill", WaybillItem::new, new Item.Properties().stacksTo(1));

    /**
     * The paperwork items are given a stack size of one through the properties passed to
     * registerItem.
     */
    public static final DeferredItem<FieldJournalItem> FIELD_JOURNAL =
            ITEMS.registerItem("field_journal", FieldJournalItem::new, new Item.Properties().stacksTo(1));

    /**
     * A plain Item with no behaviour of its own, built by a supplier, so its properties are fixed
     * inside the lambda rather than handed to the register.
     */
    public static final DeferredItem<Item> SOUNDING_GLASS =
            AtmosItems.ITEMS.register("sounding_glass", () -> new Item(new Item.Properties().stacksTo(1)));

    /**
     * In this section only the survey notebook stacks beyond one, up to sixteen.
     */
    public static final DeferredItem<SurveyNotebookItem> SURVEY_NOTEBOOK =
            ITEMS.registerItem("survey_notebook", SurveyNotebookItem::new, new Item.Properties().stacksTo(16));
    public static final DeferredItem<SurveyReportItem> SURVEY_REPORT =
            ITEMS.registerItem("survey_report", SurveyReportItem::new, new Item.Properties().stacksTo(1));
    public static final DeferredItem<SiteReportItem> SITE_REPORT =
            ITEMS.registerItem("site_report", SiteReportItem::new, new Item.Properties().stacksTo(1));
    public static final DeferredItem<GasDetectorItem> GAS_DETECTOR =
            ITEMS.registerItem("gas_detector", GasDetectorItem::new, new Item.Properties().stacksTo(1));

    // --- Block items -------------------------------------------------------------------------
    public static final DeferredItem<BlockItem> VALVE_ITEM = ITEMS.registerSimpleBlockItem(AtmosBlocks.VALVE);
    /**
     * registerSimpleBlockItem names each item after its block holder's id, so these two items
     * share their blocks' registry names.
     */
    public static final DeferredItem<BlockItem> HEART_VALVE_ITEM = ITEMS.registerSimpleBlockItem(AtmosBlocks.HEART_VALVE);

    // --- Frontier: the Heart's charge, placed as its block -----------------------------------
    public static final DeferredItem<HeartChargeItem> HEART_CHARGE =
            ITEMS.registerItem("heart_charge", properties -> new HeartChargeItem(
                    AtmosBlocks.HEART_CHARGE.get(), properties), new Item.Properties().stacksTo(1));

    /**
     * The tool classes take the stack-one properties through their constructors, the same way as
     * the paperwork items.
     */
    public static final DeferredItem<GreaseGunItem> GREASE_GUN =
            ITEMS.registerItem("grease_gun", GreaseGunItem::new, new Item.Properties().stacksTo(1));

    public static final DeferredItem<CuttingTorchItem> CUTTING_TORCH =
            ITEMS.registerItem("cutting_torch", CuttingTorchItem::new, new Item.Properties().stacksTo(1));

    /**
     * Like the sounding glass, a plain Item with no custom class, limited to one per stack.
     */
    public static final DeferredItem<Item> BEAST_RESPIRATOR =
            AtmosItems.ITEMS.registerSimpleItem("beast_respirator", new Item.Properties().stacksTo(1));

    /** The filter tiers, pale to black. Spent filters are ordered to match. */
    public static final List<DeferredItem<Item>> FILTERS = List.of(FILTER_PALE, FILTER_YELLOW, FILTER_BLACK);
    /**
     * Index i here must match index i in FILTERS. spentTierOf returns positions in this list, so
     * reordering either list changes which tier a spent filter maps to.
     */
    public static final List<DeferredItem<Item>> SPENT_FILTERS =
            List.of(SPENT_FILTER_PALE, SPENT_FILTER_YELLOW, SPENT_FILTER_BLACK);

    /** Maps a spent filter item to its tier index (0-2), or -1 if not a spent filter. */
    public static int spentTierOf(final ItemStack stack) {
        // Scans the three spent filters in order. For example, a stack of spent_filter_yellow
        // fails at 0 and matches at 1, so it returns tier 1.
        for (int i = 0; i < SPENT_FILTERS.size(); i++) {
            // get() resolves the registered item, so this method only works once item registration
            // has run.
            if (stack.is(SPENT_FILTERS.get(i).get())) return i;
        }
        // Reached for any stack whose item is none of the three spent filters.
        return -1;
    }

    /**
     * Must be given the mod event bus during mod construction, or none of the entries above are
     * registered.
     */
    public static void register(final IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
