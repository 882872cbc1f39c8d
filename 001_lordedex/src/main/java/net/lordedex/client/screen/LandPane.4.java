package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Mth;
import net.lordedex.api.Outpost;
import net.lordedex.client.ClientState;
import net.lordedex.client.HuntCells;
import net.lordedex.client.Pins;
import net.lordedex.group.Group;
import net.lordedex.land.Commons;
import net.lordedex.land.Contour;
import net.lordedex.land.Title;
import net.lordedex.land.Wonders;
import net.lordedex.law.Hex;
import net.lordedex.net.PolisPayloads;
import net.lordedex.watch.LogRows;

final class LandPane extends Pane {
    private static final MapCamera camera = new MapCamera();
    private Rect landMap;
    private Rect mapGrid;
    private int landCell;

    /** Screen areas already claimed by a marker or label this frame. */
    private final List<Rect> labelsTaken = new ArrayList<>();

    /** Marks drawn this frame, with the screen point each was drawn at. */
    private final Map<Pins.Pin, int[]> pinsDrawn = new LinkedHashMap<>();

    /** A territory the map draws: its border rings, its colour, and where its name goes. */
    private record Territory(List<Contour.Ring> rings, int colour, String name,
            Integer nameChunkX, int nameChunkZ, int nameChunks) {
    }

    private List<Territory> territories = List.of();

    private void drawCommons(Gfx g) {
        if (!shows("polis.ui.legend_commons")) return;
        int color = Ui.withAlpha(0xFFF2EFE6, 208);
        for (Commons.Area a : ClientState.commonsHere()) {
            int x0 = (int) Math.round(camera.screenX(a.minX()));
            int x1 = (int) Math.round(camera.screenX(a.maxX() + 1.0));
            int z0 = (int) Math.round(camera.screenY(a.minZ()));
            int z1 = (int) Math.round(camera.screenY(a.maxZ() + 1.0));
            if (x1 < mapGrid.x() || x0 > mapGrid.right() || z1 < mapGrid.y() || z0 > mapGrid.bottom()) continue;
            dashed(g, Math.max(x0, mapGrid.x()), Math.min(x1, mapGrid.right()), z0, true, color);
            dashed(g, Math.max(x0, mapGrid.x()), Math.min(x1, mapGrid.right()), z1 - 1, true, color);
            dashed(g, Math.max(z0, mapGrid.y()), Math.min(z1, mapGrid.bottom()), x0, false, color);
            dashed(g, Math.max(z0, mapGrid.y()), Math.min(z1, mapGrid.bottom()), x1 - 1, false, color);
        }
    }

    /** A dashed line, four pixels on and three off, with dashes aligned to multiples of seven. */
    private static void dashed(Gfx g, int from, int to, int band, boolean horizontal, int color) {
        for (int i = from - Math.floorMod(from, 7); i < to; i += 7) {
            int a = Math.max(from, i);
            int b = Math.min(to, i + 7 - 3);
            if (b <= a) continue;
            if (horizontal) g.fill(a, band, b, band + 1, color);
            else g.fill(band, a, band + 1, b, color);
        }
    }

    /** Asks the log about strangers within the held box since two days ago; null when nothing is held. */
    private static LogRows.Question damageQuestion() {
        int[] box = heldBox();
        if (box == null) return null;
        return new LogRows.Question("", ClientState.dimension(), LogText.startOf(LogText.today().minusDays(2)),
                0L, "", "stranger", "", true, false, LogRows.box(box[0], box[1], box[2], box[3]), 0);
    }

    /** The chunk box {minX, minZ, maxX, maxZ} over titles held here by you or your groups, or null. */
    private static int[] heldBox() {
        UUID self = ClientState.selfId();
        if (self == null) return null;
        Set<UUID> mine = new HashSet<>();
        mine.add(self);
        for (Group group : ClientState.groups()) if (group.isMember(self)) mine.add(group.id());
        int[] box = null;
        for (Title t : ClientState.here()) {
            if (!mine.contains(t.owner())) continue;
            if (box == null) box = new int[]{t.chunkX(), t.chunkZ(), t.chunkX(), t.chunkZ()};
            else {
                box[0] = Math.min(box[0], t.chunkX());
                box[1] = Math.min(box[1], t.chunkZ());
                box[2] = Math.max(box[2], t.chunkX());
                box[3] = Math.max(box[3], t.chunkZ());
            }
        }
        return box;
    }

