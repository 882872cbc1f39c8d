package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.lordedex.api.Outpost;
import net.lordedex.client.ClientState;
import net.lordedex.client.Pins;
import net.lordedex.group.Group;
import net.lordedex.land.Title;
import org.lwjgl.glfw.GLFW;

final class LandPane extends Pane {

    /** The pannable, zoomable ground. */
    private final MapCanvas ground = new MapCanvas("land");
    /** The camera survives leaving the screen: switching tabs should not shake the map. */
    private static final MapCamera camera = new MapCamera();
    /** The selected plot, remembered as the title's key rather than a position. */
    private static String selectedTitleKey;

    /** What the detail panel is showing: the plot, the sieges over it, or the marks. */
    private enum DetailTab {
        PLOT("polis.ui.plot"),
        SIEGES("polis.ui.sieges"),
        MARKS("polis.ui.marks");

        private final String label;

        DetailTab(final String key) {
            this.label = key;
        }
    }

    private static DetailTab detailTab = DetailTab.PLOT;

    /** The picked chunk; null = none picked. */
    private static Integer pickedChunkX;
    private static Integer pickedChunkZ;
    private Rect landMap;
    private LogView log;
    /** Whether the log page is shown in place of the map. */
    private static boolean logFace;
    /** Whether the detail panel covers the map. */
    private boolean covering;
    /** Whether the detail panel is open. */
    private static boolean detailOpen;
    /** Whether a mark is being placed. */
    private static boolean placing;

    /** The search box's text. */
    private static final Draft query = new Draft();

    /** One action offered for the plot: label, style, whether it can be taken, and what it does. */
    private record Act(
            Component label,
            PolisButton.Style style,
            boolean active,
            Runnable run,
            // Why a disabled action can't be taken: shown where its button would have been.
            Component why
    ) {

        Act(final Component label, final PolisButton.Style style, final boolean active, final Runnable run) {
            this(label, style, active, run, null);
        }

        static Act unless(final Component label, final PolisButton.Style style, final Component why, final Runnable run) {
            return new Act(label, style, why == null, run, why);
        }
    }

    /** The focused chunk; null = no focus. */
    private static Integer focusX;

    // The map's outposts and pins, remembered where they were drawn, so the right-click menu can
    // name what is under the cursor.
    private final Map<Outpost, int[]> outpostsDrawn = new LinkedHashMap<>();
    private final Map<Pins.Pin, int[]> pinsDrawn = new LinkedHashMap<>();
    // The plot panel scrolls with the wheel.
    private Rect plotBody;
    private int plotScroll;
    // How tall the plot body's content is: the wheel needs the truth, not an estimate.
    private int plotHeight;
    // The marks list's area.
    private Rect marksList;

    private final ScrollList<Pins.Pin> markRows = new ScrollList<>(31, 28);

    // The sieges list's rows.
    private final ScrollList<Siege> siegeRows = new ScrollList<>(31, 28);
    // The sieges panel scrolls with the wheel.
    private Rect siegeList;
    // The rectangle of plots rung up by dragging: anchor and end, in chunk coordinates.
    private static Integer selAnchorX;
    private static Integer selAnchorZ;
    private static Integer selEndX;
    private static Integer selEndZ;
    private boolean dragSelecting;

    // Map gestures: the held button and where it was pressed. -1 = nothing held down.
    private int pressButton = -1;
    private double pressX;
    private double pressY;
    // The held button moved: it is panning, not clicking.
    private boolean panning;

    @Override
    boolean drag(final double mx, final double my, final int button, final double dx, final double dy) {
        if (LandPane.logFace) {
            return log.drag(mx, my, button, dx, dy);
        }
        if (this.landMap == null) {
            return false;
        }

        if (this.dragSelecting && button == 0) {
            if (LandPane.selAnchorX != null && LandPane.selAnchorZ != null) {
                final int mapX = Mth.clamp((int) mx, this.landMap.x(), this.landMap.right() - 1);
                final int mapZ = Mth.clamp((int) my, this.landMap.y(), this.landMap.bottom() - 1);
                final int chunkX = LandPane.inReachX(LandPane.camera.chunkAtX(mapX));
                final int chunkZ = LandPane.inReachZ(LandPane.camera.chunkAtZ(mapZ));
                if (LandPane.selEndX == null || chunkX != LandPane.selEndX || chunkZ != LandPane.selEndZ) {
                    LandPane.selEndX = chunkX;
                    LandPane.selEndZ = chunkZ;
                    // The plot panel counts the ringed plots: redraw it with the rectangle.
                    if (LandPane.detailOpen) {
                        this.screen.rebuild();
                    }
                }
            }
            return true;
        }

        if (this.pressButton != button || !onFrame(mx, my)) {
            return false;
        }
        if (!this.panning) {
            if (Math.hypot(mx - this.pressX, my - this.pressY) < 3) {
                return true;
            }
            this.panning = true;
            byHand();
            // The first pan catches up with everything moved since the press.
            LandPane.camera.dragBy(mx - this.pressX, my - this.pressY);
            return true;
        }
        LandPane.camera.dragBy(dx, dy);
        return true;
    }

