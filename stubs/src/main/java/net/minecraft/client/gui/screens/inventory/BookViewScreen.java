// Stand-in for Minecraft's BookViewScreen: a book's pages, one at a time.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class BookViewScreen extends Screen {
    private final BookAccess book;
    private int page;

    public BookViewScreen(BookAccess book) {
        super(Component.empty());
        this.book = book;
    }

    /** The pages of a book. */
    public record BookAccess(List<Component> pages) {
        public int getPageCount() { return pages.size(); }

        public FormattedText getPage(int index) { return index >= 0 && index < pages.size() ? pages.get(index) : FormattedText.EMPTY; }
    }

    /**
     * Unlike Minecraft's book screen, this stub draws a plain filled page and no page buttons or
     * page number, so it never leaves the first page.
     */
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = (width - 192) / 2;
        graphics.fill(left, 2, left + 192, 194, 0xFFF5E9C8);
        int y = 18;
        for (FormattedCharSequence line : font.split(book.getPage(page), 114)) {
            graphics.drawString(font, line, left + 36, y, 0x000000, false);
            y += font.lineHeight;
        }
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
