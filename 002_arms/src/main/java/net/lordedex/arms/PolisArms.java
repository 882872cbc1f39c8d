package net.lordedex.arms;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.lordedex.arms.art.Art;
import net.lordedex.arms.art.ArtConfig;
import net.lordedex.arms.art.ArtService;
import net.lordedex.arms.client.ArmsClient;
import net.lordedex.arms.make.MakeConfig;
import net.lordedex.arms.make.MakeEvents;
import net.lordedex.arms.make.MakeRegistries;
import net.lordedex.arms.net.ArmsNet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polis: Arms entry point. Registers the mod's configs, content, payloads and event listeners.
 */
@Mod("polis_arms")
public final class PolisArms {
    public static final Logger LOGGER = LoggerFactory.getLogger("polis_arms");

    public PolisArms(IEventBus modBus, ModContainer container) {
        // Server configs, one file each: combat, arts, making.
        container.registerConfig(ModConfig.Type.SERVER, ArmsConfig.SPEC);
        container.registerConfig(ModConfig.Type.SERVER, ArtConfig.SPEC, "polis_arms-arts.toml");
        container.registerConfig(ModConfig.Type.SERVER, MakeConfig.SPEC, "polis_arms-make.toml");

        // The make stamp, the kits and the workshop repair recipe.
        MakeRegistries.register(modBus);
        // Network payloads.
        modBus.addListener(ArmsNet::register);

        // Grades on attributes, stamps on crafted, carried and found gear, no combining at the anvil or grindstone.
        NeoForge.EVENT_BUS.addListener(MakeEvents::onAttributes);
        NeoForge.EVENT_BUS.addListener(MakeEvents::onCrafted);
        NeoForge.EVENT_BUS.addListener(MakeEvents::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(MakeEvents::onJoin);
        NeoForge.EVENT_BUS.addListener(MakeEvents::onAnvil);
        NeoForge.EVENT_BUS.addListener(MakeEvents::onGrindstone);

        // Arts: blows on the server tick, no plain attacks mid-art, recovery damage, stances dropped on logout.
        NeoForge.EVENT_BUS.addListener(ArtService::onServerTick);
        NeoForge.EVENT_BUS.addListener(ArtService::onAttack);
        NeoForge.EVENT_BUS.addListener(ArtService::onIncoming);
        NeoForge.EVENT_BUS.addListener(ArtService::onLogout);

        // The technique key, its requests and the arts performed.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ArmsClient.init(modBus);
        }

        LOGGER.info("Polis: Arms ready - {} arts, the whetstone and the armourer's kit", Art.values().length);
    }
}