    @Override
    void release(final int button) {
        if (LandPane.logFace) {
            this.log.release(button);
            return;
        }
        if (this.dragSelecting) {
            this.dragSelecting = false;
            LandPane.detailOpen = true;
            this.screen.rebuild();
            return;
        }
        if (button != this.pressButton) {
            return;
        }
        this.pressButton = -1;
        if (this.panning) {
            this.panning = false;
            return;
        }

        final int cx = LandPane.camera.chunkAtX(this.pressX);
        final int cz = LandPane.camera.chunkAtZ(this.pressY);
        if (button == 0 && LandPane.camera.cell() < 4.0f) {
            // Too far out to read a plot: a left click zooms in instead of doing nothing.
            byHand();
            LandPane.camera.zoomBy(2.0f, this.pressX, this.pressY);
        } else if (button == 0) {
            LandPane.clearSelection();
            this.beginSelection(cx, cz);
            this.dragSelecting = false;
            LandPane.detailOpen = true;
            this.screen.rebuild();
        } else if (button == 1 && LandPane.camera.cell() < 4.0f) {
            // Same reason, same answer: too far out to know which plot was meant.
            this.openFarMenu(this.pressX, this.pressY);
        } else if (button == 1) {
            this.openMenu(cx, cz, this.pressX, this.pressY);
        }
    }

    /** The right-click menu when zoomed out too far to pick a single plot. */
    private void openFarMenu(final double mx, final double my) {
        final double wx = LandPane.camera.blockAtX(mx);
        final double wz = LandPane.camera.blockAtZ(my);
        final int blockX = (int) Math.floor(wx);
        final int blockZ = (int) Math.floor(wz);
        final List<Popover.Item> items = new ArrayList<>();
        // Zoom, mark, centre and copy: no plot can be picked this far out.
        items.add(new Popover.Item(Component.translatable("polis.ui.menu_zoom"), () -> {
            LandPane.byHand();
            LandPane.camera.zoomBy(4.0f, mx, my);
        }));
        items.add(new Popover.Item(Component.translatable("polis.ui.mark_here"), () -> this.markAt(blockX, blockZ)));
        items.add(new Popover.Item(Component.translatable("polis.ui.menu_centre"), () -> {
            LandPane.byHand();
            LandPane.camera.lookAt(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16));
        }));
        items.add(new Popover.Item(
                Component.translatable("polis.ui.menu_copy"),
                () -> Minecraft.getInstance().keyboardHandler.setClipboard(blockX + " " + blockZ)
        ));

