package net.lordedex.client.screen;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.lordedex.client.Settings;

/**
 * Polis's own interface scale, stored in {@link Settings} apart from the game's
 * {@code guiScale} setting, and clamped to the largest scale the window allows
 * ({@link Window#calculateScale(int, boolean)} with {@code guiScale 0}).
 */
public final class WindowScale {
	private WindowScale() {
	}

	/** The scale the game's own setting gives this window. */
	public static int game(Minecraft mc) {
		return mc.getWindow().calculateScale(mc.options.guiScale().get(), mc.isEnforceUnicode());
	}

	/** The largest scale the window allows, at least 1. */
	public static int most(Minecraft mc) {
		// Scale 0 asks for the largest scale the window fits; clamped so it is at least 1.
		return Math.max(1, mc.getWindow().calculateScale(0, false));
	}

	/** The scale Polis is drawing: the stored override, or the game scale when none is set. */
	public static int chosen(Minecraft mc) {
		int stored = Settings.windowScale();
		int scale = stored > 0 ? stored : game(mc);
		// A stored scale from a larger window is pulled back to what this window allows.
		return Math.max(1, Math.min(scale, most(mc)));
	}

	/** Apply {@link #chosen} to the live window; returns whether the scale changed. */
	public static boolean apply(Minecraft mc) {
		Window window = mc.getWindow();
		int target = chosen(mc);
		// Returns false without touching the window when the scale already matches.
		if (window.getGuiScale() == target) {
			return false;
		}
		window.setGuiScale(target);
		return true;
	}

	/** Return the window to the game's own scale. */
	public static void restore(Minecraft mc) {
		Window window = mc.getWindow();
		int game = game(mc);
		if (window.getGuiScale() != game) {
			window.setGuiScale(game);
		}
	}

	/** Step Polis's scale by {@code delta}, clamped between 1 and {@link #most}. */
	public static void step(Minecraft mc, int delta) {
		// Stepped from the clamped scale, so repeated steps past either end stay put.
		int next = Math.max(1, Math.min(most(mc), chosen(mc) + delta));
		// Landing on the game's own scale stores zero, so the game setting governs again.
		Settings.windowScale(next == game(mc) ? 0 : next);
	}

	/** Forget the override: draw at the game's scale again. */
	public static void reset() {
		Settings.windowScale(0);
	}
}
