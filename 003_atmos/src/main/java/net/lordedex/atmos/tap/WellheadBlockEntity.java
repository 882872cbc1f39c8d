/*
 * Runs the wellhead that sits on an oil tap. Placing it claims the tap in the shared Wellheads
 * registry, feeding it lubricant extends the seal, and a player from another party can cut it with
 * a torch to take the claim over. The server tick makes the torch smoke and sound, and once a
 * second refresh() rebuilds the display fields from Wellheads and Wells; it saves and resends them
 * only when something changed. The cut state is kept here and saved to NBT, and watchCut() cancels
 * it when a condition breaks. Clients receive only the display fields, which describe() turns into
 * text.
 */
package net.lordedex.atmos.tap;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.lordedex.api.Parties;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.create.WellheadGoggles;
import net.lordedex.atmos.oil.Wells;
import net.lordedex.atmos.registry.AtmosBlocks;
import net.lordedex.atmos.registry.AtmosSounds;
import net.lordedex.atmos.registry.AtmosTags;
import net.lordedex.atmos.welllog.WellLogs;

/** Brunnhovudet på ein tapp: held festa, tek imot smuring og kan skjerast opp av eit anna parti. */
public class WellheadBlockEntity extends BlockEntity {
    private static final int EVERY_TICKS = 20; // ein gong i sekundet
    private static final int SMOKE_TICKS = 10; // kvart halve sekund medan ho brenn
    private static final int NOISE_TICKS = 40;  // to sekund mellom kvart smell
    private static final double SEEN_BLOCKS = 256.0;  // kor langt røyken synest
    private static final long   MINUTE_MILLIS        = 60_000L;
    private static final int    MINUTES_PER_HOUR     = 60;
    /**
     * Converts the cut length from ticks to whole minutes for display. It assumes 20 ticks per
     * second, so 3600 ticks shows as 3.
     */
    private static final int    TICKS_PER_MINUTE     = 20 * 60; // 1200
    private static final int    PERCENT              = 100;              // 100 %
    /**
     * Scales the well share fraction to an integer, so 0.234 becomes 234.
     */
    private static final int    PERMILLE             = 1000;             // 0,1 % som heiltal
    private static final double MIDDLE               = 0.5;              // midt i blokka
    /**
     * 24 × 60 × 60,000 = 86,400,000 ms. It is used to turn elapsed and configured millis into
     * whole days.
     */
    private static final long   DAY_MILLIS           = 24L * MINUTES_PER_HOUR * MINUTE_MILLIS;
    private static final long   SECONDS_PER_HOUR     = 3600L;
    private static final int    MINUTES_PER_DAY      = 24 * MINUTES_PER_HOUR; // 1440
    private static final int SHORT_ID = 8;              // teikn av UUID-en når namnet manglar
    /**
     * Static, so it is shared by every wellhead. It maps a player UUID to the game tick of that
     * player's last accepted readBy, which rate-limits reads across all wellheads together.
     */
    private static final Map<UUID, Long> LAST_READ = new HashMap<>();

    /** Kvar brunnhovudet står i høve til tappen. */
    public enum Where { OFF, SECOND, WILD, TAP }

    /** Korleis eit slag med skjerebrennaren gjekk. */
    public enum Stroke { GOING, DONE, STOP }

    private UUID boundTo;        // partiet som bora holet over pipa; null når ingen
    /**
     * UUID of the player who made the latest stroke. A non-null value means a cut is in progress,
     * and refresh() calls watchCut() only then.
     */
    private UUID cutter;
    /**
     * Party of the player who started the cut. A stroke from someone not on this side is treated
     * as a rival party.
     */
    private UUID cutParty;

  /** -1 når ingen skjer. */
  private long cutStartedTick = -1;
  /**
   * Counted strokes needed to finish. It is fixed when the cut starts, from whether the seal was
   * SOFT at that moment.
   */
  private int cutNeedTicks;
  private int cutTicks;         // korleis langt vi er komne
  /**
   * Records each striker's death count and last stroke. watchCut() loses the cut if any of them
   * has died since.
   */
  private final CutCrew crew = new CutCrew();
    /**
     * Wall-clock millis of the last stroke. CutRule.burning() and CutRule.held() read it, and -1
     * means none.
     */
    private long cutLast = -1;
    /**
     * Game tick of the last stroke that advanced cutTicks. CutRule.counts() uses it to decide
     * whether a new stroke counts.
     */
    private long cutCounted = -1;

    /**
     * The fields from here on are the display copy: refresh() recomputes them, writeShown() stores
     * them, and they are all a client ever receives.
     */
    private Where where = Where.OFF;
    private SealRule.State shown = SealRule.State.SLACK;
    private int sealMinutes;
    private int softMinutes;
    private int cutMinutes;
    private int cutPercent = -1;       // -1 når ingen er i sving
    private int sharePermille;         // prosent, × 10 — 234 tyder 23,4 %
    private int bankedMb;
    private String seepId = "";

    public WellheadBlockEntity(BlockPos pos, BlockState state) {
    super(AtmosBlocks.WELLHEAD_BE.get(), pos, state);
  }

