package net.lordedex.atmos.welllog;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.lordedex.api.PolisApi;

/**
 * Filing log extracts with the records: each open extract is handed over once and marked filed or
 * refused by the answer.
 */
public final class LogExtracts {

	private LogExtracts() {}

	/** Files every open extract the bearer carries. */
	public static void fileCarried(ServerPlayer bearer) {
		Inventory inventory = bearer.getInventory();
		// Every slot is tried; slots without an open extract are skipped in file().
		for (int i = 0; i < inventory.getContainerSize(); i++) file(bearer, inventory.getItem(i));
	}

	/** Files the stack only where the bearer stands in a witnessed place. */
	static void fileHere(ServerPlayer bearer, ItemStack stack) {
		// Only using the item checks for a witnessed place; fileCarried() files wherever the
		// bearer is.
		if (PolisApi.server().witnessed(bearer.level().dimension().location().toString(),
				bearer.getBlockX(), bearer.getBlockZ())) file(bearer, stack);
	}

	private static void file(ServerPlayer bearer, ItemStack stack) {
		LogExtractData data = stack.get(LogRegistry.LOG_EXTRACT.get());
		// A filed or refused extract is never handed over again.
		if (data == null || !data.open()) return;
		boolean written = PolisApi.records().wellLogFiled(bearer.getUUID(), bearer.getGameProfile().getName(), data.log());
		// Written or not, the extract is closed: filed on success, refused otherwise.
		stack.set(LogRegistry.LOG_EXTRACT.get(), written ? data.file() : data.refuse());
		bearer.displayClientMessage(Component.translatable(written
				? "polis_atmos.log_extract.filed_now" : "polis_atmos.log_extract.refused")
				.withStyle(written ? ChatFormatting.GREEN : ChatFormatting.RED), false);
		// Marks the inventory changed so the replaced component is picked up.
		bearer.getInventory().setChanged();
	}
}
