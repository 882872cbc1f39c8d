package net.lordedex.atmos.air;

import java.util.function.ObjDoubleConsumer;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.lordedex.api.PolisApi;
import net.lordedex.api.ZoneReading;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.registry.AtmosAttachments;
import net.lordedex.atmos.registry.AtmosEffects;
import net.lordedex.atmos.weather.FrontRule;
import net.lordedex.atmos.weather.Weather;

/**
 * Once a second, works out how each player breathes, updates the dose and pushes the reading
 * to the client.
 */
public final class ExposureTicker {

    /** One tag per dose rung above zero. */
    public static final String[] TAGS = {"polis_atmos.dose1", "polis_atmos.dose2", "polis_atmos.dose3"};

    /**
     * One period is 20 ticks, one second, and tick() is handed 1.0 seconds to match.
     */
    private static final int TICKS_PER_SECOND = 20;
    private static final int PERIOD = TICKS_PER_SECOND;
    /**
     * The layer effect lasts three seconds (60 ticks), so the once-a-second refresh renews it
     * before it runs out.
     */
    private static final int LAYER_TICKS = TICKS_PER_SECOND * 3;

    /** Breathability policy, set from outside; by default nowhere is clean. */
    private static volatile CleanAir cleanAir = CleanAir.NOWHERE;

    /** Supplies the nerve value shown in the reading; -1 until a reader is registered. */
    private static volatile java.util.function.ToIntFunction<ServerPlayer> nerve = player -> -1;

    /** Called each second a player in a layer breathes air that is not served clean. */
    private static volatile java.util.function.ObjDoubleConsumer<ServerPlayer> openAir = (player, seconds) -> {};

    /** Where the player breathes this second. */
    private record Breath(int layer, boolean safe, CleanAir.Answer answer,
            boolean served, boolean tank, boolean exempt, boolean exposed) {
    }

    private ExposureTicker() {
    }

    public static void cleanAir(CleanAir air) { cleanAir = air; }

    public static CleanAir cleanAir() { return cleanAir; }

    /** Register the nerve reader. */
    public static void nerve(java.util.function.ToIntFunction<ServerPlayer> reader) { nerve = reader; }

    public static void openAir(java.util.function.ObjDoubleConsumer<ServerPlayer> hook) { openAir = hook; }