    private Map<Long, LogRows.Heat> damage = Map.of();
    private long damageAskedAt;
    private String damageAsked = "";
    private PolisPayloads.LogSessions damageFrom;
    private static final int OUTPOST_POLE = 7;
    private static final int OUTPOST_FLAG = 5;

    /**
     * Heat by packed chunk. The server is asked again when the question changes or when ten seconds pass
     * without an answer; until then the last heat is kept.
     */
    private Map<Long, LogRows.Heat> damageByChunk() {
        LogRows.Question q = damageQuestion();
        if (q == null) {
            damage = Map.of();
            damageFrom = null;
            return damage;
        }
        String expr = q.encode();
        PolisPayloads.LogSessions got = ClientState.logAnswer(expr);
        if (got == null) {
            long now = System.currentTimeMillis();
            if (!expr.equals(damageAsked) || now - damageAskedAt > 10_000) {
                damageAsked = expr;
                damageAskedAt = now;
                screen.sendSimple("log_sessions", expr);
            }
            return damage;
        }
        if (got == damageFrom) return damage;
        damageFrom = got;
        Map<Long, LogRows.Heat> byCell = new LinkedHashMap<>();
        for (String row : got.heat()) {
            LogRows.Heat h = LogRows.heat(row);
            if (h != null) byCell.put(packed(h.chunkX(), h.chunkZ()), h);
        }
        damage = byCell;
        return damage;
    }

    private void drawDamage(Gfx g) {
        if (!shows("polis.ui.legend_damage")) return;
        for (LogRows.Heat h : damageByChunk().values()) {
            Rect cell = camera.cellOf(h.chunkX(), h.chunkZ());
            if (cell == null) continue;
            int alpha = 44 + Math.min(116, h.count() * 116 / 40);
            Ui.surface(g, cell, Ui.withAlpha(Palette.of(h.severity()), alpha));
        }
    }

    /** The heat fact for a chunk, or empty when it has none. */
    private String damageFact(int chunkX, int chunkZ) {
        if (!shows("polis.ui.legend_damage")) return "";
        LogRows.Heat h = damageByChunk().get(packed(chunkX, chunkZ));
        if (h == null || h.count() <= 0) return "";
        return I18n.get("polis.ui.damage_heat", 3, h.count());
    }

    /** A thick bar between two cells, centre to centre. */
    private void thread(Gfx g, Rect a, Rect b, int color) {
        int w = Math.max(1, landCell / 5);
        int ax = a.centerX(), ay = a.y() + a.height() / 2;
        int bx = b.centerX(), by = b.y() + b.height() / 2;
        g.fill(Math.min(ax, bx) - w / 2, Math.min(ay, by) - w / 2,
                Math.max(ax, bx) + w - w / 2, Math.max(ay, by) + w - w / 2, color);
    }

    /** Draws every live intrusion, pulsing, and returns the one under the cursor. */
    private ClientState.Intrusion drawIntrusions(Gfx g, int mouseX, int mouseY) {
        List<ClientState.Intrusion> watched = ClientState.liveIntrusions();
        if (watched.isEmpty()) return null;
        double pulse = (Math.sin(Anim.now() / 320.0) + 1.0) / 2.0;
        int alpha = 80 + (int) (159 * pulse);
        int color = Ui.withAlpha(0xFFD4644F, alpha);
        ClientState.Intrusion hit = null;
        for (ClientState.Intrusion watcher : watched) {
            int chunkX = Math.floorDiv(watcher.blockX(), 16);
            int chunkZ = Math.floorDiv(watcher.blockZ(), 16);
            Rect cell = camera.cellOf(chunkX, chunkZ);
            if (cell == null) {
                drawEdgePin(g, chunkX, chunkZ, color);
                continue;
            }
            Ui.surface(g, cell, Ui.withAlpha(0xFFD4644F, alpha / 3));
            g.outline(cell.x(), cell.y(), cell.width(), cell.height(), color);
            if (landCell >= 8) g.outline(cell.x() + 2, cell.y() + 2, cell.width() - 4, cell.height() - 4,
                    Ui.withAlpha(0xFFD4644F, 255 - alpha));
            if (cell.contains(mouseX, mouseY)) hit = watcher;
        }
        return hit;
    }

