/*
 * Turns a survey report stack into a filing action and a tooltip. Both read the survey component
 * the notebook wrote, and a stack without it is treated as no report. On use, each side asks its
 * own zone view whether the player's block column is witnessed. If not, the use is refused with a
 * cooldown. If it is, the client files the seep id and layer through PolisApi.
 */
package net.lordedex.atmos.oil;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.lordedex.api.DarkZone;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.registry.AtmosComponents;

public final class SurveyReportItem extends Item {
    /** Cooldown after a refused use, in ticks. */
    private static final int REFUSAL_REST = 20;
    /** The survey date shown in the tooltip, in UTC. */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);

    public SurveyReportItem(Item.Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // With no survey component there is nothing to file, so use passes and adds no cooldown.
        SurveyData data = stack.get(AtmosComponents.SURVEY.get());
        if (data == null) {
            return InteractionResultHolder.pass(stack);
        }
        // Client and server each reach the same refusal from their own zone view, so each side
        // sets the cooldown itself.
        DarkZone zone = level.isClientSide() ? PolisApi.client() : PolisApi.server();
        // A report can only be filed where the zone is witnessed.
        String dim = level.dimension().location().toString();
        if (!zone.witnessed(dim, player.getBlockX(), player.getBlockZ())) {
            // The client gives the sound cue and the server sends the action-bar message, so the
            // player gets one of each.
            if (level.isClientSide()) {
                level.playLocalSound(player.getX(), player.getY(), player.getZ(), SoundEvents.BOOK_PUT,
                        SoundSource.PLAYERS, 0.8F, 1.0F, false);
            } else {
                player.displayClientMessage(Component.translatable("polis_atmos.survey.file_home"), true);
            }
            player.getCooldowns().addCooldown(this, REFUSAL_REST);
            return InteractionResultHolder.fail(stack);
        }
        // Only the client calls fileSurvey; the server just returns success, and the report stack
        // is returned unchanged, not consumed.
        if (level.isClientSide()) {
            PolisApi.fileSurvey(data.seepId(), data.layer());
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines,
            TooltipFlag flag) {
        SurveyData data = stack.get(AtmosComponents.SURVEY.get());
        if (data == null) {
            return;
        }
        // The band name is a translation key built from the layer, so layer 2 reads
        // polis.ui.dark_band_2.
        lines.add(Component.translatable("polis_atmos.survey_report.of",
                data.seepId(), Component.translatable("polis.ui.dark_band_" + data.layer()))
                .withStyle(ChatFormatting.GRAY));
        // surveyedAt is epoch milliseconds, shown as a UTC day so every viewer sees the same date.
        lines.add(Component.translatable("polis_atmos.survey_report.by",
                data.surveyor(), DAY.format(Instant.ofEpochMilli(data.surveyedAt())))
                .withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.translatable("polis_atmos.survey_report.file", Component.keybind("key.use"))
                .withStyle(ChatFormatting.GRAY));
    }
}
