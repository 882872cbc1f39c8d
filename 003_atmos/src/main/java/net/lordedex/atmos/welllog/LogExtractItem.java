/*
 * The item that carries a well log extract, read through the LogExtractData component on its
 * stack. A server-side use hands the stack to LogExtracts.fileHere, which files it only in a
 * witnessed place; a client-side use opens LogReader on the same data. The tooltip reads only the
 * component, so it shows whatever state the server last set.
 */
package net.lordedex.atmos.welllog;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.lordedex.api.WellLog;
import net.lordedex.atmos.client.LogReader;

/**
 * A log extract: the item carrying {@link LogExtractData}. Using it files it on the server where that is
 * allowed, and opens the reader on the client.
 */
public final class LogExtractItem extends Item {

	/** How many lines the tooltip shows. */
	private static final int SHOWN = 4;

	public LogExtractItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		LogExtractData data = stack.get(LogRegistry.LOG_EXTRACT.get());
		// A stack without the extract component passes, so the use is not consumed.
		if (data == null) return InteractionResultHolder.pass(stack);
		// A ServerPlayer appears only on the server, so filing never runs on the client.
		if (player instanceof ServerPlayer bearer) {
			LogExtracts.fileHere(bearer, stack);
		} else if (level.isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
			LogReader.open(data);
		}
		// Success on the client and consume on the server, matching the side that handled the use.
		return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
		LogExtractData data = stack.get(LogRegistry.LOG_EXTRACT.get());
		if (data == null) return;
		lines.add(Component.translatable("polis_atmos.log_extract.kept_by", data.keeperName()).withStyle(ChatFormatting.GRAY));
		lines.add(Component.translatable("polis_atmos.log_extract.lines", data.lines().size()).withStyle(ChatFormatting.DARK_GRAY));
		for (int i = 0; i < Math.min(SHOWN, data.lines().size()); i++) {
			lines.add(LogLines.line(data.lines().get(i)).copy().withStyle(ChatFormatting.DARK_GRAY));
		}
		if (data.lines().size() > SHOWN) {
			lines.add(Component.translatable("polis_atmos.log_extract.more", data.lines().size() - SHOWN).withStyle(ChatFormatting.DARK_GRAY));
		}
		// Filed is checked before refused; only a refused extract shows in red.
		lines.add(Component.translatable(data.filed() ? "polis_atmos.log_extract.filed"
				: data.refused() ? "polis_atmos.log_extract.refused" : "polis_atmos.log_extract.bring")
				.withStyle(data.refused() ? ChatFormatting.RED : ChatFormatting.GRAY));
	}
}