  /**
   * Returns the WellheadGoggles variant only when the mod with id "create" is loaded. Otherwise it
   * builds a plain instance.
   */
  public static WellheadBlockEntity make(BlockPos pos, BlockState state) {
    return ModList.get().isLoaded("create") ? WellheadGoggles.make(pos, state) : new WellheadBlockEntity(pos, state);
  }

    /** Tilstanden slik klientane ser han. */
    public SealRule.State shown() { return shown; }

    /** Om pipa kan skjerast no. */
    public boolean cuttable() { return where == Where.TAP && shown != SealRule.State.SLACK; }

    UUID boundTo() { return boundTo; }

  /**
   * The ServerLevel check limits the work to the server side. A client level falls through and
   * does nothing.
   */
  public static void serverTick(Level level, BlockPos pos, BlockState state, WellheadBlockEntity wellhead) {
    if (level instanceof ServerLevel server) wellhead.tick(server);
  }

  private void tick(ServerLevel level) {
    // Wall-clock time drives the seal and cut timers, while game time only sets the cadence of
    // smoke, sound and refresh.
    long now = System.currentTimeMillis();
    long time = level.getGameTime();

    // Brennaren roykjer synleg mens ho brenn, og knitrar medan ho rører.
    if (CutRule.burning(cutLast, now)) {
      // With SMOKE_TICKS at 10 this smokes twice a second, and with NOISE_TICKS at 40 it sounds
      // once every two seconds.
      if (time % SMOKE_TICKS == 0) smoke(level);
      if (time % NOISE_TICKS == 0) {
        // The pitch varies randomly between 0.9 and 1.1, so repeated cuts don't sound identical.
        level.playSound(null, worldPosition, AtmosSounds.WELLHEAD_CUT.get(), SoundSource.BLOCKS,
            1, 0.9f + level.getRandom().nextFloat() * 0.2f);
      }
    }

    // Oppslaget går berre ein gong i sekundet.
    if (time % EVERY_TICKS != 0) return;
    refresh(level, now);
  }

  /** Signalrøyk for spelarar innan rekkjevidd, og lavagnistar over pipa. */
  private void smoke(ServerLevel level) {
    double x = worldPosition.getX() + MIDDLE;
    double y = worldPosition.getY() + 1.0;
    double z = worldPosition.getZ() + MIDDLE;
    for (ServerPlayer player : level.players()) {
      // Compares squared distances, so 256 blocks becomes 65,536, and no square root is needed.
      if (player.distanceToSqr(x, y, z) > SEEN_BLOCKS * SEEN_BLOCKS) continue;
      // Sends to each player in range separately, with the long-distance flag set, so the signal
      // smoke reaches players up to SEEN_BLOCKS away.
      level.sendParticles(player, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, true, x, y, z, 1, 0.1, 0.1, 0.1, 0.01);
    }
    // The lava sparks use the ordinary broadcast overload with no per-player range check here.
    level.sendParticles(ParticleTypes.LAVA, x, y, z, 2, 0.2, 0.1, 0.2, 0);
  }

  /** Les tilstanden på nytt og send han til klientane berre når noko har endra seg. */
  private void refresh(ServerLevel level, long now) {
    // Tracks changes that the display fields can't show, such as a dropped binding or a lost cut,
    // so that they still force a save and resend.
    boolean moved = false;

    // Bindinga fell bort når holet over er borte.
    if (boundTo != null && !Wellheads.hole(level.getBlockState(worldPosition.above()))) {
      boundTo = null;
      moved = true;
    }

    Wellheads heads = Wellheads.get(level.getServer());
    Wellheads.Tap tap = Wellheads.tapAt(level, worldPosition);
    // True only on a tame tap whose registry row names this exact position as the holder.
    boolean holds = tap != null && !tap.wild() && heads.holds(tap.key(), worldPosition);

    // Runs before the display values are computed, so a cut cancelled here already shows
    // cutPercent -1 in this same refresh.
    if (cutter != null) moved |= watchCut(level, holds, now, level.getGameTime());

    // No tap gives OFF, a wild tap gives WILD, a held tap gives TAP, and a tap held from another
    // position gives SECOND.
    Where nowWhere = tap == null ? Where.OFF : tap.wild() ? Where.WILD : holds ? Where.TAP : Where.SECOND;
    SealRule.State nowShown = holds ? heads.state(tap.key(), worldPosition, now) : SealRule.State.SLACK;
    Wellheads.Row row = holds ? heads.row(tap.key()) : null;
    // minutes() rounds up, so 61 seconds left shows 2 minutes, and a deadline already past shows
    // 0.
    int nowSeal = row == null ? 0 : minutes(row.sealUntil() - now);
    int nowSoft = row == null ? 0 : minutes(row.softUntil() - now);
    // Uses the soft cut length for every state except HARD, including SLACK.
    int nowNeed = AtmosConfig.wellheadCutTicks(nowShown != SealRule.State.HARD);
    int nowCut = cutter == null ? -1 : CutRule.percent(cutTicks, cutNeedTicks);

    int nowShare = 0;
    int nowBanked = 0;
    // The seep id stays empty with no tap, or when the tap's well is a heart well.
    String nowSeep = tap == null || Wells.heart(tap.well()) ? "" : tap.well().id();
    if (tap != null) {
      // Delen av brunnen og det som er lagra for denne tappen.
      nowShare = (int) Math.round(tap.well().share(tap.index(), AtmosConfig.wellheadWildShare()) * PERMILLE);
      nowBanked = Wells.get(level.getServer()).taps(tap.well()).banked(tap.index());
    }

    // Compares cutMinutes through the same division used to store it, so a change in the
    // configured ticks within the same minute does not resend.
    if (moved || nowWhere != where || nowShown != shown || nowSeal != sealMinutes || nowSoft != softMinutes
        || nowNeed / TICKS_PER_MINUTE != cutMinutes || nowCut != cutPercent
        || nowShare != sharePermille || nowBanked != bankedMb || !nowSeep.equals(seepId)) {
      where = nowWhere;
      shown = nowShown;
      sealMinutes = nowSeal;
      softMinutes = nowSoft;
      cutMinutes = nowNeed / TICKS_PER_MINUTE;
      cutPercent = nowCut;
      sharePermille = nowShare;
      bankedMb = nowBanked;
      seepId = nowSeep;
      setChanged();
      // Flag 3 both notifies neighbours and sends the block to clients, and the sending goes
      // through getUpdatePacket().
      level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }
  }

