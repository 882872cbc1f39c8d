package net.lordedex.atmos.compat;

import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * Create packages, weighed as what they hold.
 *
 * The package contents component is looked up by name in the registry: when Create is absent
 * the component is absent and packages hold nothing.
 */
public final class CreatePackage {

    /**
     * This is Create's namespace. No entry is registered under it unless Create is loaded.
     */
    private static final ResourceLocation CONTENTS =
            ResourceLocation.fromNamespaceAndPath("create", "package_contents");

    private CreatePackage() {}

    /** The package contents component by name; null until Create's registry has it. */
    @SuppressWarnings("unchecked")
    public static DataComponentType<ItemContainerContents> component() {
        // The unchecked cast assumes the entry holds ItemContainerContents. The registry gives
        // null for a missing key, so callers must check.
        return (DataComponentType<ItemContainerContents>) BuiltInRegistries.DATA_COMPONENT_TYPE
                .get(CONTENTS);
    }

    /** The package's contents; null when Create is absent or the stack holds none. */
    public static ItemContainerContents held(ItemStack stack) {
        // This is looked up on every call rather than kept, so it follows whatever the registry
        // holds at the time.
        DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(CONTENTS);
        if (type == null) return null;
        // Null when the stack lacks the component or its value is of another type.
        return stack.get(type) instanceof ItemContainerContents held ? held : null;
    }

    /** Contents by name; empty when Create is absent or the package holds nothing. */
    public static Iterable<ItemStack> contents(ItemStack stack) {
        ItemContainerContents held = held(stack);
        return held == null ? List.of() : held.nonEmptyItems();
    }
}
