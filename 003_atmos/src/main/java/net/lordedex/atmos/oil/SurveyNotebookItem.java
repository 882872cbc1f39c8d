package net.lordedex.atmos.oil;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.lordedex.api.DarkZone;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.record.SiteReports;
import net.lordedex.atmos.registry.AtmosComponents;
import net.lordedex.atmos.registry.AtmosItems;
import net.lordedex.atmos.seal.Volume;
import net.lordedex.atmos.seal.Volumes;

/**
 * The survey notebook, held in use to write. Finishing writes a survey report for the seep under the player, or a site
 * report where there is no seep; otherwise the player is told why nothing could be written.
 */
public final class SurveyNotebookItem extends Item {
    /** How long the notebook must be held, in ticks. */
    static final int SURVEY_TICKS = 100;
    /** The progress bar is redrawn every this many ticks. */
    private static final int BAR_EVERY = 2;
    /** Cooldown after a refused use, in ticks. */
    private static final int REFUSAL_REST = 20;

    public SurveyNotebookItem(Item.Properties props) {
        super(props);
    }

    /**
     * Runs on both sides, and each side asks its own DarkZone. The client plays the refusal sound
     * and the server sends the message, so the player gets each only once.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Refuse before the player starts holding the notebook.
        String refusal = notPastTheWall(level.isClientSide() ? PolisApi.client() : PolisApi.server(), player);
        if (refusal != null) {
            if (level.isClientSide()) {
                sound(level, player, SoundEvents.BOOK_PUT);
            } else {
                player.displayClientMessage(Component.translatable(refusal), true);
            }
            // The cooldown is set on both sides. Repeated clicks after a refusal are ignored for
            // REFUSAL_REST ticks instead of each being refused again.
            player.getCooldowns().addCooldown(this, REFUSAL_REST);
            return InteractionResultHolder.fail(stack);
        }
        // Holding for getUseDuration ticks ends in finishUsingItem. Letting go earlier ends in
        // releaseUsing, and nothing is written.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        return SURVEY_TICKS;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BRUSH;
    }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingUseDuration) {
        // The progress bar and page sounds are only for the local player's own client. On the
        // server, and for other players seen on a client, the tick does nothing.
        if (!level.isClientSide() || !(user instanceof Player player) || !player.isLocalPlayer()) {
            return;
        }
        // With SURVEY_TICKS 100 and 37 ticks left, elapsed is 63. That is odd, so the bar is not
        // redrawn on this tick.
        int elapsed = SURVEY_TICKS - remainingUseDuration;
        if (elapsed % BAR_EVERY == 0) {
            player.displayClientMessage(Component.translatable("polis_atmos.survey.writing",
                    bar(SurveyProgress.filled(remainingUseDuration, SURVEY_TICKS)),
                    SurveyProgress.secondsLeft(remainingUseDuration)), true);
        }
        // A page turns after every 20 ticks of writing, and never on the first tick.
        if (SurveyProgress.turnsPage(remainingUseDuration, SURVEY_TICKS)) {
            sound(level, player, SoundEvents.BOOK_PAGE_TURN);
        }
    }

    /**
     * Only the local client is told. The server does nothing, so no page is spent and no report is
     * written.
     */
    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int timeLeft) {
        // Let go before the survey was finished.
        if (level.isClientSide() && user instanceof Player player && player.isLocalPlayer()) {
            player.displayClientMessage(Component.translatable("polis_atmos.survey.too_soon"), true);
        }
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        // Only the server writes. On the client the pad is returned unchanged and the server's
        // result wins.
        if (level.isClientSide() || !(user instanceof ServerPlayer player)) {
            return stack;
        }
        // The player may have moved while writing, so ask again.
        String away = notPastTheWall(PolisApi.server(), player);
        // Returning the pad unchanged means no page is spent.
        if (away != null) {
            player.displayClientMessage(Component.translatable(away), true);
            return stack;
        }
        // A seep under the player gives a survey report; otherwise a site report, if there is one to write.
        Well well = Wells.under(player);
        if (well != null) {
            // This is checked before the report is made. A pad of more than one page can then
            // never end in a report that has nowhere to go.
            if (!roomFor(player, stack)) {
                player.displayClientMessage(Component.translatable("polis_atmos.survey.no_room"), false);
                return stack;
            }
            ItemStack report = new ItemStack(AtmosItems.SURVEY_REPORT.get());
            // surveyedAt is wall-clock epoch millis, not game time. The report's tooltip formats
            // it as a date.
            report.set(AtmosComponents.SURVEY.get(),
                    new SurveyData(well.id(), well.layer(), player.getUUID(), player.getGameProfile().getName(),
                            System.currentTimeMillis()));
            return written(stack, player, report,
                    Component.translatable("polis_atmos.survey.written", Component.keybind("key.use")));
        }
        // An empty stack means there is no site report to write here.
        ItemStack site = SiteReports.write(player);
        if (!site.isEmpty()) {
            if (!roomFor(player, stack)) {
                player.displayClientMessage(Component.translatable("polis_atmos.survey.no_room"), false);
                return stack;
            }
            return written(stack, player, site, Component.translatable("polis_atmos.survey.site_written"));
        }
        // Neither a survey report nor a site report could be written, so the player is told why.
        // The pad is kept.
        player.displayClientMessage(refusal(player), false);
        return stack;
    }

    /** Null when the player may write here; otherwise the translation key of the reason not. */
    private static String notPastTheWall(DarkZone zone, Player player) {
        String dim = player.level().dimension().location().toString();
        if (zone.elsewhere(dim)) {
            return "polis_atmos.survey.elsewhere";
        }
        // The dimension is tested first. Then a layer of -1 under the player's column counts as
        // past the wall.
        return zone.layerAt(dim, player.getBlockX(), player.getBlockZ()) == -1
                ? "polis_atmos.survey.past_the_wall" : null;
    }

    /** Tells the player, plays the sound, and hands the report over in place of one page of the pad. */
    private static ItemStack written(ItemStack pad, ServerPlayer player, ItemStack report, Component said) {
        player.displayClientMessage(said, false);
        player.playNotifySound(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, SoundSource.PLAYERS, 1.0F, 1.0F);
        // This spends one page of the pad. The last page becomes the report; otherwise the report
        // goes to the inventory. A creative player keeps the pad.
        return ItemUtils.createFilledResult(pad, player, report, false);
    }

    /** Whether the report has somewhere to go. */
    private static boolean roomFor(ServerPlayer player, ItemStack pad) {
        // getFreeSlot looks for an empty slot. A report that could stack onto an existing one
        // still needs a free slot.
        return SurveyProgress.roomFor(pad.getCount(), player.hasInfiniteMaterials(),
                player.getInventory().getFreeSlot() >= 0);
    }

    private static Component refusal(ServerPlayer player) {
        // An enclosed room answers before the seep test.
        ServerLevel level = player.serverLevel();
        // The block at eye level is tested, not the block at the feet.
        Volume room = Volumes.at(level, BlockPos.containing(player.getEyePosition()));
        if (room != null) {
            // A room still being computed gets its own message. Every other state is reported as
            // leaking.
            return Component.translatable(room.state() == Volume.State.COMPUTING
                    ? "polis_atmos.survey.room_measuring" : "polis_atmos.survey.room_leaks");
        }
        // Not over a seep, but carrying a gas detector: include its reading.
        if (player.getInventory().contains(s -> s.is(AtmosItems.GAS_DETECTOR.get()))) {
            return Component.translatable("polis_atmos.survey.no_seep_reading", GasDetectorItem.reading(level, player));
        }
        return Component.translatable("polis_atmos.survey.no_seep");
    }

    private static MutableComponent bar(int filled) {
        // Gold pips for the done part, then dark grey for the rest, BAR pips in all.
        return Component.empty()
                .append(Component.literal("|".repeat(filled)).withStyle(ChatFormatting.GOLD))
                .append(Component.literal("|".repeat(SurveyProgress.BAR - filled)).withStyle(ChatFormatting.DARK_GRAY));
    }

    private static void sound(Level level, Player player, SoundEvent what) {
        level.playLocalSound(player.getX(), player.getY(), player.getZ(), what, SoundSource.PLAYERS, 0.8F, 1.0F, false);
    }

    /** Whether the player is currently writing in a survey notebook. */
    public static boolean writing(Player player) {
        // True only while a notebook is in use, not merely while one is held.
        return player.isUsingItem() && player.getUseItem().getItem() instanceof SurveyNotebookItem;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines,
            TooltipFlag flag) {
        lines.add(Component.translatable("polis_atmos.survey_notebook.how", Component.keybind("key.use"),
                SurveyProgress.seconds(SURVEY_TICKS)).withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("polis_atmos.survey_notebook.seep").withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("polis_atmos.survey_notebook.site").withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("polis_atmos.survey_notebook.page").withStyle(ChatFormatting.DARK_GRAY));
    }
}
