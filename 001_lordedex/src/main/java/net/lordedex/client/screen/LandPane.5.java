package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.lordedex.api.Outpost;
import net.lordedex.client.ClientState;
import net.lordedex.client.Pins;
import net.lordedex.group.Group;
import net.lordedex.land.Contour;
import net.lordedex.land.Tenure;
import net.lordedex.land.Title;
import net.lordedex.land.Wonders;
import net.lordedex.server.LandService;

final class LandPane extends Pane {

    private static final MapCamera camera = new MapCamera();

    private static Integer pickedChunkX;
    private static Integer pickedChunkZ;

    private Rect mapGrid;

    private int landCell;

    private Rect mapControls;

    private Rect searchBox;

    private Rect foundPlate;

    private static Integer focusX;
    private static Integer focusZ;

    private static boolean focusWhole;

    private static long focusAt = -1L;

    private static long fitUntil = -1L;

    private static Set<Long> lit = Set.of();

    private static long litAt = -1L;

    private final Map<Outpost, int[]> outpostsDrawn = new LinkedHashMap<>();

    private final Map<Wonders.Wonder, int[]> wondersDrawn = new LinkedHashMap<>();

    private final Map<ClientState.SeepMark, int[]> seepsDrawn = new LinkedHashMap<>();

    private Rect legendPlate;

    private static Integer selAnchorX;
    private static Integer selAnchorZ;
    private static Integer selEndX;
    private static Integer selEndZ;

    private void drawLabels(Gfx graphics) {
        for (Pins.Pin pin : pinsDrawn.keySet()) {
            int[] at = pinsDrawn.get(pin);
            if (landCell >= 8)
                markName(graphics, pin, at[0], at[1], markColour(pin));
        }
        for (Map.Entry<Outpost, int[]> drawn : outpostsDrawn.entrySet()) {
            if (landCell >= 8) {
                int[] at = drawn.getValue();
                placeName(graphics, ClientState.outpostLabel(drawn.getKey()), at[0], at[1] + 3,
                    drawn.getKey().state() == 0 ? -8599569 : -5856874);
            }
        }
        for (Map.Entry<ClientState.SeepMark, int[]> drawn : seepsDrawn.entrySet()) {
            if (landCell >= 8) {
                int[] at = drawn.getValue();
                placeName(graphics, I18n.get("polis.ui.seep_name", new Object[]{drawn.getKey().shown()}),
                    at[0], at[1] + 3 + 3, -856090);
            }
        }
        for (Map.Entry<Wonders.Wonder, int[]> drawn : wondersDrawn.entrySet()) {
            if (landCell >= 4) {
                int[] at = drawn.getValue();
                placeName(graphics, I18n.get(drawn.getKey().key()), at[0], at[1] + 4 + 3, -609188);
            }
        }
        List<Territory> named = new ArrayList<>(territories());
        named.sort((a, b) -> Integer.compare(b.nameChunks(), a.nameChunks()));
        for (Territory drawn : named)
            drawName(graphics, drawn);
    }

    private final List<Rect> labelsTaken = new ArrayList<>();

    private final Map<Pins.Pin, int[]> pinsDrawn = new LinkedHashMap<>();

    private boolean takeLabel(Rect wanted) {
        Rect room = stage().inset(2);
        if (wanted.x() < room.x() || wanted.y() < room.y()
            || wanted.right() > room.right() || wanted.bottom() > room.bottom()) return false;
        for (Rect furniture : new Rect[]{legendPlate, searchBox, foundPlate, mapControls})
            if (meets(furniture, wanted)) return false;
        for (Rect taken : labelsTaken)
            if (meets(taken, wanted)) return false;
        labelsTaken.add(wanted);
        return true;
    }

    private static boolean meets(Rect a, Rect b) {
        return a != null
            && a.x() < b.right() && b.x() < a.right()
            && a.y() < b.bottom() && b.y() < a.bottom();
    }

    private record Territory(List<Contour.Ring> rings, int colour, String name,
                             Integer nameChunkX, int nameChunkZ, int nameChunks) {
    }

