package net.lordedex.api;

import java.util.List;
import java.util.UUID;

/**
 * The hooks through which a host plugs into polis. Every hook has a harmless
 * default until one is installed, and installing null restores it.
 */
public final class PolisApi {
    /**
     * With no zone installed, every place is SAFE at depth 0, and the zone reports zero layers.
     */
    private static final DarkZone NO_DEPTH = new DarkZone() {
        @Override public int layerAt(String dimension, int blockX, int blockZ) { return DarkZone.SAFE; }
        @Override public int depthAt(String dimension, int blockX, int blockZ) { return 0; }
        @Override public int layers() { return 0; }
    };

    /**
     * Records are dropped with no zone recorder installed, though a filed waybill still answers 1.
     */
    private static final Records NO_FILES = new Records() {
        @Override public void journalFiled(java.util.UUID bearer, String bearerName, String deadName, int layer, int depthHundreds, String cause, long diedAt) {}
        @Override public void heartStilled(java.util.List<java.util.UUID> party, long until) {}
        @Override public void consignmentPlaced(UUID binder, String termId, String dimension, int x, int y, int z, boolean shown) {}
        @Override public void consignmentGone(String termId, String dimension, int x, int y, int z) {}
        @Override public void consignmentEmptied(String termId, String hands, int count) {}
        @Override public int waybillFiled(UUID bearer, String bearerName, Waybill bill) { return 1; }
    };

    /**
     * With no freight installed, no reference names a consignment and no stack counts as plain.
     */
    private static final Freight NO_CRATES = new Freight() {
        @Override public Freight.Consignment consignment(String reference, java.util.UUID asker) { return null; }
        @Override public boolean plain(net.minecraft.world.item.ItemStack stack) { return false; }
    };

    /**
     * Each hook is volatile and replaced whole, so an install on one thread is seen by reads on
     * another without locking.
     */
    private static volatile DarkZone serverDepth = NO_DEPTH;
    private static volatile DarkZone clientDepth = NO_DEPTH;
    private static volatile Records files = NO_FILES;
    /** The installed freight (none by default: every reference answers null). */
    private static volatile Freight crates = NO_CRATES;
    /** The zone reading source (ABSENT until one is installed). */
    private static volatile java.util.function.Supplier<ZoneReading> depthReading = () -> ZoneReading.ABSENT;
    /**
     * The default source can't be told apart from an installed one that answers ABSENT, so
     * installation is tracked on its own.
     */
    private static volatile boolean depthReadingInstalled;
    /** The contamination load source (NONE until one is installed). */
    private static volatile java.util.function.Supplier<ContaminationLoad> reagentLoad = () -> ContaminationLoad.NONE;
    /** Whether a shader pack is on (false until one is installed). */
    private static volatile java.util.function.BooleanSupplier shaderPack = () -> false;
    /** Who may survey (everyone until a gate is installed). */
    private static volatile java.util.function.Predicate<net.minecraft.world.entity.player.Player> notedRoad = player -> true;
    /** The outposts the player knows (none until a source is installed). */
    private static volatile java.util.function.Supplier<List<Outpost>> travelOutposts = List::of;
    /** The public outposts (none until a source is installed). */
    private static volatile java.util.function.Supplier<List<Outpost>> travelPublic = List::of;
    /** The outpost rules (null until a source is installed). */
    private static volatile java.util.function.Supplier<OutpostRules> outpostRules = () -> null;
    /** The installed seeps. */
    private static volatile Seeps seepMap = Seeps.NONE;
    /** Where surveys are filed (nowhere until a desk is installed). */
    private static volatile java.util.function.ObjIntConsumer<String> seepSurveys = (seepId, layer) -> {};
    /** The host's parties (every player alone until a register is installed). */
    private static volatile Parties playerParties = Parties.NONE;
    /** The strongholds (none until a source is installed). */
    private static volatile java.util.function.Supplier<List<Stronghold>> sentinelPeaks = List::of;
    /** The tap rules (null until a source is installed). */
    private static volatile java.util.function.Supplier<TapRules> sealTap = () -> null;
    /** The seal rules (null until a source is installed). */
    private static volatile java.util.function.Supplier<SealRules> sealBind = () -> null;
    /** The contamination rules (null until a source is installed). */
    private static volatile java.util.function.Supplier<ContaminationRules> reagentRules = () -> null;
    /**
     * Like the other rule sources, combat and weather rules answer null until installed.
     */
    private static volatile java.util.function.Supplier<CombatRules> combatRules = () -> null;
    private static volatile java.util.function.Supplier<WeatherRules> weatherRules = () -> null;
    /** The calm per server (null until a source is installed). */
    private static volatile java.util.function.Function<net.minecraft.server.MinecraftServer, Calm> calmRenew = s -> null;
    /** The installed armoury. */
    private static volatile Armoury armouries = Armoury.NONE;
    /** Everything a player carries (vanilla rows until a walker is installed). */
    private static volatile Carried carriedAll = Carried.PLAIN;