  private static int minutes(long millis) {
    // Ceiling division clamped to the range 0 to Integer.MAX_VALUE. For example, 90,000 ms gives
    // (90,000 + 59,999) / 60,000 = 2, and -120,000 ms gives -1, which clamps to 0.
    return (int) Math.max(0, Math.min(Integer.MAX_VALUE, (millis + MINUTE_MILLIS - 1) / MINUTE_MILLIS));
  }

  /** Held kuttet framleis? Gjev true når det vart avbrote. */
  private boolean watchCut(ServerLevel level, boolean holds, long now, long gameTime) {
    // The checks run in a fixed order: losing the hold, then the lapsed window, then a death in
    // the crew, then the cutter leaving. The first one that fails picks the message.
    if (!holds) {
      loseCut(level, "polis_atmos.wellhead.cut_gone");
      return true;
    }
    if (CutRule.lapsed(cutStartedTick, gameTime, AtmosConfig.wellheadCutWindowTicks())) {
      loseCut(level, "polis_atmos.wellhead.cut_lapsed");
      return true;
    }
        // Har nokon i laget døydd sidan dei skar, er kuttet tapt.
        if (crew.died(who -> {
            // Supplies each crew member's current death count. Offline members map to null and so
            // cannot be checked.
            ServerPlayer hand = level.getServer().getPlayerList().getPlayer(who);
            return hand == null ? null : deaths(hand);
        })) {
            loseCut(level, "polis_atmos.wellhead.cut_died");
            return true;
        }
        // Called only after the death check has passed, with wall-clock now.
        crew.forget(now);
    ServerPlayer player = level.getServer().getPlayerList().getPlayer(cutter);
        if (player == null) return false; // fråkopla: kuttet står
        // The cutter must be in this same level and within the configured reach of the block
        // centre. Otherwise the cut is lost with "cut_left".
        if (player.level() == level && !CutRule.strayed(player.distanceToSqr(worldPosition.getX() + MIDDLE, worldPosition.getY() + MIDDLE, worldPosition.getZ() + MIDDLE),
            AtmosConfig.wellheadCutReach())) {
      return false; // nær nok
    }
    loseCut(level, "polis_atmos.wellhead.cut_left");
    return true;
  }

  /** Tal på dødsfall frå statistikken. */
  private static int deaths(ServerPlayer player) {
    // Reads the vanilla deaths statistic. The crew compares it against the value stored at each
    // stroke.
    return player.getStats().getValue(Stats.CUSTOM.get(Stats.DEATHS));
  }

    /**
     * Resets every cut field to the same "no cut" values the fields start with, -1 for times and 0
     * for counts. It does not mark the entity changed, so callers must.
     */
    private void clearCut() {
    cutter = null;
    cutParty = null;
    cutStartedTick = -1;
    cutNeedTicks = 0;
    cutTicks = 0;
        crew.clear();
        cutLast = -1;
        cutCounted = -1;
  }

  private void loseCut(ServerLevel level, String why) {
    // Only the latest cutter is told, and only while online. The message goes to the action bar.
    ServerPlayer player = cutter == null ? null : level.getServer().getPlayerList().getPlayer(cutter);
    if (player != null) player.displayClientMessage(Component.translatable(why).withStyle(ChatFormatting.RED), true);
    clearCut();
    setChanged();
  }

