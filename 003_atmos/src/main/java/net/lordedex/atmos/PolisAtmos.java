/*
 * Sets up the whole mod from a single constructor the loader calls once. It registers the configs,
 * hands the mod bus to each content holder, and subscribes static handlers to the game bus for
 * ticks, logins, drops, respawns, commands and server start and stop. It also wires the mod's own
 * parts together: crossing hooks for leaving, being away, returning and trip end, plus clean-air,
 * open-air and dose-factor hooks on the exposure ticker, and rule suppliers handed to PolisApi.
 * Create and Hardcore Revival support is added only when those mods are loaded, and client setup
 * only on a physical client.
 */
package net.lordedex.atmos;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.air.Arrivals;
import net.lordedex.atmos.air.AtmosCommand;
import net.lordedex.atmos.air.ExposureFactors;
import net.lordedex.atmos.air.ExposureTicker;
import net.lordedex.atmos.air.Readings;
import net.lordedex.atmos.air.Taint;
import net.lordedex.atmos.cast.CastDealer;
import net.lordedex.atmos.client.AtmosClient;
import net.lordedex.atmos.compat.HardcoreRevivalGate;
import net.lordedex.atmos.contamination.Contamination;
import net.lordedex.atmos.create.CreateCompat;
import net.lordedex.atmos.debug.AtmosCommands;
import net.lordedex.atmos.debug.SealCommands;
import net.lordedex.atmos.freight.Waybills;
import net.lordedex.atmos.heart.Heart;
import net.lordedex.atmos.heart.HeartCharges;
import net.lordedex.atmos.heart.HeartSeason;
import net.lordedex.atmos.heart.ValveBlock;
import net.lordedex.atmos.life.Beasts;
import net.lordedex.atmos.life.Daylight;
import net.lordedex.atmos.life.Growth;
import net.lordedex.atmos.life.Respirators;
import net.lordedex.atmos.line.Hauls;
import net.lordedex.atmos.line.LineRegistry;
import net.lordedex.atmos.line.MeterReadings;
import net.lordedex.atmos.nerve.NerveCommand;
import net.lordedex.atmos.nerve.NerveTicker;
import net.lordedex.atmos.net.AtmosNet;
import net.lordedex.atmos.oil.OilCommands;
import net.lordedex.atmos.oil.PumpjackShare;
import net.lordedex.atmos.oil.SurveyDesk;
import net.lordedex.atmos.oil.WellDealer;
import net.lordedex.atmos.oil.Wells;
import net.lordedex.atmos.outpost.Musters;
import net.lordedex.atmos.outpost.OutpostRegistry;
import net.lordedex.atmos.post.Cargo;
import net.lordedex.atmos.post.Mess;
import net.lordedex.atmos.post.Pockets;
import net.lordedex.atmos.record.Crossings;
import net.lordedex.atmos.record.Journals;
import net.lordedex.atmos.record.OutpostCommand;
import net.lordedex.atmos.record.Outposts;
import net.lordedex.atmos.record.SiteReports;
import net.lordedex.atmos.record.SurveyReports;
import net.lordedex.atmos.registry.AtmosAttachments;
import net.lordedex.atmos.registry.AtmosBlocks;
import net.lordedex.atmos.registry.AtmosComponents;
import net.lordedex.atmos.registry.AtmosEffects;
import net.lordedex.atmos.registry.AtmosItems;
import net.lordedex.atmos.registry.AtmosLoot;
import net.lordedex.atmos.registry.AtmosSounds;
import net.lordedex.atmos.registry.AtmosTab;
import net.lordedex.atmos.seal.SealEvents;
import net.lordedex.atmos.seal.SealedAir;
import net.lordedex.atmos.tap.CuttingTorchItem;
import net.lordedex.atmos.tap.GreaseGunItem;
import net.lordedex.atmos.tap.Wellheads;
import net.lordedex.atmos.warlord.WarlordReturns;
import net.lordedex.atmos.weather.Weather;
import net.lordedex.atmos.weather.WeatherCommand;
import net.lordedex.atmos.welllog.LogExtracts;
import net.lordedex.atmos.welllog.LogRegistry;
import net.lordedex.atmos.welllog.WellLogs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polis: Atmosphere entry point. Registers the mod's config, content, event
 * listeners and the hooks it hands to the Polis API.
 */
