/*
 * Crafting-grid recipe that repairs one graded piece with its kit. find rescans the grid on every
 * call and keeps no state. matches requires a make on the piece, a kit of exactly the piece's
 * kind, enough kit durability left for a workshop repair, and a piece RepairRule still counts as
 * repairable. assemble returns a repaired copy of the piece. getRemainingItems gives back the kit
 * with its workshop uses spent.
 */
package net.lordedex.arms.make;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Crafting-grid repair: one graded piece plus its matching kit, in any order, give the piece
 * repaired. The kit is handed back with its workshop uses spent, unless that uses it up.
 */
public final class WorkshopRepairRecipe extends CustomRecipe {

	public WorkshopRepairRecipe(CraftingBookCategory category) {
		super(category);
	}

	/**
	 * Grid indexes of the piece and the kit.
	 */
	private record Pair(int piece, int kit) {
	}

	private static Pair find(CraftingInput input) {
		int piece = -1;
		int kit = -1;
		for (int i = 0; i < input.size(); i++) {
			ItemStack stack = input.getItem(i);
			if (stack.isEmpty()) {
				continue;
			}
			if (stack.getItem() instanceof RepairKitItem) {
				// A second kit, a second piece or any other item makes find return null, so the
				// recipe fails.
				if (kit >= 0) {
					return null;
				}
				kit = i;
			} else if (Gear.graded(stack)) {
				if (piece >= 0) {
					return null;
				}
				piece = i;
			} else {
				return null;
			}
		}
		return piece < 0 || kit < 0 ? null : new Pair(piece, kit);
	}

	@Override
	public boolean matches(CraftingInput input, Level level) {
		Pair pair = find(input);
		if (pair == null) {
			return false;
		}
		ItemStack piece = input.getItem(pair.piece());
		ItemStack kit = input.getItem(pair.kit());
		Make make = Stamps.makeOf(piece);
		MakeTuning.Repair r = MakeConfig.tuning().repair();
		// The kit's kind must equal the piece's kind exactly. Durability left is max minus damage,
		// so a kit at 60 of 64 damage has 4 uses left.
		return make != null
			&& ((RepairKitItem) kit.getItem()).mends() == Gear.of(piece)
			&& kit.getMaxDamage() - kit.getDamageValue() >= r.workshopKitUses()
			&& RepairRule.repairable(make.baseMax(), Gear.original(piece), piece.getDamageValue(), r);
	}

	@Override
	public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
		Pair pair = find(input);
		if (pair == null) {
			return ItemStack.EMPTY;
		}
		// Repairing a one-item copy leaves the grid's stack unchanged.
		ItemStack piece = input.getItem(pair.piece()).copyWithCount(1);
		Make make = Stamps.makeOf(piece);
		if (make == null) {
			return ItemStack.EMPTY;
		}
		// This salt differs from the one used for field repairs, so the same make gets a different
		// draw here.
		double draw = GradeRule.uniform(make.seed(), 1464816203L + make.baseMax());
		Repairs.apply(piece, make, RepairRule.workshop(make.baseMax(), make.grade(), draw, MakeConfig.tuning()));
		return piece;
	}

	@Override
	public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
		NonNullList<ItemStack> left = NonNullList.withSize(input.size(), ItemStack.EMPTY);
		Pair pair = find(input);
		if (pair == null) {
			return left;
		}
		ItemStack kit = input.getItem(pair.kit()).copyWithCount(1);
		// A kit with max 100 and damage 90, spending 10 uses, reaches 100. That is not below 100,
		// so the kit's slot is left empty and the kit is used up.
		int worn = kit.getDamageValue() + MakeConfig.tuning().repair().workshopKitUses();
		if (worn < kit.getMaxDamage()) {
			kit.setDamageValue(worn);
			left.set(pair.kit(), kit);
		}
		return left;
	}

	@Override
	public boolean canCraftInDimensions(int width, int height) {
		// The grid needs at least two slots to hold a piece and a kit.
		return width * height >= 2;
	}

	@Override
	public RecipeSerializer<?> getSerializer() {
		return MakeRegistries.WORKSHOP_REPAIR.get();
	}
}
