/*
 * Answers seep queries by handing most of the work to Wells. Listing builds one Seep per well in
 * the current well list, tagged with that list's dimension. Throat and week-start queries go
 * straight to Wells. The report checks scan every slot of the holder's inventory for survey-report
 * items whose SURVEY component names the seep.
 */
package net.lordedex.atmos.oil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.lordedex.api.Seep;
import net.lordedex.api.Seeps;
import net.lordedex.api.Throat;
import net.lordedex.atmos.registry.AtmosComponents;
import net.lordedex.atmos.registry.AtmosItems;

/**
 * Atmos's answer to {@link net.lordedex.api.Seeps}: the listed seeps, their
 * throats, and the survey reports players carry for them.
 */
public final class SurveyDesk implements Seeps {
	@Override
	public List<Seep> listed() {
		var list = Wells.list();
		// A new list is built on each call.
		List<Seep> seeps = new ArrayList<>();
		for (Well well : list.wells())
			seeps.add(well.seep(list.dimension()));
		return seeps;
	}

	@Override
	public Throat throat(String seepId, long now) {
		return Wells.throat(seepId, now);
	}

	@Override
	public long weekStart(long now) {
		return Wells.weekStart(now);
	}

	@Override
	public boolean holdsReport(Player holder, String seepId) {
		var inv = holder.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			ItemStack stack = inv.getItem(i);
			// The component is read only from survey-report items, so another item carrying it
			// does not count; a report with no component is skipped.
			var data = stack.is((Item) AtmosItems.SURVEY_REPORT.get()) ? stack.get(AtmosComponents.SURVEY.get()) : null;
			if (data != null && data.seepId().equals(seepId))
				return true;
		}
		return false;
	}

	// Uses up one report for the seep, if the holder carries any.
	@Override
	public boolean takeReport(Player holder, String seepId) {
		var inv = holder.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			ItemStack stack = inv.getItem(i);
			if (!stack.is((Item) AtmosItems.SURVEY_REPORT.get()))
				continue;
			var data = stack.get(AtmosComponents.SURVEY.get());
			if (data != null && data.seepId().equals(seepId)) {
				// The scan stops at the first matching stack in slot order, so any later matching
				// stack is left whole.
				stack.shrink(1);
				inv.setChanged();
				return true;
			}
		}
		return false;
	}
}