    /** Draws the marks here as pins, returning the one under the cursor. */
    private Pins.Pin drawPins(Gfx g, int mouseX, int mouseY) {
        pinsDrawn.clear();
        if (!shows("polis.ui.legend_marks")) return null;
        Pins.Pin hit = null;
        for (Pins.Pin pin : Pins.here()) {
            int x = (int) Math.round(camera.screenX(pin.blockX() + 0.5));
            int z = (int) Math.round(camera.screenY(pin.blockZ() + 0.5));
            if (!mapGrid.contains(x, z)) continue;
            int color = markColour(pin);
            int left = x - PIN_HALF;
            int top = z - PIN_POINT - PIN_SIDE;
            int right = left + PIN_SIDE;
            int bottom = top + PIN_SIDE;
            int dark = ColourPicker.dark(color) ? Ui.withAlpha(0xFFF2EFE6, 208) : 0xE0000000;
            // A rim in the contrasting ink, then the head and point in the mark's colour on top of it.
            g.fill(left, top - 1, right, bottom + 1, dark);
            g.fill(left - 1, top, right + 1, bottom, dark);
            for (int i = 0; i <= PIN_POINT; i++) {
                int half = PIN_POINT - i + 1;
                g.fill(x - half, bottom + i, x + half + 1, bottom + i + 1, dark);
            }
            g.fill(left + 1, top, right - 1, bottom, color);
            g.fill(left, top + 1, right, bottom - 1, color);
            for (int i = 0; i < PIN_POINT; i++) {
                int half = PIN_POINT - i - 1;
                g.fill(x - half, bottom + i, x + half + 1, bottom + i + 1, color);
            }
            g.fill(left + 1, top, right - 1, top + 1, Ui.withAlpha(0xFFFFFFFF, 112));
            labelsTaken.add(new Rect(left - 1, top - 1, PIN_SIDE + 2, PIN_SIDE + PIN_POINT + 2));
            pinsDrawn.put(pin, new int[]{x, z});
            if (mouseX >= left - 1 && mouseX <= right && mouseY >= top - 1 && mouseY <= z) hit = pin;
        }
        return hit;
    }

    /** Flags this dimension's outposts on the map. */
    private void drawOutposts(Gfx g) {
        outpostsDrawn.clear();
        if (!shows("polis.ui.legend_outposts")) return;
        String here = ClientState.dimension();
        for (Outpost o : ClientState.outposts()) {
            if (!o.dimension().equals(here)) continue;
            int x = (int) Math.round(camera.screenX(o.x() + 0.5));
            int z = (int) Math.round(camera.screenY(o.z() + 0.5));
            if (!mapGrid.contains(x, z)) continue;
            int pole = OUTPOST_POLE;
            int top = z - pole;
            int outline = o.open() ? Ui.withAlpha(0xFFF2EFE6, 224) : Ui.withAlpha(0xFF050505, 224);
            int body = o.state() == 0 ? 0xFF7CC7EF : 0xFFA6A196;
            // The pole over its rim, then the triangular flag: its rim first, its body inside.
            g.fill(x - 1, top - 1, x + 2, z + 2, outline);
            g.fill(x, top, x + 1, z + 1, 0xFFF2EFE6);
            for (int i = 0; i < OUTPOST_FLAG; i++) {
                int half = OUTPOST_FLAG - Math.abs(i - OUTPOST_FLAG / 2) * 2;
                int row = top + i;
                int extra = i == 0 ? 1 : 0;
                g.fill(x + 1, row - extra, x + 2 + half, row + 1, outline);
            }
            for (int i = 0; i < OUTPOST_FLAG; i++) {
                int half = OUTPOST_FLAG - Math.abs(i - OUTPOST_FLAG / 2) * 2 - 1;
                if (half <= 0) continue;
                int row = top + i;
                g.fill(x + 1, row, x + 1 + half, row + 1, body);
            }
            g.fill(x, z, x + 1, z + 1, outpostFoot(o.runway()));
            labelsTaken.add(new Rect(x - 1, top - 1, OUTPOST_FLAG + 3, pole + 3));
            outpostsDrawn.put(o, new int[]{x, z});
        }
    }