    private List<Territory> territories() {
        int centreX = camera.centreChunkX();
        int centreZ = camera.centreChunkZ();
        int half = Math.max(camera.lastChunkX() - centreX, camera.lastChunkZ() - centreZ) + 1;
        int step = snapStep(half);
        centreX = snapped(centreX, step);
        centreZ = snapped(centreZ, step);
        half += step;
        ViewPrint print = new ViewPrint(ClientState.landRevision(), centreX, centreZ, half,
            camera.cellPx(), new HashSet<>(hidden()));
        if (print.equals(territoriesAt)) return territories;
        territoriesAt = print;

        Map<String, Set<Long>> byHolder = new LinkedHashMap<>();
        Map<String, Title> sample = new LinkedHashMap<>();
        for (Title title : ClientState.here()) {
            if (Math.abs(title.chunkX() - centreX) > half + 1
                || Math.abs(title.chunkZ() - centreZ) > half + 1) continue;
            String holder = (title.homestead() ? "h" : "c") + title.owner();
            byHolder.computeIfAbsent(holder, ignored -> new HashSet<>())
                .add(Contour.key(title.chunkX(), title.chunkZ()));
            sample.putIfAbsent(holder, title);
        }
        List<Territory> found = new ArrayList<>();
        int derelict = LandService.derelictDebt(ClientState.priceIndex());
        for (Map.Entry<String, Set<Long>> entry : byHolder.entrySet()) {
            Title title = sample.get(entry.getKey());
            List<Contour.Ring> rings = Contour.trace(entry.getValue());
            boolean lit = shows(Wash.of(title).label());
            int[] spot = nameSpot(rings, entry.getValue());
            found.add(new Territory(rings,
                Ui.withAlpha(lit ? outlineColour(title, derelict) : -8685457,
                    lit ? 238 : 102),
                lit ? title.ownerName() : "",
                spot == null ? null : spot[0],
                spot == null ? 0 : spot[1],
                spot == null ? 0 : spot[2]));
        }
        territories = List.copyOf(found);
        return territories;
    }

    private record ViewPrint(long revision, int centreX, int centreZ, int half,
                             int cellPx, Set<String> hidden) {
    }

    private static int snapStep(int half) {
        return Math.max(4, half / 2);
    }

    private static int snapped(int chunk, int step) {
        return Math.floorDiv(chunk, step) * step + step / 2;
    }

    private List<Territory> territories = List.of();

    private ViewPrint territoriesAt;

    private static boolean legendOpen;

    private static final int LAND_ACTIONS_H = 24;

    private Selection selection;

    private SelectionPrint selectionAt;

    private Rect plotBody;

    private Rect holderCard;

    private String holderLink;

    private int plotScroll;

    private int plotHeight;

    private void drawRing(Gfx graphics, Contour.Ring ring, int colour) {
        List<int[]> points = ring.points();
        for (int i = 0; i < points.size(); i++) {
            int[] from = points.get(i);
            int[] to = points.get((i + 1) % points.size());
            int x1 = mapX(from[0]);
            int y1 = mapY(from[1]);
            int x2 = mapX(to[0]);
            int y2 = mapY(to[1]);
            graphics.fill(Math.min(x1, x2) - 1, Math.min(y1, y2) - 1,
                Math.max(x1, x2) + 1, Math.max(y1, y2) + 1, colour);
        }
    }

    private static int[] nameSpot(List<Contour.Ring> rings, Set<Long> chunks) {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (Contour.Ring ring : rings) {
            if (ring.hole()) continue;
            for (int[] point : ring.points()) {
                minX = Math.min(minX, point[0]);
                maxX = Math.max(maxX, point[0]);
                minZ = Math.min(minZ, point[1]);
                maxZ = Math.max(maxZ, point[1]);
            }
        }
        if (minX > maxX) return null;

        int fromX = minX >> 4;
        int toX = (maxX >> 4) - 1;
        int fromZ = minZ >> 4;
        int toZ = (maxZ >> 4) - 1;
        int middleZ = (fromZ + toZ) / 2;
        int bestFrom = 0;
        int bestRun = 0;
        int bestZ = 0;
        for (int chunkZ = fromZ; chunkZ <= toZ; chunkZ++) {
            int runFrom = 0;
            int run = 0;
            for (int chunkX = fromX; chunkX <= toX + 1; chunkX++) {
                boolean held = chunkX <= toX && chunks.contains(Contour.key(chunkX, chunkZ));
                if (held) {
                    if (run == 0) runFrom = chunkX;
                    run++;
                } else {
                    boolean better = run > bestRun
                        || (run == bestRun && run > 0 && Math.abs(chunkZ - middleZ) < Math.abs(bestZ - middleZ));
                    if (better) {
                        bestRun = run;
                        bestFrom = runFrom;
                        bestZ = chunkZ;
                    }
                    run = 0;
                }
            }
        }
        return bestRun == 0 ? null : new int[]{bestFrom, bestZ, bestRun};
    }