    /**
     * Only static hooks; no instances.
     */
    private PolisApi() {}

    /** Installs the walker over what a player carries. */
    public static void carried(Carried walk) { carriedAll = walk == null ? Carried.PLAIN : walk; }

    /** The walker over what a player carries — Carried.PLAIN until one is installed. */
    public static Carried carried() { return carriedAll; }

    /** Installs the armoury. */
    public static void armoury(Armoury installed) { armouries = installed == null ? Armoury.NONE : installed; }

    /** The installed armoury — Armoury.NONE until one is installed. */
    public static Armoury armoury() { return armouries; }

    /** Installs the server zone and records, with no freight. */
    public static void installServer(DarkZone depth, Records recorded) { installServer(depth, recorded, null); }

    /** Installs the server zone, records and freight. */
    public static void installServer(DarkZone depth, Records recorded, Freight board) {
        // Each argument falls back to its own default on its own; a null zone does not disturb the
        // records.
        serverDepth = depth == null ? NO_DEPTH : depth;
        files = recorded == null ? NO_FILES : recorded;
        crates = board == null ? NO_CRATES : board;
    }

    /** Installs the client zone. */
    public static void installClient(DarkZone depth) {
        // The client zone is a separate field, so installing it leaves the server zone alone.
        clientDepth = depth == null ? NO_DEPTH : depth;
    }

    /** Installs the check for whether a shader pack is on. */
    public static void shaderLook(java.util.function.BooleanSupplier packOn) {
        shaderPack = packOn == null ? () -> false : packOn;
    }

    /** True while a shader pack is on. */
    public static boolean shaderLook() {
        return shaderPack.getAsBoolean();
    }

    /** The server zone. */
    public static DarkZone server() { return serverDepth; }

    /** The client zone. */
    public static DarkZone client() { return clientDepth; }

    /** The server records. */
    public static Records records() { return files; }

    /** The installed freight. */
    public static Freight freight() { return crates; }

    /** Installs the zone reading source. */
    public static void readings(java.util.function.Supplier<ZoneReading> reading) {
        depthReading = reading == null ? () -> ZoneReading.ABSENT : reading;
        // The flag follows the argument, so installing null clears it again.
        depthReadingInstalled = reading != null;
    }

    /** True once a zone reading source is installed. */
    public static boolean readingsInstalled() {
        return depthReadingInstalled;
    }

    /** The current zone reading, ABSENT when there is none. */
    public static ZoneReading reading() {
        ZoneReading answer = depthReading.get();
        // A source that answers null reads as ABSENT, so callers never see null here.
        return answer == null ? ZoneReading.ABSENT : answer;
    }

    /** Installs the contamination load source. */
    public static void contamination(java.util.function.Supplier<ContaminationLoad> load) {
        reagentLoad = load == null ? () -> ContaminationLoad.NONE : load;
    }

    /** The current contamination load, NONE when there is none. */
    public static ContaminationLoad contamination() {
        ContaminationLoad answer = reagentLoad.get();
        // A null answer reads as NONE.
        return answer == null ? ContaminationLoad.NONE : answer;
    }

    /** Installs the gate on who may survey. */
    public static void surveyor(java.util.function.Predicate<net.minecraft.world.entity.player.Player> gate) {
        notedRoad = gate == null ? player -> true : gate;
    }

    /** True when `player` may survey — always true where no gate is installed. */
    public static boolean maySurvey(net.minecraft.world.entity.player.Player player) {
        return notedRoad.test(player);
    }

    /** Installs the source of the outposts the player knows. */
    public static void outposts(java.util.function.Supplier<List<Outpost>> say) {
        travelOutposts = say == null ? List::of : say;
    }

    /** The outposts the player knows, empty when there are none. */
    public static List<Outpost> outposts() {
        List<Outpost> answer = travelOutposts.get();
        // A null answer from the source reads as the empty list.
        return answer == null ? List.of() : answer;
    }