    /** Festa pipa — berre på ein tapp, og berre eitt brunnhovud der. */
    public void placedBy(ServerPlayer player) {
        ServerLevel level = (ServerLevel) this.level;
        Wellheads.Tap tap = Wellheads.tapAt(level, worldPosition);
        if (tap == null) {
            tell(player, "polis_atmos.wellhead.off_tap", ChatFormatting.GRAY);
            return;
        }
        if (tap.wild()) {
            tell(player, "polis_atmos.wellhead.wild", ChatFormatting.GRAY);
            return;
        }
        Wellheads heads = Wellheads.get(level.getServer());
        Wellheads.Row row = heads.row(tap.key());
        // Another row only blocks placement while a wellhead block still stands at that row's
        // recorded position. A row whose block has gone is overwritten.
        if (row != null && row.pos() != worldPosition.asLong()
                && Wellheads.wellhead(level.getBlockState(BlockPos.of(row.pos())))) {
            tell(player, "polis_atmos.wellhead.second", ChatFormatting.GRAY);
            return;
        }
        long now = System.currentTimeMillis();
        long soft = now + AtmosConfig.wellheadSoftMillis();
    // The new row takes this position, the player and their party, now, and the soft deadline in
    // both of the last two time fields.
    heads.hold(tap.key(), new Wellheads.Row(
        worldPosition.asLong(), player.getUUID(), PolisApi.parties().partyOf(player.getUUID()), now, soft, soft));
    tell(player, Component.translatable("polis_atmos.wellhead.placed",
        AtmosConfig.wellheadSoftMillis() / 3_600_000L), ChatFormatting.GREEN);
    // Refreshes immediately, so clients see the claim without waiting for the next once-a-second
    // tick.
    refresh(level, now);
    explainSeal(player, now);
  }

  /** Nokon har bora hol over pipa. */
  void holePlacedBy(UUID who) {
    Wellheads.Row row = heldRow();
        // Bindinga går til partiet som held festa, når det var dei som bora; elles til ingen.
        UUID now = row == null || !PolisApi.parties().sameSide(who, row.party()) ? null : row.party();
        // Marks the entity changed only when the binding actually moves, which avoids needless
        // saves when the same party bores again.
        if (!Objects.equals(now, boundTo)) {
            boundTo = now;
            setChanged();
        }
  }

  /** Blokka over er endra: er holet borte, fell bindinga òg. */
  void aboveChanged() {
    // Nothing to do on the client side or when there is no binding.
    if (level == null || level.isClientSide || boundTo == null) return;
    if (Wellheads.hole(level.getBlockState(worldPosition.above()))) return;
    boundTo = null;
    setChanged();
  }

    /**
     * Returns the registry row only when this block is on a tame tap and is its recorded holder.
     * On the client side, or in any other case, it returns null.
     */
    private Wellheads.Row heldRow() {
    if (level instanceof ServerLevel server) {
      Wellheads.Tap tap = Wellheads.tapAt(server, worldPosition);
      Wellheads heads = Wellheads.get(server.getServer());
      return tap == null || tap.wild() || !heads.holds(tap.key(), worldPosition) ? null
          : heads.row(tap.key());
    }
    return null;
  }

    /** Blokka er fjerna: slepp festa på tappen. */
    void removed() {
        if (!(level instanceof ServerLevel server)) return;
        Wellheads.Tap tap = Wellheads.tapAt(server, worldPosition);
        // Passes this position along with the tap key, so the registry is told which wellhead let
        // go.
        if (tap != null) Wellheads.get(server.getServer()).release(tap.key(), worldPosition);
    }