    private void drawName(Gfx graphics, Territory drawn) {
        if (drawn.nameChunkX() == null) return;
        if (drawn.name().isEmpty()) return;
        Rect run = camera.runOf(drawn.nameChunkX(), drawn.nameChunkZ(), drawn.nameChunks());
        if (run.right() <= mapGrid.x() || run.x() >= mapGrid.right()
            || run.bottom() <= mapGrid.y() || run.y() >= mapGrid.bottom()) return;
        int width = run.width();
        int labelRoom = width >= 40 ? width - 4 : mapLabelRoom();
        String name = Ui.clip(font(), drawn.name(), labelRoom);
        if (name.isEmpty()) return;
        int textWidth = font().width(name);
        int x = run.x() + (width - textWidth) / 2;
        int y = run.y() + (run.height() - 8) / 2;
        if (!takeLabel(new Rect(x - 2, y - 1, textWidth + 4, 10))) return;
        graphics.fill(x - 2, y - 1, x + textWidth + 2, y + 9, Ui.withAlpha(-16448251, 176));
        graphics.text(font(), name, x, y, -856090);
    }

    private int mapX(int blockX) {
        return (int) Math.round(camera.screenX(blockX));
    }

    private int mapY(int blockZ) {
        return (int) Math.round(camera.screenY(blockZ));
    }

    private int outlineColour(Title title, int derelict) {
        if (ClientState.barredFrom(title)) return -2857905;
        if (title.derelict()) return -609188;
        if (title.forSale()) return -856090;
        if (!bindable(title)) return -8685457;
        return -10562642;
    }

    private void drawPlayerMarker(Gfx graphics) {
        int chunkX = ClientState.chunkX();
        int chunkZ = ClientState.chunkZ();
        Rect cell = camera.cellOf(chunkX, chunkZ);
        if (cell == null) {
            drawEdgePin(graphics, chunkX, chunkZ, -609188);
            return;
        }
        double px = camera.screenX(ClientState.blockX());
        double py = camera.screenY(ClientState.blockZ());
        labelsTaken.add(new Rect((int) px - 12, (int) py - 12, 24, 24));
        LocalPlayer player = Minecraft.getInstance().player;
        double yaw = player == null ? 0 : Math.toRadians(player.getYRot());
        double aheadX = -Math.sin(yaw);
        double aheadY = Math.cos(yaw);
        double sideX = -aheadY;
        double sideY = aheadX;
        kite(graphics, px, py, aheadX, aheadY, sideX, sideY, 1.8, -536870912);
        kite(graphics, px, py, aheadX, aheadY, sideX, sideY, 0.0, -609188);
        kite(graphics, px, py, aheadX, aheadY, sideX, sideY, -2.6, -1);
    }

    private void kite(Gfx graphics, double px, double py, double aheadX, double aheadY,
                      double sideX, double sideY, double grow, int colour) {
        double nose = 10.0 + grow;
        double back = 6.5 + grow;
        double half = 5.5 + grow;
        double notch = 3.0 + grow;
        double[] tip = {px + aheadX * nose, py + aheadY * nose};
        double[] left = {px - aheadX * back + sideX * half, py - aheadY * back + sideY * half};
        double[] right = {px - aheadX * back - sideX * half, py - aheadY * back - sideY * half};
        double[] tail = {px - aheadX * notch, py - aheadY * notch};
        triangle(graphics, tip, left, tail, colour);
        triangle(graphics, tip, tail, right, colour);
    }

    private void triangle(Gfx graphics, double[] a, double[] b, double[] c, int colour) {
        int fromX = (int) Math.floor(Math.min(a[0], Math.min(b[0], c[0])));
        int toX = (int) Math.ceil(Math.max(a[0], Math.max(b[0], c[0])));
        int fromY = (int) Math.floor(Math.min(a[1], Math.min(b[1], c[1])));
        int toY = (int) Math.ceil(Math.max(a[1], Math.max(b[1], c[1])));
        fromX = Math.max(fromX, mapGrid.x());
        toX = Math.min(toX, mapGrid.right() - 1);
        fromY = Math.max(fromY, mapGrid.y());
        toY = Math.min(toY, mapGrid.bottom() - 1);
        for (int y = fromY; y <= toY; y++) {
            int runFrom = Integer.MIN_VALUE;
            for (int x = fromX; x <= toX + 1; x++) {
                boolean in = x <= toX && inside(a, b, c, x + 0.5, y + 0.5);
                if (in && runFrom == Integer.MIN_VALUE) runFrom = x;
                else if (!in && runFrom != Integer.MIN_VALUE) {
                    graphics.fill(runFrom, y, x, y + 1, colour);
                    runFrom = Integer.MIN_VALUE;
                }
            }
        }
    }