    /** Installs the source of the public outposts. */
    public static void publicOutposts(java.util.function.Supplier<List<Outpost>> say) {
        travelPublic = say == null ? List::of : say;
    }

    /** The public outposts, empty when there are none. */
    public static List<Outpost> publicOutposts() {
        List<Outpost> answer = travelPublic.get();
        return answer == null ? List.of() : answer;
    }

    /** Installs the outpost rules. */
    public static void outpostRules(java.util.function.Supplier<OutpostRules> rules) {
        outpostRules = rules == null ? () -> null : rules;
    }

    /** The outpost rules, or null where there are none. */
    public static OutpostRules outpostRules() {
        // Unlike the outpost lists, this passes null through, both by default and from the source;
        // callers must check.
        return outpostRules.get();
    }

    /** Installs the seeps. */
    public static void seeps(Seeps map) {
        seepMap = map == null ? Seeps.NONE : map;
    }

    /** The installed seeps. */
    public static Seeps seeps() {
        return seepMap;
    }

    /**
     * Installs the desk where surveys are filed.
     */
    public static void surveyDesk(java.util.function.ObjIntConsumer<String> threads) {
        seepSurveys = threads == null ? (seepId, layer) -> {} : threads;
    }

    /**
     * Files a survey of a seep at a layer with the installed desk.
     */
    public static void fileSurvey(String seepId, int layer) {
        // With no desk installed, the survey is dropped.
        seepSurveys.accept(seepId, layer);
    }

    /** The throat of a seep at the given time, from the installed seeps. */
    public static Throat throat(String seepId, long dayTime) {
        // This goes to whatever seeps are installed, Seeps.NONE by default.
        return seepMap.throat(seepId, dayTime);
    }

    /** Installs the party register. */
    public static void parties(Parties register) {
        playerParties = register == null ? Parties.NONE : register;
    }

    /** The party register (Parties.NONE when none is installed). */
    public static Parties parties() {
        return playerParties;
    }

    /**
     * Installs the source of strongholds.
     */
    public static void strongholds(java.util.function.Supplier<List<Stronghold>> peaks) {
        sentinelPeaks = peaks == null ? List::of : peaks;
    }

    /** The strongholds. */
    public static List<Stronghold> strongholds() {
        // Unlike outposts(), a null answer from an installed source is passed through unchanged.
        return sentinelPeaks.get();
    }

    /**
     * Installs the tap rules.
     */
    public static void tapRules(java.util.function.Supplier<TapRules> rules) {
        sealTap = rules == null ? () -> null : rules;
    }

    /** The tap rules, or null where there are none. */
    public static TapRules tapRules() {
        // Null by default; callers must check.
        return sealTap.get();
    }

    /**
     * Installs the seal rules.
     */
    public static void sealRules(java.util.function.Supplier<SealRules> rules) {
        sealBind = rules == null ? () -> null : rules;
    }

    /**
     * The seal rules, or null where there are none.
     */
    public static SealRules sealRules() {
        return sealBind.get();
    }

    /** Installs the contamination rules. */
    public static void contaminationRules(java.util.function.Supplier<ContaminationRules> rules) {
        reagentRules = rules == null ? () -> null : rules;
    }

    /** The contamination rules, or null where there are none. */
    public static ContaminationRules contaminationRules() {
        return reagentRules.get();
    }

    /** Installs the combat rules. */
    public static void combatRules(java.util.function.Supplier<CombatRules> rules) {
        combatRules = rules == null ? () -> null : rules;
    }

    /** The combat rules, or null where there are none. */
    public static CombatRules combatRules() {
        return combatRules.get();
    }

    /** Installs the weather rules. */
    public static void weatherRules(java.util.function.Supplier<WeatherRules> rules) {
        weatherRules = rules == null ? () -> null : rules;
    }

    /** The weather rules, or null where there are none. */
    public static WeatherRules weatherRules() {
        return weatherRules.get();
    }

    /** Installs the calm source. */
    public static void calm(java.util.function.Function<net.minecraft.server.MinecraftServer, Calm> renew) {
        // Installing null brings back a source that answers null for every server.
        calmRenew = renew == null ? s -> null : renew;
    }

    /** The server's calm, or null for no server or no calm. */
    public static Calm calm(net.minecraft.server.MinecraftServer server) {
        // A null server returns before the source is asked.
        return server == null ? null : calmRenew.apply(server);
    }

}