    /** Whether the position lies in a layer and is not served clean air. */
    public static boolean openAirAt(ServerLevel level, BlockPos pos) {
        // A layer of -1 means outside every layer. A grace deadline of 0 means no login grace
        // counts here.
        return PolisApi.server().layerAt(level.dimension().location().toString(),
                pos.getX(), pos.getZ()) != -1
                && !Exposure.breathesClean(cleanAir.at(level, pos), System.currentTimeMillis(), 0);
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The check runs only on the server player's ticks that are a multiple of 20, so once a
        // second.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % PERIOD == 0) {
            tick(player, 1.0);
        }
    }

    /** The layer at the entity's column, or -1 outside any layer. */
    public static int layerOf(Entity entity) {
        return PolisApi.server().layerAt(
                entity.level().dimension().location().toString(), entity.getBlockX(), entity.getBlockZ());
    }

    public static void addDose(ServerPlayer player, double amount) {
        ExposureData data = player.getData(AtmosAttachments.EXPOSURE);
        data.dose = Exposure.added(data.dose, amount, exempt(player));
    }

    /** Raises the dose to at least the floor. */
    public static void raiseDose(ServerPlayer player, double floor) {
        ExposureData data = player.getData(AtmosAttachments.EXPOSURE);
        data.dose = Exposure.atLeast(data.dose, floor, exempt(player));
    }

    /** A player in a layer with neither clean air, a tank nor an exemption. */
    public static boolean exposed(ServerPlayer player) {
        return breath(player, player.getData(AtmosAttachments.EXPOSURE)).exposed();
    }

    /** Creative and spectator players are exempt. */
    public static boolean exempt(ServerPlayer player) {
        return player.isCreative() || player.isSpectator();
    }

    /**
     * Outside a layer the player is safe and nothing else is asked. Exposed means none of safe,
     * served, tank or exempt holds. Exempt can still be true alongside served.
     */
    private static Breath breath(ServerPlayer player, ExposureData data) {
        int layer = layerOf(player);
        boolean safe = layer == -1;
        long now = System.currentTimeMillis();
        // Clean air is tested at the eyes.
        net.minecraft.core.BlockPos eyes = net.minecraft.core.BlockPos.containing(player.getEyePosition());
        // The clean-air policy is only consulted inside a layer. Outside, the answer is NONE.
        CleanAir.Answer answer = safe ? CleanAir.Answer.NONE
                : cleanAir.at((ServerLevel) player.level(), eyes);
        boolean served = !safe && Exposure.breathesClean(answer, now, data.loginGraceUntil);
        boolean exempt = exempt(player);
        // A tank is only drawn on when nothing else covers the player.
        boolean tank = !safe && !served && !exempt && Tanks.breathing(player);
        boolean exposed = !safe && !served && !tank && !exempt;
        return new Breath(layer, safe, answer, served, tank, exempt, exposed);
    }

    static void tick(ServerPlayer player, double seconds) {
        ExposureData data = player.getData(AtmosAttachments.EXPOSURE);
        Breath b = breath(player, data);
        Masks.Worn worn = Masks.worn(player);
        double mask = AtmosConfig.maskMultiplier(worn.filterTier());
        // Exposure factors are only worked out for an exposed player; otherwise they stay 1.0.
        double factors = b.exposed() ? ExposureFactors.of(player) : 1.0;
        Exposure.Numbers numbers = AtmosConfig.numbers();
        // The mask and factor multiplier counts only while exposed. The recovery factor counts
        // only while served. Any other case passes 1.0.
        double dose = Exposure.next(numbers, data.dose, new Exposure.Inputs(
                        b.layer(), b.exposed(), b.served(), aloft(player),
                        b.exposed() ? mask * factors : 1.0, b.safe()),
                seconds, b.served() ? ExposureFactors.recoveryOf(player) : 1.0);
        // During login grace, Exposure.graced chooses between the stored dose and the new one.
        boolean grace = Exposure.inGrace(System.currentTimeMillis(), data.loginGraceUntil);
        data.dose = Exposure.graced(data.dose, dose, grace);
        if (Exposure.burnsFilter(b.exposed(), worn.usesFilter(), grace)) {
            Masks.burn(player, data, worn, b.layer(), seconds);
        }
        // A tank is spent only when it was the cover this second and time actually passed.
        if (b.tank() && seconds > 0) {
            Tanks.spendOneSecond(player);
        }
        Arrivals.watchBed(player, data, grace);
        // Tank users and exempt players in a layer also fire the open-air hook. Only safe or
        // served air skips it.
        if (!b.safe() && !b.served() && seconds > 0) {
            openAir.accept(player, seconds);
        }
        // Exempt players still get rung tags but no poison effect.
        applyTags(player, Exposure.tagIndex(numbers, data.dose), !b.exempt());
        refreshLayer(player, b.layer());
        // Outside a layer there is no front, fog is -1 and tint is 0.
        double front = b.safe() ? 0.0 : Weather.strength(player);
        int fog = b.safe() ? -1
                : FrontRule.fog(AtmosConfig.fogDistance(b.layer()), AtmosConfig.frontFog(), front);
        int tint = b.safe() ? 0
                : FrontRule.tint(AtmosConfig.fogTintPercent(b.layer()),
                                 AtmosConfig.frontTintPercent(), front);
        Readings.push(player, reading(player, data, b, worn, factors),
                fog, tint, FrontRule.percent(front));
    }

    /** The last reading sent to this player, or ABSENT. */
    public static ZoneReading lastReading(ServerPlayer player) {
        return Readings.last(player.getUUID());
    }

    /** Builds the reading for the player's current breath. */
    private static ZoneReading reading(ServerPlayer player, ExposureData data, Breath b,
                                       Masks.Worn worn, double factors) {
        // The nerve value is read even for safe and exempt players.
        int nerveNow = nerve.applyAsInt(player);
        int dose = (int) Math.round(data.dose);
        // Safe and exempt players read state 0.
        if (b.safe() || b.exempt()) {
            return new ZoneReading(0, dose, 0, 0, nerveNow);
        }
        if (b.served()) {
            // Leaking air shows the seconds of reserve left.
            if (b.answer() == CleanAir.Answer.LEAKING) {
                int reserveSeconds = cleanAir.reserveSeconds(
                        (ServerLevel) player.level(),
                        net.minecraft.core.BlockPos.containing(player.getEyePosition()));
                return new ZoneReading(2, dose, reserveSeconds, 0, nerveNow);
            }
            return new ZoneReading(1, dose, 0, 0, nerveNow);
        }
        if (b.tank()) {
            return new ZoneReading(5, dose, Tanks.secondsLeft(player), 0, nerveNow);
        }
        Exposure.Numbers numbers = AtmosConfig.numbers();
        // The bare rate is taken as if exposed and unserved. The mask is applied after it, so
        // secondsLeft gets both rates.
        Exposure.Inputs bare = new Exposure.Inputs(b.layer(), true, false, aloft(player), factors, false);
        double bareRate = Exposure.ratePerMinute(numbers, bare);
        double rate = bareRate * AtmosConfig.maskMultiplier(worn.filterTier());
        double filterMinutes = Masks.filterMinutesOnHand(player, worn, b.layer(), data);
        int seconds = Exposure.secondsLeft(numbers, data.dose, rate, bareRate, filterMinutes);
        // Thirds are reported only from the configured layer upward; below it they read 0.
        int thirds = b.layer() >= AtmosConfig.thirdsFromLayer()
                ? Exposure.thirdsSpent(numbers, data.dose, rate, bareRate, filterMinutes)
                : 0;
        int state = worn.usesFilter() ? 4 : 3;
        return new ZoneReading(state, dose, seconds, thirds, nerveNow);
    }

    /** Off the ground with only air for the configured number of blocks below. */
    static boolean aloft(ServerPlayer player) {
        // With aloftAirBelow at 0 or less, the loop never runs, so any player off the ground
        // counts as aloft.
        if (player.onGround()) {
            return false;
        }
        net.minecraft.core.BlockPos feet = player.blockPosition();
        int airBelow = AtmosConfig.aloftAirBelow();
        for (int down = 1; down <= airBelow; down++) {
            if (!player.level().getBlockState(feet.below(down)).isAir()) {
                return false;
            }
        }
        return true;
    }

    /** Only the current rung's tag is kept; the configured effect is applied when enabled. */
    static void applyTags(ServerPlayer player, int index, boolean poison) {
        // Index 0, or any index past the last tag, removes every tag. Index 2 keeps only TAGS[1].
        for (int i = 0; i < TAGS.length; i++) {
            if (i + 1 == index) {
                player.addTag(TAGS[i]);
            } else {
                player.removeTag(TAGS[i]);
            }
        }
        // The amplifier is index - 1, so rung 1 gives amplifier 0. An unparsable id or
        // unregistered effect is skipped.
        if (poison && AtmosConfig.applyEffectInModule() && index > 0) {
            ResourceLocation id = ResourceLocation.tryParse(AtmosConfig.sulphurEffect());
            if (id != null) {
                BuiltInRegistries.MOB_EFFECT.getHolder(id).ifPresent(effect ->
                        player.addEffect(new MobEffectInstance(effect,
                                AtmosConfig.sulphurTicks(), index - 1)));
            }
        }
    }

    /** Keeps the layer effect on the player while in a layer and removes it outside. */
    static void refreshLayer(ServerPlayer player, int layer) {
        if (layer == -1) {
            player.removeEffect(AtmosEffects.LAYER);
            return;
        }
        // The layer number is the amplifier. The effect is ambient, with no particles and no icon.
        player.addEffect(new MobEffectInstance(AtmosEffects.LAYER, LAYER_TICKS, layer, true, false, false));
    }
}