    /** A red foot for an outpost whose runway is critical, else the pole's colour. */
    private static int outpostFoot(int runway) {
        return runway == 1 ? 0xFFD4644F : 0xFFF2EFE6;
    }

    /** Outposts drawn this frame, with their screen points. */
    private final Map<Outpost, int[]> outpostsDrawn = new LinkedHashMap<>();

    /** One day in milliseconds. */
    private static final long DAY_MILLIS = 86_400_000L;

    /** An outpost's state, runway, privacy and age, in words. */
    static String outpostWords(Outpost o) {
        String state = I18n.get(o.state() == 0
                ? "polis.ui.outpost_served" : "polis.ui.outpost_cold");
        String runway = switch (o.runway()) {
            case 1 -> I18n.get("polis.ui.outpost_runway_critical");
            case 2 -> I18n.get("polis.ui.outpost_runway_hours");
            case 3 -> I18n.get("polis.ui.outpost_runway_days");
            default -> null;
        };
        StringBuilder b = new StringBuilder(state);
        if (runway != null && o.state() == 0) b.append(" \u00b7 ").append(runway);
        if (!o.open()) b.insert(0, I18n.get("polis.ui.outpost_private") + " \u00b7 ");
        if (o.asOf() > 0) {
            long days = Math.max(0, (ClientState.now() - o.asOf()) / DAY_MILLIS);
            b.append(" \u00b7 ").append(days == 0 ? I18n.get("polis.ui.outpost_as_of_today")
                    : Plural.get("polis.ui.outpost_as_of_days", days));
        }
        return b.toString();
    }

    /** This dimension's seeps; one with a known point gets a diamond there, else it sits at its cell's centre. */
    private void drawSeeps(Gfx g) {
        seepsDrawn.clear();
        if (!shows("polis.ui.legend_seeps")) return;
        String here = ClientState.dimension();
        for (ClientState.SeepMark marked : ClientState.seeps()) {
            if (!marked.dimension().equals(here)) continue;
            int[] blocks = ClientState.pointOf(marked);
            double wornX = blocks == null ? marked.cell().centreX() : blocks[0] + 0.5;
            double wornZ = blocks == null ? marked.cell().centreZ() : blocks[1] + 0.5;
            int x = (int) Math.round(camera.screenX(wornX));
            int z = (int) Math.round(camera.screenY(wornZ));
            if (!mapGrid.contains(x, z)) continue;
            if (blocks != null) {
                diamond(g, x, z, 4, Ui.withAlpha(0xFFF2EFE6, 224));
                diamond(g, x, z, 3, 0xFF050505);
                g.fill(x, z, x + 1, z + 1, 0xFFF6B45C);
                labelsTaken.add(new Rect(x - PIN_HALF - 1, z - PIN_HALF - 1, 2 * PIN_HALF + 3, 2 * PIN_HALF + 3));
            }
            seepsDrawn.put(marked, new int[]{x, z});
        }
    }

    /** The wonders here, each a cross with a small diamond at its heart. */
    private void drawWonders(Gfx g) {
        wondersDrawn.clear();
        if (!shows("polis.ui.legend_wonders")) return;
        for (Wonders.Wonder wonder : ClientState.wondersHere()) {
            int x = (int) Math.round(camera.screenX(wonder.x() + 0.5));
            int z = (int) Math.round(camera.screenY(wonder.z() + 0.5));
            if (!mapGrid.contains(x, z)) continue;
            int r = 4;
            g.fill(x - r - 1, z - 1, x + r + 2, z + 2, 0xFF050505);
            g.fill(x - 1, z - r - 1, x + 2, z + r + 2, 0xFF050505);
            g.fill(x - r, z, x + r + 1, z + 1, 0xFFF6B45C);
            g.fill(x, z - r, x + 1, z + r + 1, 0xFFF6B45C);
            diamond(g, x, z, 1, 0xFFF6B45C);
            labelsTaken.add(new Rect(x - r - 1, z - r - 1, 2 * r + 3, 2 * r + 3));
            wondersDrawn.put(wonder, new int[]{x, z});
        }
    }

