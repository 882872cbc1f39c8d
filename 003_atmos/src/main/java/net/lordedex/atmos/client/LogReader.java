/*
 * Builds book pages from a log extract and opens them in a read-only book screen. The first page
 * names the keeper and the line count. The lines follow, joined by newlines in groups of six, so
 * 14 lines give pages of 6, 6 and 2 after the title page.
 */
package net.lordedex.atmos.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.lordedex.api.WellLog;
import net.lordedex.atmos.welllog.LogExtractData;
import net.lordedex.atmos.welllog.LogLines;

/** Opens a log extract as a book: a title page, then the lines in pages of {@link #PER_PAGE}. */
public final class LogReader {

    /** Log lines per book page. */
    private static final int PER_PAGE = 6;

    private LogReader() {}

    public static void open(LogExtractData data) {
        List<Component> pages = new ArrayList<>();
        pages.add(Component.translatable("polis_atmos.log_extract.page", data.keeperName(), data.lines().size()));

        MutableComponent page = null;
        int onPage = 0;
        for (WellLog.Line line : data.lines()) {
            // The newline goes only between lines, so no page starts with a blank line.
            if (page == null) page = Component.empty();
            else page.append("\n");
            page.append(LogLines.line(line));
            if (++onPage == PER_PAGE) {
                pages.add(page);
                page = null;
                onPage = 0;
            }
        }
        // Adds the partly filled last page. With a multiple of six lines, page is null here and no
        // empty page is added. With no lines at all, only the title page is shown.
        if (page != null) pages.add(page);

        Minecraft.getInstance().setScreen(new BookViewScreen(new BookViewScreen.BookAccess(pages)));
    }
}