    private static boolean inside(double[] a, double[] b, double[] c, double pointX, double pointY) {
        double first = side(a, b, pointX, pointY);
        double second = side(b, c, pointX, pointY);
        double third = side(c, a, pointX, pointY);
        boolean anyNegative = first < 0 || second < 0 || third < 0;
        boolean anyPositive = first > 0 || second > 0 || third > 0;
        return !anyNegative || !anyPositive;
    }

    private static double side(double[] from, double[] to, double pointX, double pointY) {
        return (pointX - from[0]) * (to[1] - from[1]) - (pointY - from[1]) * (to[0] - from[0]);
    }

    private static boolean hasSelection() {
        return selAnchorX != null && selEndX != null
            && (!selAnchorX.equals(selEndX) || !selAnchorZ.equals(selEndZ));
    }

    private static void clearSelection() {
        selAnchorX = selAnchorZ = selEndX = selEndZ = null;
    }

    private static void followPlace(Title picked) {
        if (picked == null || picked.parcel().isEmpty()) {
            forgetFocus();
            return;
        }
        focusX = picked.chunkX();
        focusZ = picked.chunkZ();
        focusWhole = true;
        focusAt = litAt = -1L;
    }

    private static void forgetFocus() {
        focusX = focusZ = null;
        lit = Set.of();
        litAt = focusAt = fitUntil = -1L;
    }

    private static boolean inSelection(int chunkX, int chunkZ) {
        if (!hasSelection()) return false;
        return chunkX >= Math.min(selAnchorX, selEndX) && chunkX <= Math.max(selAnchorX, selEndX)
            && chunkZ >= Math.min(selAnchorZ, selEndZ) && chunkZ <= Math.max(selAnchorZ, selEndZ);
    }

    private boolean claimable(int chunkX, int chunkZ) {
        return claimable(chunkX, chunkZ, ClientState.boundable(), LandService.derelictDebt(ClientState.priceIndex()));
    }

    private boolean claimable(int chunkX, int chunkZ, List<Group> cities, int derelict) {
        Title here = ClientState.titleAtChunk(chunkX, chunkZ);
        if (here != null && !Tenure.takeable(here, ClientState.now())) return false;
        for (Group city : cities)
            if (canCityClaim(city, chunkX, chunkZ, derelict)) return true;
        return false;
    }

    private static String currentDimension() {
        return ClientState.dimension();
    }

    private static boolean bindable(Title title) {
        return ClientState.bindable(title);
    }

    private static boolean allAre(List<String> keys, Predicate<Title> test) {
        if (keys.isEmpty()) return false;
        for (String key : keys) {
            Title title = ClientState.titleByKey(key);
            if (title == null || !test.test(title)) return false;
        }
        return true;
    }

    private record Selection(List<Offer> offers, Offer taker, Set<String> cells,
                             List<String> owned, int free, int cost,
                             int taxNow, int taxThen) {
        Group city() {
            return taker == null ? null : taker.city();
        }

        List<String> keys() {
            return taker == null ? List.of() : taker.keys();
        }

        List<String> reachable() {
            return taker == null ? List.of() : taker.reachable();
        }
    }

    private record SelectionPrint(Integer anchorX, Integer anchorZ, Integer endX, Integer endZ,
                                  long land, long snapshot, int chunkX, int chunkZ) {
    }

    private Selection selection() {
        SelectionPrint print = selectionPrint();
        if (selection != null && print.equals(selectionAt)) return selection;
        selectionAt = print;
        selection = measureSelection();
        return selection;
    }