    /** Wonders drawn this frame, with their screen points. */
    private final Map<Wonders.Wonder, int[]> wondersDrawn = new LinkedHashMap<>();

    private static final int SEEP_REACH = 3;

    /** Archived cells in a faint clay, then this dimension's live seep cells, as hexagons. */
    private void drawSeepCells(Gfx g) {
        String here = ClientState.dimension();
        if (shows("polis.ui.legend_archive")) {
            for (ClientState.ArchiveCell passing : ClientState.archive()) {
                if (!passing.dimension().equals(here)) continue;
                seepCell(g, passing.cell(), Ui.withAlpha(0xFFA6A196, 12),
                        Ui.withAlpha(0xFFA6A196, 112));
            }
        }
        if (!shows("polis.ui.legend_seeps")) return;
        for (ClientState.SeepMark marked : ClientState.seeps()) {
            if (!marked.dimension().equals(here)) continue;
            seepCell(g, marked.cell(), Ui.withAlpha(0xFFF2EFE6, 16),
                    Ui.withAlpha(0xFFF2EFE6, 144));
        }
    }

    /** One cell as a hexagon, skipped when it is too small on screen to see. */
    private void seepCell(Gfx g, Hex weather, int fill, int border) {
        double mx = camera.screenX(weather.centreX());
        double mz = camera.screenY(weather.centreZ());
        double radius = camera.screenX(weather.centreX() + weather.size()) - mx;
        if (radius < 2) return;
        hexagon(g, mx, mz, radius, fill, border);
    }

    /** Seeps drawn this frame, with their screen points. */
    private final Map<ClientState.SeepMark, int[]> seepsDrawn = new LinkedHashMap<>();

    /** The side of a mark pin's head, in pixels. */
    private static final int PIN_SIDE = 7;

    /** About half of the pin head's side. */
    private static final int PIN_HALF = 3;

    /** How far the pin's point reaches below its head. */
    private static final int PIN_POINT = 3;

    /** A mark's colour; a death is always red. */
    static int markColour(Pins.Pin pin) {
        if (pin.death()) return 0xFFD4644F;
        return pin.coloured() ? pin.colour() : 0xFFF2EFE6;
    }

    /** A mark's name under its pin, in an ink readable on its colour. */
    private void markName(Gfx g, Pins.Pin pin, int x, int z, int colour) {
        placeName(g, nameOf(pin), x, z + PIN_SIDE / 2, ColourPicker.readable(colour));
    }

    /** A label centred on x over a dark backing, drawn only where no other label already sits. */
    private void placeName(Gfx g, String name, int x, int y, int colour) {
        name = Ui.clip(font(), name, mapLabelRoom());
        if (name.isEmpty()) return;
        int w = font().width(name);
        int l = x - w / 2;
        Rect label = new Rect(l - 2, y - 1, w + 4, 10);
        if (!takeLabel(label)) return;
        g.fill(l - 2, y - 1, l + w + 2, y + 9, Ui.withAlpha(0xFF050505, 176));
        g.text(font(), name, l, y, colour);
    }

    /** The widest a map label may be before it is clipped. */
    private int mapLabelRoom() {
        return stage().width() / 5;
    }

    private static String nameOf(Pins.Pin pin) {
        return pin.death() ? I18n.get("polis.ui.mark_death") : pin.name();
    }

    /** Others' hunt cells in this dimension, then your own on top. */
    private void drawHunt(Gfx g) {
        if (!shows("polis.ui.legend_hunt")) return;
        for (String row : ClientState.quarry()) {
            String[] c = row.split(";");
            Hex cell = Hex.read(c, 4);
            if (c.length < 8 || cell == null || !c[3].equals(ClientState.dimension())) continue;
            if (HuntCells.ownQuarry(c, ClientState.selfId())) continue;
            drawHuntCell(g, cell, parseInt(c[7]), c.length > 8 && "1".equals(c[8]));
        }
        Hex own = ClientState.huntCell();
        if (own != null) drawHuntCell(g, own, 0, false);
    }