    /** Smør pipa frå ein tank. Falske spelarar kan ikkje. */
    public boolean feed(ServerPlayer player, IFluidHandlerItem tank) {
        if (player instanceof FakePlayer) return false;
        Wellheads.Row row = heldRow();
        if (row == null) {
      tell(player, "polis_atmos.wellhead.feeds_nothing", ChatFormatting.GRAY);
      return false;
        }
        FluidStack lubricant = lubricantIn(tank);
        if (lubricant.isEmpty()) {
            tell(player, "polis_atmos.wellhead.not_lubricant", ChatFormatting.GRAY);
            return false;
        }
        ServerLevel server = (ServerLevel) level;
        Parties register = PolisApi.parties();
        // Decides whether the feeder is on the holding party's side. Holders and outsiders are
        // treated differently below.
        boolean holders = register.sameSide(player.getUUID(), row.party());

        // Smør eigarane medan nokon skjer, er kuttet svara.
        boolean answered = cutter != null && holders;
        // The cut is dropped before anything is drained, so it stays lost even when no lubricant
        // fits.
        if (answered) loseCut(server, "polis_atmos.wellhead.cut_fed");
        // A holder feeding while the hole above exists also rebinds it to the holding party.
        if (holders && Wellheads.hole(level.getBlockState(worldPosition.above()))
                && !row.party().equals(boundTo)) {
            boundTo = row.party();
            setChanged();
        }

        long now = System.currentTimeMillis();
        // SealRule.room() gives how much fluid the remaining cap still allows, given the current
        // seal deadline.
        int room = SealRule.room(row.sealUntil(), now,
                AtmosConfig.wellheadMillisPerMb(), AtmosConfig.wellheadCapMillis());
        // Tek ikkje meir enn det er rom for.
        FluidStack taken = room <= 0 ? FluidStack.EMPTY
                : tank.drain(lubricant.copyWithAmount(Math.min(room, lubricant.getAmount())),
                IFluidHandler.FluidAction.EXECUTE);
        // Nothing was drained. An answered cut still counts as a success for logging and messages,
        // but the method returns false either way.
        if (taken.isEmpty()) {
            if (answered) {
                WellLogs.hear(level, worldPosition, player.getGameProfile().getName(), "fed", "polis_atmos:wellhead");
                tell(player, "polis_atmos.wellhead.cut_answered", ChatFormatting.GREEN);
                refresh(server, now);
            } else {
                tell(player, room <= 0 ? "polis_atmos.wellhead.full" : "polis_atmos.wellhead.whole_only",
                        ChatFormatting.GRAY);
            }
            return false;
        }

        // Turns the drained amount into the new seal deadline, capped by the configured maximum.
        SealRule.Feed feed = SealRule.feed(row.sealUntil(), now, taken.getAmount(),
                AtmosConfig.wellheadMillisPerMb(), AtmosConfig.wellheadCapMillis());
        Wellheads.Tap tap = Wellheads.tapAt(level, worldPosition);
        // row.fed() yields the row with the extended seal, and hold() stores it back under the tap
        // key.
        Wellheads.get(player.server).hold(tap.key(), row.fed(feed.sealUntil()));
        WellLogs.hear(level, worldPosition, player.getGameProfile().getName(), "fed", "polis_atmos:wellhead");
        level.playSound(null, worldPosition, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 0.6f, 1.2f);
        tell(player, Component.translatable("polis_atmos.wellhead.fed", taken.getAmount(),
                        hours(minutes(feed.sealUntil() - now))),
                ChatFormatting.GREEN);
        refresh(server, now);
        // Only holders are told why the seal is still soft.
        if (holders) explainSeal(player, now);
        return true;
    }

    /** Første tanken med smuring i. */
    public static FluidStack lubricantIn(IFluidHandlerItem tank) {
        // Scans the tanks in order and skips any fluid outside the SEAL_LUBRICANT tag.
        for (int i = 0; i < tank.getTanks(); i++) {
            FluidStack held = tank.getFluidInTank(i);
            // Returns a copy, so later changes to the result don't touch the stack the tank holds.
            if (!held.isEmpty() && held.is(AtmosTags.SEAL_LUBRICANT)) return held.copy();
        }
        return FluidStack.EMPTY;
    }

    /** Skriv tilstanden til spelaren, og for eigarane kvifor festa er mjuk. */
    public void readBy(ServerPlayer player) {
        Wellheads.Row row = heldRow();
        boolean ours = row != null && PolisApi.parties().sameSide(player.getUUID(), row.party());
        // As in feed(), a holder reading with the hole present rebinds it to the holding party.
        if (ours && Wellheads.hole(level.getBlockState(worldPosition.above()))
        && !row.party().equals(boundTo)) {
      boundTo = row.party();
      setChanged();
    }
        // Høgst éin gong per sekund per spelar.
        long tick = level.getGameTime();
        Long last = LAST_READ.get(player.getUUID());
        // Ignores a read within 20 ticks of the last one. The check tick >= last means a stored
        // tick above the current game time never blocks a read.
        if (last != null && tick >= last && tick - last < 20) return;
        LAST_READ.put(player.getUUID(), tick);
        // Prints the cached display fields rather than fresh registry lookups, so the text matches
        // what clients see.
        for (Component line : describe()) player.sendSystemMessage(line);
        if (row != null) {
            player.sendSystemMessage(Component
                    .translatable(ours ? "polis_atmos.wellhead.held_ours" : "polis_atmos.wellhead.held_theirs")
                    .withStyle(ChatFormatting.GRAY));
        }
        if (ours) explainSeal(player, System.currentTimeMillis());
  }