    private List<String> ownedSelection(boolean sellableOnly) {
        List<String> result = new ArrayList<>();
        if (selAnchorX == null || selEndX == null) return result;

        for (int x = Math.min(selAnchorX, selEndX); x <= Math.max(selAnchorX, selEndX); x++) {
            for (int z = Math.min(selAnchorZ, selEndZ); z <= Math.max(selAnchorZ, selEndZ); z++) {
                Title here = ClientState.titleAtChunk(x, z);
                if (!bindable(here)) continue;
                if (sellableOnly && here.pledged()) continue;
                result.add(here.key());
                if (result.size() >= 256) return result;
            }
        }
        return result;
    }

    private Title firstOwned() {
        if (selAnchorX == null || selEndX == null) return null;

        if (pickedChunkX != null && inSelection(pickedChunkX, pickedChunkZ)) {
            Title picked = ClientState.titleAtChunk(pickedChunkX, pickedChunkZ);
            if (bindable(picked)) return picked;
        }
        for (int x = Math.min(selAnchorX, selEndX); x <= Math.max(selAnchorX, selEndX); x++) {
            for (int z = Math.min(selAnchorZ, selEndZ); z <= Math.max(selAnchorZ, selEndZ); z++) {
                Title here = ClientState.titleAtChunk(x, z);
                if (bindable(here)) return here;
            }
        }
        return null;
    }

    private List<String> actionKeys(Title shown, boolean sellableOnly) {
        if (shown == null) return List.of();
        if (inSelection(shown.chunkX(), shown.chunkZ())) {
            List<String> owned = ownedSelection(sellableOnly);
            if (!owned.isEmpty()) return owned;
        }
        if (focusCells().contains(packed(shown.chunkX(), shown.chunkZ()))) {
            List<String> lit = ownedFocus(sellableOnly);
            if (!lit.isEmpty()) return lit;
        }
        return sellableOnly && shown.pledged() ? List.of() : List.of(shown.key());
    }

    private List<String> ownedFocus(boolean sellableOnly) {
        List<String> result = new ArrayList<>();
        for (long cell : focusCells()) {
            Title here = ClientState.titleAtChunk((int) (cell >> 32), (int) cell);
            if (!bindable(here)) continue;
            if (sellableOnly && here.pledged()) continue;
            result.add(here.key());
            if (result.size() >= 256) return result;
        }
        return result;
    }

    private List<String> reachableSelection(Group city) {
        List<String> result = new ArrayList<>();
        if (!hasSelection()) return result;

        String dimension = currentDimension();
        LandService.derelictDebt(ClientState.priceIndex());
        List<int[]> cells = new ArrayList<>();
        for (int x = Math.min(selAnchorX, selEndX); x <= Math.max(selAnchorX, selEndX); x++) {
            for (int z = Math.min(selAnchorZ, selEndZ); z <= Math.max(selAnchorZ, selEndZ); z++) {
                Title here = ClientState.titleAtChunk(x, z);
                if (here != null && !Tenure.takeable(here, ClientState.now())) continue;

                if (ClientState.titleRefusal(x, z) != null) continue;
                cells.add(new int[]{x, z});
            }
        }
        if (cells.isEmpty()) return result;

        Set<String> taken = new HashSet<>();
        boolean footed = cityFooted(city);
        if (!footed) {
            // Without a foothold the claim grows from the selected chunk nearest the player.
            int[] seed = null;
            int nearest = Integer.MAX_VALUE;
            for (int[] cell : cells) {
                int dx = Math.abs(cell[0] - ClientState.chunkX());
                int dz = Math.abs(cell[1] - ClientState.chunkZ());
                if (dx <= 16 && dz <= 16
                    && dx * dx + dz * dz < nearest) {
                    nearest = dx * dx + dz * dz;
                    seed = cell;
                }
            }
            if (seed == null) return result;
            taken.add(seed[0] + ":" + seed[1]);
            result.add(dimension + ";" + seed[0] + ";" + seed[1]);
        }
        boolean progress = true;
        while (progress) {
            progress = false;
            for (int[] cell : cells) {
                String key = cell[0] + ":" + cell[1];
                if (taken.contains(key)) continue;

                boolean reachable = (footed && touchesCity(city, cell[0], cell[1]))
                    || touchesTaken(taken, cell[0], cell[1]);
                if (!reachable) continue;
                taken.add(key);
                result.add(dimension + ";" + cell[0] + ";" + cell[1]);
                progress = true;
            }
        }
        return result;
    }

    private static List<String> trim(List<String> reachable) {
        return List.copyOf(reachable.size() > 256
            ? reachable.subList(0, 256) : reachable);
    }

    private record Offer(Group city, List<String> reachable, List<String> keys) {
    }

}
