package net.lordedex.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.lordedex.PolisMod;
import net.lordedex.client.screen.Gfx;

/** The Polis HUD: the inspector, the icon row with its labels, the ribbon and the tally. */
public final class Hud {

    private Hud() {}

    /** Whether any of it is drawn at all: hidden together with the vanilla GUI (F1). */
    public static boolean showing() {
        return !Minecraft.getInstance().options.hideGui;
    }

    public static void draw(Gfx graphics, Font font, int screenWidth, int screenHeight) {
        // F1 hides everything, the inspector included.
        if (!showing()) return;

        // The inspector is drawn whether or not labels are shown.
        PolisClient.drawInspector(graphics, font, screenWidth, screenHeight);

        // Labels beside the icons are drawn only when neither the ribbon nor the tally needs the space.
        boolean named = IconRow.labelled() && !newsWins(font, screenWidth);
        IconRow.draw(graphics, font, screenWidth, screenHeight, named);
        if (named) {
            IconRow.drawLabels(graphics, font, screenWidth, screenHeight);
            // The tally keeps being watched while it is not drawn.
            Tally.watch();
            // Returning here skips the ribbon and the tally.
            return;
        }
        Ribbon.draw(graphics, font, screenWidth, screenHeight);
        Tally.draw(graphics, font, screenWidth, screenHeight);
    }

    /** Whether the labelled row steps back for the ribbon or the tally, unless labels are set to hold.
     *
     *  <p>The ribbon is asked through {@link Ribbon#reserved}, the space it actually takes. */
    private static boolean newsWins(Font font, int screenWidth) {
        // "hold" keeps the labels whatever the ribbon or tally need.
        if ("hold".equals(Settings.hudLabels())) return false;
        boolean strip = Ribbon.reserved(font, screenWidth) > 0;
        boolean tally = Tally.showing();

        // Logs why the labels disappeared, once per change.
        if (Settings.inspect()) {
            // When both want the space, only the strip is logged.
            String why = strip ? "strip" : tally ? "tally" : "";
            if (!why.equals(yielded)) {
                yielded = why;
                PolisMod.LOGGER.info("[polis-inspect] labels yield to: {}", why.isEmpty() ? "nothing" : why);
            }
        }
        return strip || tally;
    }

    /**
     * This starts empty, so a first "nothing" is not logged.
     */
    private static String yielded = "";
}