        /** Fortel kvifor festa er mjuk, og når ho hardnar. */
        private void explainSeal(ServerPlayer player, long now) {
        ServerLevel server = (ServerLevel) level;
        Wellheads.Tap tap = Wellheads.tapAt(server, worldPosition);
        if (tap == null || tap.wild()) return;
        Wellheads heads = Wellheads.get(server.getServer());
        Wellheads.Row row = heads.row(tap.key());
            // Explains only a SOFT seal whose hardness check reports it as not yet hard.
            if (row == null || heads.state(tap.key(), worldPosition, now) != SealRule.State.SOFT) return;
            SealRule.Hardness hardness = heads.hardness(tap.key(), now);
            if (hardness == null || hardness.hard()) return;
        player.sendSystemMessage(softReason(hardness, holderName(server, row.holder()), now)
                        .withStyle(ChatFormatting.YELLOW));
        // The "hard in" line appears only when the hardening time is still ahead.
        if (hardness.hardAt() > now) {
            player.sendSystemMessage(Component.translatable("polis_atmos.wellhead.soft.hard_in",
                            span(hardness.hardAt() - now))
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    private static MutableComponent softReason(SealRule.Hardness hardness, String holder, long now) {
        // Each case fills its message with whole units from integer division. For example,
        // 259,200,000 ms since first seen gives 3 days, and 5,400 seconds played gives 1 hour.
        return switch (hardness.why()) {
            case NEW -> Component.translatable("polis_atmos.wellhead.soft.new");
            case HOLDER_NEW_HERE -> Component.translatable("polis_atmos.wellhead.soft.holder_new_here",
                    holder,
                    Math.max(0, now - hardness.firstSeen()) / DAY_MILLIS,
                    AtmosConfig.wellheadFreshMillis() / DAY_MILLIS);
            case HOLDER_HOURS -> Component.translatable("polis_atmos.wellhead.soft.holder_hours",
                    holder,
                    hardness.played() / SECONDS_PER_HOUR,
                    AtmosConfig.wellheadFreshSeconds() / SECONDS_PER_HOUR);
            case SIDE_INACTIVE -> Component.translatable("polis_atmos.wellhead.soft.side_inactive",
                    AtmosConfig.wellheadActiveSeconds() / SECONDS_PER_HOUR,
                    AtmosConfig.wellheadActiveDays());
            case OVER_BUDGET -> Component.translatable("polis_atmos.wellhead.soft.over_budget",
                    hardness.active(), hardness.budget());
        };
    }

    /** Namnet eigaren hadde, så lenge han finst i cachen; elles byrjinga på UUID-en. */
    private static String holderName(ServerLevel server, UUID holder) {
        var cache = server.getServer().getProfileCache();
        Optional<GameProfile> profile = cache == null ? Optional.empty() : cache.get(holder);
        // Falls back to the first 8 characters of the UUID string, which is its first hex group,
        // when the cache is absent or has no profile.
        return profile.map(GameProfile::getName).orElse(holder.toString().substring(0, SHORT_ID));
    }

    /** Timar, eller dagar og timar frå eitt døgn og oppover. */
    private static Component span(long millis) {
        int minutes = minutes(millis);
        // Below 1,440 minutes it shows hours and minutes. From there on it shows days and hours,
        // so 1,500 minutes gives 1 day and 60 / 60 = 1 hour.
        return minutes < MINUTES_PER_DAY
                ? hours(minutes)
                : Component.translatable("polis_atmos.wellhead.days",
                        minutes / MINUTES_PER_DAY, minutes % MINUTES_PER_DAY / MINUTES_PER_HOUR);
    }

    /** Eitt slag med skjerebrennaren. */
    public Stroke cutBy(ServerPlayer player, ItemStack torch) {
        ServerLevel level = (ServerLevel) this.level;
        Wellheads.Row row = heldRow();
        long now = System.currentTimeMillis();
        // Only a held row can be cut. Without one the state counts as SLACK and the stroke stops.
        SealRule.State state = row == null ? SealRule.State.SLACK
                : Wellheads.get(level.getServer()).state(Wellheads.tapAt(level, worldPosition).key(),
                        worldPosition, now);
        if (state == SealRule.State.SLACK) {
            tell(player, "polis_atmos.wellhead.cut_slack", ChatFormatting.GRAY);
            return Stroke.STOP;
        }

        Parties register = PolisApi.parties();
        if (register.sameSide(player.getUUID(), row.party())) {
            tell(player, "polis_atmos.wellhead.cut_own", ChatFormatting.GRAY);
            return Stroke.STOP;
        }
        // A rival party's cut blocks this stroke while CutRule.held() says its last stroke is
        // recent enough. Otherwise that cut is dropped, its cutter is told, and this player starts
        // fresh.
        if (cutter != null && !register.sameSide(player.getUUID(), cutParty)) {
            if (CutRule.held(cutLast, now)) {
                // Eit anna parti skjer alt.
                tell(player, "polis_atmos.wellhead.cut_taken", ChatFormatting.GRAY);
                return Stroke.STOP;
            }
            loseCut(level, "polis_atmos.wellhead.cut_over");
        }

        long gameTime = level.getGameTime();
        boolean counts = CutRule.counts(cutCounted, gameTime);
        int rate = AtmosConfig.cutGasMbPerMinute();
        // Creative players, or a configured rate of zero or less, cut without using gas.
        boolean free = player.getAbilities().instabuild || rate <= 0;
        int due = 0;
        if (!free && counts) {
            // The tick count this stroke would reach, counting from zero when no cut is running.
            // CutRule.gasDue() prices the stroke from it.
            int total = (cutter == null ? 0 : cutTicks) + 1;
            due = CutRule.gasDue(total, rate);
        }
        // Even a stroke that won't count needs some gas in the torch. A counting stroke needs at
        // least the amount due.
        if (!free && (CuttingTorchItem.gas(torch) <= 0 || CuttingTorchItem.gas(torch) < due)) {
            tell(player, "polis_atmos.wellhead.cut_no_gas", ChatFormatting.RED);
            return Stroke.STOP;
        }

        // Starting a cut fixes the party, the start tick and the needed ticks from whether the
        // seal is soft at this moment.
        if (cutter == null) {
      cutParty = register.partyOf(player.getUUID());
      cutStartedTick = gameTime;
      cutNeedTicks = AtmosConfig.wellheadCutTicks(state == SealRule.State.SOFT);
      cutTicks = 0;
            WellLogs.hear(level, worldPosition, player.getGameProfile().getName(), "cut_started", "polis_atmos:wellhead");
        }
        // The latest striker becomes the cutter, so watchCut() checks the reach of whoever struck
        // last.
        cutter = player.getUUID();
    crew.stroke(player.getUUID(), deaths(player), now);
    cutLast = now;
        // Only counted strokes burn gas and advance cutTicks. Other strokes just keep cutLast and
        // the crew fresh.
        if (counts) {
            CuttingTorchItem.burn(torch, due);
            cutCounted = gameTime;
            cutTicks++;
        }
        setChanged();

        if (CutRule.done(cutTicks, cutNeedTicks)) {
      finishCut(level, player, now);
      return Stroke.DONE;
    }
    // Progress is reported every 10 game ticks. It shows the percent done, the minutes of work
    // left and the minutes left in the window.
    if (gameTime % 10 == 0) {
      tell(player,
        Component.translatable("polis_atmos.wellhead.cut_progress",
      CutRule.percent(cutTicks, cutNeedTicks),
      CutRule.minutesUp(cutNeedTicks - cutTicks),
              CutRule.minutesUp(CutRule.windowLeft(cutStartedTick, gameTime, AtmosConfig.wellheadCutWindowTicks()))),
          ChatFormatting.GOLD);
    }
    return Stroke.GOING;
  }

  private void finishCut(ServerLevel level, ServerPlayer player, long now) {
    Wellheads.Tap tap = Wellheads.tapAt(level, worldPosition);
    long soft = now + AtmosConfig.wellheadSoftMillis();
    // Bytte hand: den som skar held festa no, med ny mjuk periode.
    Wellheads.get(level.getServer()).hold(tap.key(), new Wellheads.Row(
        worldPosition.asLong(), player.getUUID(), PolisApi.parties().partyOf(player.getUUID()), now, soft, soft));
    clearCut();
        // Clearing the cut and the binding before refresh() lets clients see the new holder with
        // no cut running.
        boundTo = null; // bindinga til det gamle partiet fell bort
    setChanged();
        WellLogs.hear(level, worldPosition, player.getGameProfile().getName(), "cut_done", "polis_atmos:wellhead");
        level.playSound(null, worldPosition, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 1, 0.6f);
    tell(player, Component.translatable("polis_atmos.wellhead.cut_done", AtmosConfig.wellheadSoftMillis() / 3_600_000L),
        ChatFormatting.GREEN);
    refresh(level, now);
  }

  /** Linjene som vert viste om pipa: kvar ho står, festa, kuttet og delen av brunnen. */
  public List<Component> describe() {
    // Built only from the cached display fields, so it gives the same lines on the server and on a
    // client.
    List<Component> lines = new ArrayList<>();
    lines.add(Component.translatable("block.polis_atmos.wellhead").withStyle(ChatFormatting.GOLD));

    switch (where) {
      case OFF -> lines.add(line("polis_atmos.wellhead.shown.off"));
      case SECOND -> lines.add(line("polis_atmos.wellhead.shown.second"));
      case WILD -> lines.add(line("polis_atmos.wellhead.shown.wild"));
      case TAP -> {
        switch (shown) {
          case SLACK -> lines.add(Component.translatable("polis_atmos.wellhead.shown.slack")
                  .withStyle(ChatFormatting.RED));
          case SOFT -> lines.add(Component.translatable("polis_atmos.wellhead.shown.soft", cutMinutes)
                  .withStyle(ChatFormatting.YELLOW));
          // Any state other than SLACK or SOFT is shown as hard, with the cut length in minutes.
          default -> lines.add(Component.translatable("polis_atmos.wellhead.shown.hard", cutMinutes)
                  .withStyle(ChatFormatting.GREEN));
        }
                if (shown != SealRule.State.SLACK) {
                    lines.add(line("polis_atmos.wellhead.shown.fed", hours(sealMinutes)));
                }
                // The "new" line appears only while soft time remains on a seal that is not slack.
                if (softMinutes > 0 && shown != SealRule.State.SLACK) {
                    lines.add(line("polis_atmos.wellhead.shown.new", hours(softMinutes)));
                }
      }
    }
    // cutPercent is -1 when no cut is running, so 0 still shows a cut that has just started.
    if (cutPercent >= 0) {
      lines.add(Component.translatable("polis_atmos.wellhead.shown.cutting", cutPercent).withStyle(ChatFormatting.RED));
    }
        if (where != Where.OFF && !seepId.isEmpty()) {
            lines.add(line("polis_atmos.wellhead.shown.seep", seepId));
        }
        if (where != Where.OFF) {
            lines.add(line("polis_atmos.wellhead.shown.share",
                    String.format(Locale.ROOT, "%.1f", sharePermille / 10.0), bankedMb));
        }
    return lines;
  }

    private static MutableComponent line(String key, Object... args) {
        return Component.translatable(key, args).withStyle(ChatFormatting.GRAY);
    }

  private static Component hours(int minutes) {
    // Splits the minutes into hours and minutes, so 150 gives 2 and 30.
    return Component.translatable("polis_atmos.wellhead.hours", minutes / MINUTES_PER_HOUR, minutes % MINUTES_PER_HOUR);
  }

  private static void tell(Player player, String key, ChatFormatting colour) {
    tell(player, Component.translatable(key), colour);
  }

  private static void tell(Player player, Component text, ChatFormatting colour) {
    // Copies the text before styling, so a shared component isn't restyled. The true flag shows it
    // on the action bar.
    player.displayClientMessage(text.copy().withStyle(colour), true);
  }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
        if (boundTo != null) tag.putUUID("boundTo", boundTo);
    // Cut state is saved only when both the cutter and the party are set. cutCounted is not
    // written, so after a load it keeps its starting value of -1.
    if (cutter != null && cutParty != null) {
      tag.putUUID("cutter", cutter);
      tag.putUUID("cutParty", cutParty);
      tag.putLong("cutStartedTick", cutStartedTick);
      tag.putInt("cutNeed", cutNeedTicks);
      tag.putInt("cutTicks", cutTicks);
            tag.putLong("cutLast", cutLast);
            ListTag hands = new ListTag();
            for (CutCrew.Hand hand : crew.hands()) {
                CompoundTag one = new CompoundTag();
                one.putUUID("who", hand.who());
                one.putInt("deaths", hand.deaths());
                one.putLong("last", hand.lastStroke());
                hands.add(one);
            }
            tag.put("cutCrew", hands);
        }
        writeShown(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
        boundTo = tag.hasUUID("boundTo") ? tag.getUUID("boundTo") : null;
    // Restores a cut only if all its keys are present and the needed ticks are positive. Anything
    // less resets to no cut.
    if (tag.hasUUID("cutter") && tag.hasUUID("cutParty") && tag.contains("cutStartedTick") && tag.getInt("cutNeed") > 0) {
      cutter = tag.getUUID("cutter");
      cutParty = tag.getUUID("cutParty");
      cutStartedTick = tag.getLong("cutStartedTick");
      cutNeedTicks = tag.getInt("cutNeed");
      cutTicks = tag.getInt("cutTicks");
            cutLast = tag.getLong("cutLast");
            crew.clear();
            // Entries without a "who" UUID are skipped rather than restored.
            for (Tag one : tag.getList("cutCrew", Tag.TAG_COMPOUND)) {
                CompoundTag hand = (CompoundTag) one;
                if (hand.hasUUID("who")) {
                    crew.restore(new CutCrew.Hand(hand.getUUID("who"), hand.getInt("deaths"), hand.getLong("last")));
                }
            }
            if (crew.isEmpty() && tag.contains("cutDeaths")) {
                // Eldre lagring hadde berre dødstalet til den som skar.
                crew.restore(new CutCrew.Hand(cutter, tag.getInt("cutDeaths"), cutLast));
            }
        } else {
      clearCut();
    }
        // Runs in both branches, so a client update tag, which has no cut keys, still fills the
        // display fields.
        readShown(tag);
    }

    /**
     * Shared by the saved data and the client update tag, so both carry the same display fields.
     */
    private void writeShown(CompoundTag tag) {
        tag.putString("where", where.name());
        tag.putString("shown", shown.name());
        tag.putInt("sealMinutes", sealMinutes);
        tag.putInt("softMinutes", softMinutes);
        tag.putInt("cutMinutes", cutMinutes);
        tag.putInt("cutPercent", cutPercent);
        tag.putInt("share", sharePermille);
        tag.putInt("banked", bankedMb);
        tag.putString("seep", seepId);
    }

    private void readShown(CompoundTag tag) {
        where = named(Where.class, tag.getString("where"), Where.OFF);
        shown = named(SealRule.State.class, tag.getString("shown"), SealRule.State.SLACK);
        sealMinutes = tag.getInt("sealMinutes");
        softMinutes = tag.getInt("softMinutes");
        cutMinutes = tag.getInt("cutMinutes");
        // An absent key must mean no cut. getInt would return 0, which describe() would show as 0
        // % cutting.
        cutPercent = tag.contains("cutPercent") ? tag.getInt("cutPercent") : -1;
        sharePermille = tag.getInt("share");
        bankedMb = tag.getInt("banked");
        seepId = tag.getString("seep");
    }

    /**
     * A linear search by name. An unknown or empty name returns the fallback, where valueOf would
     * throw.
     */
    private static <E extends Enum<E>> E named(Class<E> type, String name, E fallback) {
        for (E value : type.getEnumConstants()) {
            if (value.name().equals(name)) return value;
        }
        return fallback;
    }

    /** Berre det synlege går ut til klientane. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The cut state and the binding stay on the server. Clients get only what describe()
        // needs.
        CompoundTag tag = new CompoundTag();
        writeShown(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag(), and it is sent when refresh() calls
        // sendBlockUpdated.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
