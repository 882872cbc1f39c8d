// Stand-in for FML's ModLoader: finds the mods on the classpath by their neoforge.mods.toml, builds each @Mod class with
// its own mod bus and container, registers @EventBusSubscriber classes for this side, and posts the mod-bus events.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class ModLoader {
    private ModLoader() {}

    /**
     * Reads only key = "value" lines whose key is all letters; single-quoted, multi-line or
     * unquoted TOML values are skipped, all of which FML's real TOML parser reads.
     */
    private static final Pattern KEY = Pattern.compile("^\\s*([A-Za-z]+)\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern TABLE = Pattern.compile("^\\s*\\[\\[\\s*([A-Za-z.\\-_]+)\\s*]]");
    private static boolean loaded;
    private static final Map<String, ModContainer> containers = new LinkedHashMap<>();

    /** One mod found: its info, the classpath root it came from, and the mods it needs first. */
    private record Found(String id, String version, URL root, List<String> after) {}

    /** Loads the mods once per game: mods named in `without` are left out, as if not installed. */
    public static synchronized void load(Dist dist, Set<String> without) {
        if (loaded) return;
        loaded = true;
        FMLEnvironment.dist = dist;
        without.forEach(ModList.get()::leaveOut);
        List<Found> mods = order(find(without));
        Map<String, List<Class<?>>> classes = new LinkedHashMap<>();
        for (Found mod : mods) {
            IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            String version = mod.version();
            IModInfo info = new IModInfo() {
                @Override public String getModId() { return mod.id(); }

                @Override public ArtifactVersion getVersion() {
                    return new DefaultArtifactVersion(version);
                }
            };
            ModContainer container = new ModContainer(info, bus);
            containers.put(mod.id(), container);
            ModList.get().add(container);
            classes.put(mod.id(), scan(mod.root()));
        }
        for (Found mod : mods) {
            ModContainer container = containers.get(mod.id());
            for (Class<?> type : classes.get(mod.id())) {
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber == null || !List.of(subscriber.value()).contains(dist)) continue;
                String owner = subscriber.modid().isEmpty() ? mod.id() : subscriber.modid();
                if (!owner.equals(mod.id())) continue;
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? container.getEventBus() : NeoForge.EVENT_BUS).register(type);
            }
            for (Class<?> type : classes.get(mod.id())) {
                Mod main = type.getAnnotation(Mod.class);
                if (main != null && main.value().equals(mod.id()) && List.of(main.dist()).contains(dist)) construct(type, container, dist);
            }
        }
        if (ModList.get().isLoaded("createdieselgenerators")) com.jesz.createdieselgenerators.fluids.FluidRegistry.register();
        if (ModList.get().isLoaded("create")) com.simibubi.create.AllBlocks.bootstrap();
        if (ModList.get().isLoaded("lootr")) noobanidus.mods.lootr.common.api.LootrAPI.bootstrap();
        if (ModList.get().isLoaded("gateways")) dev.shadowsoffire.gateways.GatewayObjects.bootstrap();
        for (var registry : BuiltInRegistries.all()) post(() -> new RegisterEvent(registry));
        post(net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent::new);
        new net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent().registerItem(net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.ITEM,
                (stack, context) -> new net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper(stack),
                net.minecraft.world.item.Items.WATER_BUCKET, net.minecraft.world.item.Items.LAVA_BUCKET, net.minecraft.world.item.Items.BUCKET);
        for (ModContainer container : containers.values()) container.loadConfigs();
        post(FMLCommonSetupEvent::new);
        post(RegisterPayloadHandlersEvent::new);
        if (dist.isClient()) client();
    }

    /**
     * The client's mod-bus events: looks of content, keys, shaders, menu screens, HUD layers (handed to the HUD),
     * item decorations, entity model layers then render layers (on the two player renderers), then client setup.
     */
    private static void client() {
        var minecraft = net.minecraft.client.Minecraft.getInstance();
        post(net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent::new);
        post(net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent::new);
        post(() -> new net.neoforged.neoforge.client.event.RegisterShadersEvent(minecraft.getResourceManager()));
        post(net.neoforged.neoforge.client.event.RegisterMenuScreensEvent::new);
        minecraft.gui.addLayers(postEach(new net.neoforged.neoforge.client.event.RegisterGuiLayersEvent()));
        post(net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent::new);
        var models = new net.minecraft.client.model.geom.EntityModelSet();
        post(() -> new net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions(models));
        Map<net.minecraft.client.resources.PlayerSkin.Model, net.minecraft.client.renderer.entity.EntityRenderer<? extends net.minecraft.world.entity.player.Player>> skins =
                new LinkedHashMap<>();
        for (var model : net.minecraft.client.resources.PlayerSkin.Model.values()) skins.put(model, new net.minecraft.client.renderer.entity.player.PlayerRenderer());
        post(() -> new net.neoforged.neoforge.client.event.EntityRenderersEvent.AddLayers(skins, models));
        post(net.neoforged.fml.event.lifecycle.FMLClientSetupEvent::new);
    }

    /** Reads every mod's configs of one type from a folder (the server's, from the world's serverconfig/, as the world opens). */
    public static void loadConfigs(Path folder, net.neoforged.fml.config.ModConfig.Type type) {
        for (ModContainer container : containers.values()) container.loadConfigs(folder, type);
    }

    /** Posts a fresh mod-bus event on every mod's bus, in load order. */
    public static void post(Supplier<? extends Event> event) {
        for (ModContainer container : containers.values()) container.getEventBus().post(event.get());
    }

    /** Posts one event on every mod's bus, in load order, and hands it back. */
    public static <T extends Event> T postEach(T event) {
        for (ModContainer container : containers.values()) container.getEventBus().post(event);
        return event;
    }

    private static void construct(Class<?> type, ModContainer container, Dist dist) {
        try {
            // Takes the first public constructor and fills only IEventBus, ModContainer and Dist
            // parameters; FML's mod container also accepts an FMLModContainer parameter.
            Constructor<?> made = type.getConstructors()[0];
            Object[] args = new Object[made.getParameterCount()];
            Class<?>[] wants = made.getParameterTypes();
            for (int i = 0; i < wants.length; i++) {
                if (wants[i] == IEventBus.class) args[i] = container.getEventBus();
                else if (wants[i] == ModContainer.class) args[i] = container;
                else if (wants[i] == Dist.class) args[i] = dist;
                else throw new IllegalStateException("Mod " + type.getName() + " asks for a " + wants[i].getName());
            }
            made.newInstance(args);
        } catch (ReflectiveOperationException failed) {
            throw new IllegalStateException("Mod " + container.getModId() + " could not be built", failed.getCause() != null ? failed.getCause() : failed);
        }
    }

    /** Every mod whose META-INF/neoforge.mods.toml is on the classpath. */
    private static List<Found> find(Set<String> without) {
        List<Found> found = new ArrayList<>();
        try {
            Enumeration<URL> tomls = ModLoader.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                String text;
                try (InputStream in = toml.openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                String at = toml.toString();
                URL root = new URL(at.substring(0, at.length() - "META-INF/neoforge.mods.toml".length()));
                found.addAll(parse(text, root, without));
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return found;
    }

    /** The [[mods]] of one file, with the mod ids their [[dependencies.ID]] name. */
    private static List<Found> parse(String toml, URL root, Set<String> without) {
        List<String[]> mods = new ArrayList<>();
        Map<String, List<String>> needs = new LinkedHashMap<>();
        String table = "";
        String[] current = null;
        for (String line : toml.split("\n")) {
            Matcher t = TABLE.matcher(line);
            if (t.find()) {
                table = t.group(1);
                if (table.equals("mods")) mods.add(current = new String[] {"", "0"});
                continue;
            }
            Matcher k = KEY.matcher(line);
            if (!k.find()) continue;
            if (table.equals("mods") && current != null) {
                if (k.group(1).equals("modId")) current[0] = k.group(2);
                if (k.group(1).equals("version")) current[1] = k.group(2);
            } else if (table.startsWith("dependencies.") && k.group(1).equals("modId")) {
                needs.computeIfAbsent(table.substring("dependencies.".length()), x -> new ArrayList<>()).add(k.group(2));
            }
        }
        List<Found> out = new ArrayList<>();
        for (String[] mod : mods) {
            if (!without.contains(mod[0])) out.add(new Found(mod[0], mod[1], root, needs.getOrDefault(mod[0], List.of())));
        }
        return out;
    }

    /** The mods ordered so each comes after the mods it needs. */
    private static List<Found> order(List<Found> mods) {
        List<Found> out = new ArrayList<>();
        List<Found> left = new ArrayList<>(mods);
        while (!left.isEmpty()) {
            Found next = null;
            for (Found mod : left) {
                boolean clear = true;
                for (String need : mod.after()) {
                    boolean waiting = left.stream().anyMatch(m -> m.id().equals(need));
                    clear &= !waiting;
                }
                if (clear) {
                    next = mod;
                    break;
                }
            }
            // A dependency cycle is broken by taking the first remaining mod, whereas FML's mod
            // sorting stops with a cycle error.
            if (next == null) next = left.get(0);
            left.remove(next);
            out.add(next);
        }
        return out;
    }

    /** The classes under a mod's root that carry @Mod or @EventBusSubscriber. */
    private static List<Class<?>> scan(URL root) {
        List<String> names = new ArrayList<>();
        try {
            if ("jar".equals(root.getProtocol())) {
                var jar = ((JarURLConnection) root.openConnection()).getJarFile();
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class")).forEach(names::add);
            } else {
                Path dir = Path.of(root.toURI());
                try (Stream<Path> files = Files.walk(dir)) {
                    files.filter(p -> p.toString().endsWith(".class"))
                            .forEach(p -> names.add(dir.relativize(p).toString().replace('\\', '/')));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot scan " + root, e);
        }
        List<Class<?>> found = new ArrayList<>();
        for (String name : names) {
            // Nested classes (names with $) are never scanned, so a nested @EventBusSubscriber
            // class is not registered here; FML's annotation scan registers those too.
            if (name.contains("module-info") || name.contains("$")) continue;
            String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
            try {
                Class<?> type = Class.forName(className, false, ModLoader.class.getClassLoader());
                if (type.isAnnotationPresent(Mod.class) || type.isAnnotationPresent(EventBusSubscriber.class)) found.add(type);
            } catch (LinkageError | ClassNotFoundException skipped) {
                // a class that cannot load here (a mixin's target absent) carries no subscriptions
            }
        }
        return found;
    }
}
