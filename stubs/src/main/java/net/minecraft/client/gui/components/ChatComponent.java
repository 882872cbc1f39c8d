// Stand-in for Minecraft's ChatComponent: the client's chat: its lines (printed to the console as they arrive; on the HUD for 10 seconds), its width and scale.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private static final int SHOWN = 10;
    private static final int SHOWN_TICKS = 200;

    private record Line(Component text, int addedAt) {}

    private final List<Line> lines = new ArrayList<>();
    private int ticks;

    public void addMessage(Component message) {
        // No cap here; Minecraft keeps 100 lines.
        lines.add(new Line(message, ticks));
        System.out.println("[chat] " + message.getString());
    }

    /** Forgets the lines (the game does so on leaving a world). */
    public void clearMessages(boolean clearSentMsgHistory) { lines.clear(); }

    /** Every line, oldest first (stand-in). */
    public List<Component> lines() { return lines.stream().map(Line::text).toList(); }

    /** One client tick passes (the HUD's tick). */
    public void tick() { ticks++; }

    /**
     * Always 1.0 here; Minecraft returns the player's chat scale option.
     */
    public double getScale() { return 1.0; }

    /** The chat's width at the default setting. */
    public int getWidth() { return 320; }

    /** The latest lines of the last 10 seconds above the hotbar, newest lowest. */
    public void render(GuiGraphics graphics, Font font, int screenHeight) {
        int bottom = screenHeight - 40, row = 0;
        for (int i = lines.size() - 1; i >= 0 && row < SHOWN; i--) {
            Line line = lines.get(i);
            if (ticks - line.addedAt() >= SHOWN_TICKS) break;
            int y = bottom - ++row * font.lineHeight;
            graphics.fill(0, y, 4 + getWidth(), y + font.lineHeight, 0x80000000);
            graphics.drawString(font, line.text(), 4, y + 1, 0xFFFFFFFF);
        }
    }
}