@Mod(Ids.MOD_ID)
public final class PolisAtmos {
    /**
     * One shared logger for the mod, named after the mod id so its lines can be filtered by that
     * id.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(Ids.MOD_ID);

    /**
     * The loader passes in the mod's own bus. Listeners added to modBus get loading-time events
     * such as config and payload registration. Listeners on NeoForge.EVENT_BUS get game and server
     * events once the game is running.
     */
    public PolisAtmos(IEventBus modBus, ModContainer container) {
        // Server config, plus the heart settings in their own common file.
        container.registerConfig(ModConfig.Type.SERVER, AtmosConfig.SPEC);
        // The heart settings are a second, COMMON-type spec with an explicit file name. COMMON
        // configs load at startup on both sides, while the SERVER spec above is loaded per world
        // when a server starts.
        container.registerConfig(ModConfig.Type.COMMON, AtmosConfig.HEART_SPEC, "polis_atmos-heart.toml");
        // The event type comes from the parameter of the referenced method. That one listener
        // handles load and reload events for both specs registered above.
        modBus.addListener(AtmosConfig::onConfig);

        // The mod's own content.
        AtmosAttachments.register(modBus);
        // Each content holder gets the mod bus here in the constructor. This is the point where
        // that bus is available, before its loading-time events start to fire.
        AtmosEffects.register(modBus);
        AtmosItems.register(modBus);
        AtmosBlocks.register(modBus);
        AtmosComponents.register(modBus);
        AtmosLoot.register(modBus);
        AtmosSounds.register(modBus);
        AtmosTab.register(modBus);
        net.lordedex.atmos.line.LineRegistry.register(modBus);
        net.lordedex.atmos.welllog.LogRegistry.register(modBus);
        net.lordedex.atmos.outpost.OutpostRegistry.register(modBus);
        // Network payloads.
        modBus.addListener(AtmosNet::register);

        // Tool capabilities.
        modBus.addListener(GreaseGunItem::capabilities);
        // These two listeners go on the mod bus rather than the game bus, next to the other
        // loading-time hooks.
        modBus.addListener(CuttingTorchItem::capabilities);

        // Exposure ticking; readings are dropped on logout.
        NeoForge.EVENT_BUS.addListener(ExposureTicker::onPlayerTick);
        // A lambda gives NeoForge no method signature to read, so the parameter type is written
        // out; that is what lets addListener tell which event to subscribe to. Readings are keyed
        // by player UUID and are dropped when that player logs out.
        NeoForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerLoggedOutEvent logout) -> Readings.forget(logout.getEntity().getUUID()));

        // Arrivals: login, pearls, dimension changes, spawn and respawn handling.
        NeoForge.EVENT_BUS.addListener(Arrivals::onLogin);
        NeoForge.EVENT_BUS.addListener(Arrivals::onPearl);
        NeoForge.EVENT_BUS.addListener(Arrivals::onDimension);
        NeoForge.EVENT_BUS.addListener(Arrivals::onRespawnPosition);
        // LOWEST makes this the last set-spawn listener. It therefore sees the event after every
        // higher-priority listener, including Musters::onSetSpawn at default priority further
        // down.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, Arrivals::onSetSpawn);
        NeoForge.EVENT_BUS.addListener(Arrivals::onClone);
        NeoForge.EVENT_BUS.addListener(Arrivals::onRespawn);

        // Taint on fished items, drops and finished items.
        NeoForge.EVENT_BUS.addListener(Taint::onFished);
        NeoForge.EVENT_BUS.addListener(Taint::onDrops);
        NeoForge.EVENT_BUS.addListener(Taint::onFinish);

        // Contamination.
        Contamination.register();

        // Life: spawning, growth and animals.
        NeoForge.EVENT_BUS.addListener(Daylight::onPlacementCheck);
        NeoForge.EVENT_BUS.addListener(Growth::onCropGrow);
        NeoForge.EVENT_BUS.addListener(Growth::onBonemeal);
        NeoForge.EVENT_BUS.addListener(Growth::onFeatureGrow);
        NeoForge.EVENT_BUS.addListener(Beasts::onBaby);
        NeoForge.EVENT_BUS.addListener(Beasts::onJoin);

        // Respirators.
        NeoForge.EVENT_BUS.addListener(Respirators::onInteract);
        NeoForge.EVENT_BUS.addListener(Respirators::onDrops);

        NeoForge.EVENT_BUS.addListener(Beasts::onTick);

        // Commands.
        NeoForge.EVENT_BUS.addListener(AtmosCommand::register);
        NeoForge.EVENT_BUS.addListener(SealCommands::register);

        // Debug commands.
        NeoForge.EVENT_BUS.addListener(AtmosCommands::register);

        // Seal events.
        NeoForge.EVENT_BUS.register(SealEvents.class);

        // Nerve.
        NeoForge.EVENT_BUS.addListener(NerveTicker::onServerTick);
        NeoForge.EVENT_BUS.addListener(NerveTicker::onLogout);
        NeoForge.EVENT_BUS.addListener(NerveCommand::register);
        NeoForge.EVENT_BUS.addListener(NerveTicker::onBreakSpeed);

        // Mess.
        NeoForge.EVENT_BUS.addListener(Mess::onFinish);

        // Cargo; all tracked cargo is forgotten when the server stops.
        NeoForge.EVENT_BUS.addListener(Cargo::onServerTick);
        NeoForge.EVENT_BUS.addListener(Cargo::onDismount);
        // Cargo state is cleared on server stop. Without this, nothing would stop it from carrying
        // into the next world opened in the same game session; the typed lambda parameter selects
        // the event, as with the logout lambda above.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent stopped) -> Cargo.forgetAll());

        // HIGH priority puts journal handling ahead of default-priority listeners of the same
        // drops event.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, Journals::onDrops);

        // Crossings and the records filed on return or trip end.
        NeoForge.EVENT_BUS.addListener(Crossings::onServerTick);
        NeoForge.EVENT_BUS.addListener(Crossings::onLogout);
        NeoForge.EVENT_BUS.addListener(Crossings::onRespawn);
        // Crossings gives out four kinds of hook: leave, away, return and trip end. Several
        // subsystems attach to the same return and trip-end hooks across this constructor, and
        // each receives the crossing player.
        Crossings.onReturn(Journals::fileCarried);
        Crossings.onReturn(SiteReports::fileCarried);
        Crossings.onTripEnd(SurveyReports::remind);

        // Outposts.
        NeoForge.EVENT_BUS.addListener(Outposts::onServerTick);
        NeoForge.EVENT_BUS.addListener(Outposts::onLogin);
        NeoForge.EVENT_BUS.addListener(Outposts::onServerStarted);
        NeoForge.EVENT_BUS.addListener(Outposts::onServerStopped);
        Crossings.onTripEnd(Outposts::returned);

        // Musters: respawn position at LOW priority, respawn and set-spawn.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, Musters::onRespawnPosition);
        NeoForge.EVENT_BUS.addListener(Musters::onRespawn);
        NeoForge.EVENT_BUS.addListener(Musters::onSetSpawn);

        // A return brings the player's outpost tills home.
        Crossings.onReturn(p -> PolisApi.records().outpostTillsHome(p.getUUID()));

        // Waybills.
        Crossings.onReturn(Waybills::fileCarried);
        Crossings.onTripEnd(Waybills::binderReturned);

        // Meter readings.
        Crossings.onReturn(MeterReadings::fileCarried);

        // Hauls across leaving, being away and returning.
        Crossings.onLeave(Hauls::left);
        Crossings.onAway(Hauls::away);
        Crossings.onReturn(Hauls::returned);
        NeoForge.EVENT_BUS.addListener(Hauls::onRespawn);

        // Well logs.
        NeoForge.EVENT_BUS.addListener(WellLogs::onBreak);
        NeoForge.EVENT_BUS.addListener(WellLogs::onDetonate);
        NeoForge.EVENT_BUS.addListener(WellLogs::onDeath);
        NeoForge.EVENT_BUS.addListener(WellLogs::onRightClick);
        NeoForge.EVENT_BUS.addListener(WellLogs::onServerStopped);
        Crossings.onReturn(LogExtracts::fileCarried);

        // Outpost command.
        NeoForge.EVENT_BUS.addListener(OutpostCommand::register);

        // Wells.
        NeoForge.EVENT_BUS.addListener(Wells::onServerStarted);
        NeoForge.EVENT_BUS.addListener(Wells::onServerStopped);
        NeoForge.EVENT_BUS.addListener(Wells::onServerTick);

        // Well dealer, pumpjack shares and oil commands.
        NeoForge.EVENT_BUS.addListener(WellDealer::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(WellDealer::onServerTick);
        NeoForge.EVENT_BUS.addListener(WellDealer::onServerStopped);
        NeoForge.EVENT_BUS.addListener(PumpjackShare::onServerStopped);
        NeoForge.EVENT_BUS.addListener(OilCommands::register);

        // Cast dealer.
        NeoForge.EVENT_BUS.addListener(CastDealer::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(CastDealer::onServerTick);
        NeoForge.EVENT_BUS.addListener(CastDealer::onServerStopped);

        // Warlord returns.
        NeoForge.EVENT_BUS.addListener(WarlordReturns::onJoin);
        NeoForge.EVENT_BUS.addListener(WarlordReturns::onLeave);
        NeoForge.EVENT_BUS.addListener(WarlordReturns::onServerTick);
        NeoForge.EVENT_BUS.addListener(WarlordReturns::register);

        // Seep surveys.
        PolisApi.seeps(new SurveyDesk());

        // Wellheads.
        NeoForge.EVENT_BUS.addListener(Wellheads::onPlace);

        // Tap rules from config.
        PolisApi.tapRules(AtmosConfig::tapRules);

        // Seal rules from config.
        PolisApi.sealRules(AtmosConfig::sealRules);

        // Contamination rules from config.
        PolisApi.contaminationRules(AtmosConfig::contaminationRules);

        // The heart and its seasons.
        NeoForge.EVENT_BUS.addListener(Heart::onServerTick);
        NeoForge.EVENT_BUS.addListener(HeartSeason::onServerTick);
        NeoForge.EVENT_BUS.addListener(HeartSeason::onLogin);
        NeoForge.EVENT_BUS.addListener(Heart::commands);
        // Here and on the next line, HeartSeason is wired into two other parts: a calm hook on the
        // API and a callback run when a valve block is broken.
        PolisApi.calm(HeartSeason::calm);
        ValveBlock.whenBroken(HeartSeason::valveBroken);
        // Heart charges are refilled from open air.
        ExposureTicker.openAir(HeartCharges::breathe);
        // The season scales the exposure dose.
        ExposureFactors.register(p -> HeartSeason.doseFactor(p.server));

        // Weather.
        NeoForge.EVENT_BUS.addListener(Weather::onServerStarted);
        NeoForge.EVENT_BUS.addListener(Weather::onServerStopped);
        NeoForge.EVENT_BUS.addListener(Weather::onServerTick);
        NeoForge.EVENT_BUS.addListener(WeatherCommand::register);
        // Weather also scales the exposure dose.
        ExposureFactors.register(Weather::doseFactor);

        // Weather rules from config.
        PolisApi.weatherRules(AtmosConfig::weatherRules);

        // Carried-item checks.
        PolisApi.carried(new Pockets());

        // Nerve display for the exposure ticker.
        ExposureTicker.nerve(NerveTicker::shown);

        // Sealed spaces count as clean air.
        ExposureTicker.cleanAir(SealedAir.INSTANCE);

        // Create integration, only when Create is loaded.
        if (ModList.get().isLoaded("create")) {
            // The ModList check keeps the Create compatibility code from running when Create is
            // absent.
            CreateCompat.register(modBus);
        }

        // Hardcore Revival integration, only when that mod is loaded.
        if (ModList.get().isLoaded("hardcorerevival")) {
            net.lordedex.atmos.compat.HardcoreRevivalGate.install();
        }

        // This is true on the physical client, including its integrated server, and false on a
        // dedicated server, which therefore never runs the client setup.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            AtmosClient.init(modBus);
        }

        // This is logged once, at the end of construction, and reads the layer count from the
        // API's server object.
        LOGGER.info("Polis: Atmosphere ready - {} layers past the wall", PolisApi.server().layers());
    }
}