        this.screen.openPopover(new Popover(
                I18n.get("polis.ui.menu_at", blockX, blockZ),
                List.of(I18n.get("polis.ui.menu_far_zoom")),
                items,
                (int) mx,
                (int) my
        ));
    }

    /**
     * The right-click menu: names what is under the cursor and offers the actions that can be
     * taken there.
     */
    private void openMenu(final int cx, final int cz, final double mx, final double my) {
        final boolean inRect = hasSelection() && inSelection(cx, cz);
        // Right-clicking outside the ringed rectangle is a different question: collapse it back to
        // this one plot.
        if (!inRect) {
            LandPane.clearSelection();
            this.pick(cx, cz);
        }

        final int blockX = (int) Math.floor(LandPane.camera.blockAtX(mx));
        final int blockZ = (int) Math.floor(LandPane.camera.blockAtZ(my));
        final Title title = ClientState.titleAtChunk(cx, cz);

        // The header names what is under the cursor: a selection, a plot, a commons, or the wild.
        final List<String> facts = new ArrayList<>();
        final String header;
        if (inRect) {
            final int width = Math.abs(LandPane.selEndX - LandPane.selAnchorX) + 1;
            final int height = Math.abs(LandPane.selEndZ - LandPane.selAnchorZ) + 1;
            header = Plural.get("polis.ui.menu_selection", width * height);
        } else if (ClientState.darkChunk(cx, cz)) {
            // Withheld land is not shown as free.
            header = I18n.get("polis.ui.mark_dark");
            facts.add(I18n.get("polis.ui.menu_dark_why"));
        } else if (title == null && ClientState.commonsAt(cx, cz) != null) {
            final String name = ClientState.commonsAt(cx, cz).name();
            header = name.isEmpty() ? I18n.get("polis.ui.legend_commons") : name;
            facts.add(I18n.get("polis.ui.menu_commons_why"));
        } else if (title == null) {
            header = I18n.get("polis.ui.menu_free");
            if (LandPane.inReachX(cx) != cx || LandPane.inReachZ(cz) != cz) {
                facts.add(I18n.get("polis.ui.menu_far"));
            }
        } else {
            header = title.ownerName();
            // The same status line the info panel shows, kept to a few lines.
            final String status = this.standing(title);
            if (!status.isEmpty()) {
                final List<String> lines = List.of(status.split(" · "));
                facts.addAll(lines.subList(0, Math.min(3, lines.size())));
            }
        }

        // A pin here is the thing to act on, not the chunk under it.
        Pins.Pin under = null;
        for (final Map.Entry<Pins.Pin, int[]> drawn : this.pinsDrawn.entrySet()) {
            final int[] at = drawn.getValue();
            if (Math.abs(at[0] - mx) <= 7 && at[1] - my >= -2 && at[1] - my <= 12) {
                under = drawn.getKey();
                facts.add(0, I18n.get("polis.ui.menu_mark", LandPane.nameOf(under)));
                break;
            }
        }

        // An outpost here on top: what it belongs to, and that it stands.
        for (final Map.Entry<Outpost, int[]> entry : this.outpostsDrawn.entrySet()) {
            final int[] at = entry.getValue();
            if (mx >= at[0] - 1 && mx <= at[0] + 5 + 2 && my >= at[1] - 8 && my <= at[1] + 2) {
                facts.add(
                        0,
                        I18n.get(
                                "polis.ui.menu_outpost",
                                ClientState.outpostLabel(entry.getKey()),
                                LandPane.outpostWords(entry.getKey())
                        )
                );
                break;
            }
        }

        // Where it is, so a copied name or a shared screenshot points somewhere real.
        facts.add(I18n.get("polis.ui.menu_at", blockX, blockZ));

        final List<Popover.Item> items = new ArrayList<>();
        // Pin actions first — they are about the thing actually under the cursor. Death marks
        // can be removed, never retitled.
        if (under != null) {
            final Pins.Pin mark = under;
            if (!mark.death()) {
                items.add(new Popover.Item(Component.translatable("polis.ui.mark_edit"), () -> this.editMark(mark)));
            }
            items.add(new Popover.Item(Component.translatable("polis.ui.mark_remove"), () -> {
                Pins.remove(mark);
                this.screen.rebuild();
            }));
        }
        // Then what you can do here.
        for (final Act action : this.plotActs()) {
            if (action.active()) {
                items.add(new Popover.Item(action.label(), action.run()));
            }
        }
        items.add(new Popover.Item(Component.translatable("polis.ui.menu_details"), () -> {
            LandPane.detailTab = DetailTab.PLOT;
            LandPane.detailOpen = true;
            this.screen.rebuild();
        }));
        // The log history of this single plot, for those who may read its log.
        if (!inRect && title != null && LandPane.readsLogOf(title)) {
            final String dimension = ClientState.dimension();
            items.add(new Popover.Item(Component.translatable("polis.ui.log_history_here"), () -> {
                LogView.showChunk(dimension, cx, cz);
                this.turnTo(true);
                this.screen.rebuild();
            }));
        }
        items.add(new Popover.Item(Component.translatable("polis.ui.mark_here"), () -> this.markAt(blockX, blockZ)));
        // Recentre and copy the coordinates: available anywhere.
        items.add(new Popover.Item(Component.translatable("polis.ui.menu_centre"), () -> {
            LandPane.byHand();
            LandPane.camera.lookAt(cx, cz);
        }));
        items.add(new Popover.Item(
                Component.translatable("polis.ui.menu_copy"),
                () -> Minecraft.getInstance().keyboardHandler.setClipboard(blockX + " " + blockZ)
        ));

        this.screen.openPopover(new Popover(header, facts, items, (int) mx, (int) my));

        // An open plot panel redraws for what was just picked.
        if (LandPane.detailOpen) {
            this.screen.rebuild();
        }
    }

    /**
     * Whether the player may read this title's log: log investigators, its owner, and members of
     * the owning group.
     */
    private static boolean readsLogOf(final Title title) {
        if (ClientState.investigatesLog()) {
            return true;
        }

        final UUID me = ClientState.selfId();
        if (me == null) {
            return false;
        }
        if (me.equals(title.owner())) {
            return true;
        }

        final Group body = ClientState.groupById(title.owner());
        return body != null && body.isMember(me);
    }

    @Override
    boolean scroll(final double mx, final double my, final double time) {
        if (LandPane.logFace) {
            return this.log.scroll(mx, my, time);
        }
        if (LandPane.detailTab == DetailTab.PLOT && this.plotBody != null && this.plotBody.contains(mx, my)) {
            final int most = Math.max(0, this.plotHeight - this.plotBody.height());
            this.plotScroll = Mth.clamp(this.plotScroll - (int) Math.round(time * 11.0 * 2.0), 0, most);
            return true;
        }
        if (LandPane.detailTab == DetailTab.SIEGES && this.siegeList != null && this.siegeList.contains(mx, my)) {
            return this.siegeRows.scrollBy(time);
        }
        if (LandPane.detailTab == DetailTab.MARKS && this.marksList != null && this.marksList.contains(mx, my)) {
            return this.markRows.scrollBy(time);
        }
        if (!this.onMap(mx, my)) {
            // Outside the map there is nothing to zoom.
            return false;
        }
        byHand();
        LandPane.camera.zoomBy((float) Mth.clamp(time, -1, 1), mx, my);
        this.screen.rebuild();
        return true;
    }

    @Override
    boolean key(final int code) {
        if (LandPane.logFace) {
            return this.log.key(code);
        }

        switch (code) {
            case GLFW.GLFW_KEY_ESCAPE:
                // Deepest first: back, then placing, then the search, then the selection, then a
                // picked chunk, then the focus, then the panel.
                if (back()) {
                    return true;
                }
                if (LandPane.placing) {
                    LandPane.placing = false;
                    break;
                }
                if (!LandPane.query.isEmpty()) {
                    LandPane.query.clear();
                    break;
                }
                if (LandPane.hasSelection()) {
                    LandPane.clearSelection();
                    break;
                }
                if (LandPane.pickedChunkX != null) {
                    LandPane.pickedChunkX = null;
                    LandPane.pickedChunkZ = null;
                    selectedTitleKey = null;
                    break;
                }
                if (LandPane.focusX != null) {
                    LandPane.forgetFocus();
                    break;
                }
                if (!LandPane.detailOpen) {
                    return false;
                }
                LandPane.detailOpen = false;
                break;
            case GLFW.GLFW_KEY_ENTER:
            case GLFW.GLFW_KEY_KP_ENTER:
                // Enter jumps to the first search answer.
                if (LandPane.query.value().trim().isEmpty()) {
                    return false;
                }
                final List<MapSearch.Found> answers = MapSearch.look(LandPane.query.value());
                if (answers.isEmpty()) {
                    return true;
                }
                this.goTo(answers.get(0));
                break;
            case GLFW.GLFW_KEY_UP:
                this.nudgeMap(0, -1);
                break;
            case GLFW.GLFW_KEY_DOWN:
                this.nudgeMap(0, 1);
                break;
            case GLFW.GLFW_KEY_LEFT:
                this.nudgeMap(-1, 0);
                break;
            case GLFW.GLFW_KEY_RIGHT:
                this.nudgeMap(1, 0);
                break;
            default:
                return false;
        }
        this.screen.rebuild();
        return true;
    }

    @Override
    boolean back() {
        if (LandPane.logFace) {
            return this.log.back();
        }
        // A detail panel covering the map closes first.
        if (this.covering && LandPane.detailOpen) {
            LandPane.detailOpen = false;
            this.screen.rebuild();
            return true;
        }
        return false;
    }

    @Override
    boolean ownsVerticalArrows() {
        return true;
    }

    /** Pans the map by whole chunks. */
    private void nudgeMap(final int chunksEast, final int chunksSouth) {
        byHand();
        LandPane.camera.lookBy(chunksEast * 16.0, chunksSouth * 16.0);
    }

    /** Leaving the pane: the log page, or the map's transient state. */
    @Override
    void leave() {
        if (LandPane.logFace && this.log != null) {
            this.log.leave();
            return;
        }
        this.leaveMap();
    }

    @Override
    void tick() {
        if (LandPane.logFace && this.log != null) {
            this.log.tick();
        }
    }

    @Override
    long dataRevision() {
        return LandPane.logFace && this.log != null
                ? this.log.dataRevision()
                : ClientState.revision() + ClientState.logRevision() * 7L;
    }

    private void leaveMap() {
        // An in-flight drag has no release to receive it: drop it now.
        this.dragSelecting = false;
        this.siegeRows.reset();
        this.markRows.reset();
        LandPane.query.clear();
        LandPane.placing = false;
    }

    /** The window closed, not merely the tab: release what the map holds. */
    @Override
    void closed() {
        if (this.log != null) {
            this.log.closed();
        }
        this.ground.close();
        // The camera goes back to following.
        if (!LandPane.camera.following()) {
            LandPane.camera.follow();
        }
        MapTiles.flush();
    }

    @Override
    GuideTopic guideTopic() {
        return LandPane.logFace && this.log != null ? this.log.guideTopic() : GuideTopic.LAND;
    }
}
