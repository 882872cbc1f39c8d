// Stand-in for NeoForge's DeferredRegister: a mod's entries for one registry, added when RegisterEvent comes.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        return new DeferredRegister<>(key, namespace);
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry.key(), namespace);
    }

    public static Items createItems(String namespace) { return new Items(namespace); }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> make) {
        return register(name, id -> make.get());
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Function<ResourceLocation, ? extends I> make) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
        DeferredHolder<T, I> holder = createHolder(registryKey, id);
        // Nothing checks for a repeated name or for an entry added after RegisterEvent has come,
        // unlike NeoForge, which throws in both cases.
        entries.put(holder, () -> make.apply(id));
        return holder;
    }

    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<? extends Registry<T>> registry, ResourceLocation id) {
        return DeferredHolder.create(registry, id);
    }

    /** Adds the entries when the mod bus posts this registry's RegisterEvent. */
    public void register(IEventBus bus) {
        if (registered) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        registered = true;
        registry();
        bus.addListener(RegisterEvent.class, this::onRegister);
    }

    @SuppressWarnings("unchecked")
    private void onRegister(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        Registry<T> registry = (Registry<T>) event.getRegistry();
        entries.forEach((holder, make) -> {
            T value = make.get();
            registry.register(holder.getId(), value);
            ((DeferredHolder<T, T>) holder).bind(value);
        });
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() { return registryKey; }

    public String getNamespace() { return namespace; }

    /** The registry the entries go into. */
    public Registry<T> registry() { return BuiltInRegistries.byKey(registryKey); }

    /** A DeferredRegister for items, handing out DeferredItems. */
    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        @Override
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> make) {
            return (DeferredItem<I>) super.register(name, make);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected <I extends Item> DeferredHolder<Item, I> createHolder(ResourceKey<? extends Registry<Item>> registry, ResourceLocation id) {
            return (DeferredHolder<Item, I>) DeferredItem.createItem(id);
        }

        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> make, Item.Properties properties) {
            return register(name, () -> make.apply(properties));
        }

        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> make) {
            return registerItem(name, make, new Item.Properties());
        }

        public DeferredItem<Item> registerSimpleItem(String name, Item.Properties properties) {
            return registerItem(name, Item::new, properties);
        }

        public DeferredItem<Item> registerSimpleItem(String name) { return registerSimpleItem(name, new Item.Properties()); }

        /** The block's item, under the block's own name. */
        public DeferredItem<net.minecraft.world.item.BlockItem> registerSimpleBlockItem(DeferredHolder<net.minecraft.world.level.block.Block, ?> block) {
            return register(block.getId().getPath(), () -> new net.minecraft.world.item.BlockItem(block.get(), new Item.Properties()));
        }
    }

    public static Blocks createBlocks(String namespace) { return new Blocks(namespace); }

    /** A DeferredRegister for blocks, handing out DeferredBlocks. */
    public static class Blocks extends DeferredRegister<net.minecraft.world.level.block.Block> {
        protected Blocks(String namespace) {
            super(Registries.BLOCK, namespace);
        }

        @Override
        public <B extends net.minecraft.world.level.block.Block> DeferredBlock<B> register(String name, Supplier<? extends B> make) {
            return (DeferredBlock<B>) super.register(name, make);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected <B extends net.minecraft.world.level.block.Block> DeferredHolder<net.minecraft.world.level.block.Block, B> createHolder(
                ResourceKey<? extends Registry<net.minecraft.world.level.block.Block>> registry, ResourceLocation id) {
            return (DeferredHolder<net.minecraft.world.level.block.Block, B>) DeferredBlock.createBlock(id);
        }

        public <B extends net.minecraft.world.level.block.Block> DeferredBlock<B> registerBlock(String name,
                Function<net.minecraft.world.level.block.state.BlockBehaviour.Properties, ? extends B> make,
                net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
            return register(name, () -> make.apply(properties));
        }

        public DeferredBlock<net.minecraft.world.level.block.Block> registerSimpleBlock(String name,
                net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
            return registerBlock(name, net.minecraft.world.level.block.Block::new, properties);
        }
    }

    public static DataComponents createDataComponents(ResourceKey<Registry<net.minecraft.core.component.DataComponentType<?>>> key, String namespace) {
        return new DataComponents(key, namespace);
    }

    /** A DeferredRegister for item data kinds, each made from a builder. */
    public static class DataComponents extends DeferredRegister<net.minecraft.core.component.DataComponentType<?>> {
        protected DataComponents(ResourceKey<Registry<net.minecraft.core.component.DataComponentType<?>>> key, String namespace) {
            super(key, namespace);
        }

        public <D> DeferredHolder<net.minecraft.core.component.DataComponentType<?>, net.minecraft.core.component.DataComponentType<D>> registerComponentType(
                String name, java.util.function.UnaryOperator<net.minecraft.core.component.DataComponentType.Builder<D>> builder) {
            return register(name, () -> builder.apply(net.minecraft.core.component.DataComponentType.builder()).build());
        }
    }
}