    /** One hunt cell, its edge and wash fading with age; white instead of red when flagged. */
    private void drawHuntCell(Gfx g, Hex cell, int rollings, boolean disputed) {
        double mx = camera.screenX(cell.centreX());
        double mz = camera.screenY(cell.centreZ());
        double r = camera.screenX(cell.centreX() + cell.size()) - mx;
        if (r < 2) return;
        float fill = 1f - Math.min(1f, Math.max(0, rollings) / 60.0F);
        int colour = disputed ? 0xFFFFFFFF : 0xFFD4644F;
        int line = Ui.withAlpha(colour, 85 + (int) (119 * fill));
        int tint = Ui.withAlpha(colour, 18 + (int) (30 * fill));
        hexagon(g, mx, mz, r, tint, line);
    }

    /**
     * A hexagon filled a row at a time and edged at both ends of each row, clipped to the map grid.
     */
    private void hexagon(Gfx g, double cx, double cz, double r, int fill, int border) {
        int top = Math.max(mapGrid.y(), (int) Math.floor(cz - r));
        int bottom = Math.min(mapGrid.bottom(), (int) Math.ceil(cz + r));
        for (int y = top; y < bottom; y++) {
            double dy = Math.abs(y + 0.5 - cz);
            if (dy > r) continue;
            double span = dy <= r / 2 ? r * Math.sqrt(3) / 2
                    : r * Math.sqrt(3) * (r - dy) / r;
            int a = (int) Math.round(cx - span);
            int b = (int) Math.round(cx + span);
            int l = Math.max(mapGrid.x(), a);
            int rt = Math.min(mapGrid.right(), b);
            if (rt <= l) continue;
            g.fill(l, y, rt, y + 1, fill);
            if (a >= mapGrid.x()) g.fill(a, y, Math.min(rt, a + 1), y + 1, border);
            if (b <= mapGrid.right()) g.fill(Math.max(l, b - 1), y, b, y + 1, border);
        }
    }

    /** What the hunt says of a chunk, your own cell first, or empty. */
    private String huntFact(int chunkX, int chunkZ) {
        if (!shows("polis.ui.legend_hunt")) return "";
        Hex own = ClientState.huntCell();
        if (own != null && Hex.of(chunkX * 16 + 8, chunkZ * 16 + 8, own.size()).equals(own)) {
            return I18n.get("polis.ui.hunt_own_fact", own.across());
        }
        for (String row : ClientState.quarry()) {
            String[] c = row.split(";");
            Hex cell = Hex.read(c, 4);
            if (c.length < 8 || cell == null || !c[3].equals(ClientState.dimension())) continue;
            if (HuntCells.ownQuarry(c, ClientState.selfId())) continue;
            if (Hex.of(chunkX * 16 + 8, chunkZ * 16 + 8, cell.size()).equals(cell)) {
                return I18n.get("polis.ui.hunt_fact", c[1], parseInt(c[7]), cell.across());
            }
        }
        return "";
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A filled diamond with the given arm. */
    private void diamond(Gfx g, int x, int z, int r, int color) {
        for (int row = -r; row <= r; row++) {
            int half = r - Math.abs(row);
            g.fill(x - half, z + row, x + half + 1, z + row + 1, color);
        }
    }

    /** A small pin clamped to the map's edge, for an intrusion whose chunk is off the map. */
    private void drawEdgePin(Gfx g, int chunkX, int chunkZ, int color) {
        int x = (int) Math.round(camera.screenX(chunkX * 16.0 + 8.0));
        int z = (int) Math.round(camera.screenY(chunkZ * 16.0 + 8.0));
        x = Mth.clamp(x, landMap.x() + 3, landMap.right() - 4);
        z = Mth.clamp(z, landMap.y() + 3, landMap.bottom() - 4);
        g.fill(x - 3, z - 3, x + 3, z + 3, 0xFF000000);
        g.fill(x - 2, z - 2, x + 2, z + 2, color);
    }

    /** Draws the border rings of every territory. */
    private void drawTerritories(Gfx g) {
        for (Territory t : territories()) {
            for (Contour.Ring ring : t.rings()) drawRing(g, ring, t.colour());
        }
    }

}
