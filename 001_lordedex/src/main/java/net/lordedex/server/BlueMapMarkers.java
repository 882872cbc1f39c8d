package net.lordedex.server;

import com.flowpowered.math.vector.Vector2d;
import com.flowpowered.math.vector.Vector2i;
import com.flowpowered.math.vector.Vector3d;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.markers.ExtrudeMarker;
import de.bluecolored.bluemap.api.markers.HtmlMarker;
import de.bluecolored.bluemap.api.markers.LineMarker;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Line;
import de.bluecolored.bluemap.api.math.Shape;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.border.WorldBorder;
import net.lordedex.api.Outpost;
import net.lordedex.api.PolisApi;
import net.lordedex.api.Throat;
import net.lordedex.group.Group;
import net.lordedex.land.Commons;
import net.lordedex.land.Contour;
import net.lordedex.land.Title;
import net.lordedex.land.Veil;
import net.lordedex.land.Wonders;
import net.lordedex.law.Hex;
import net.lordedex.money.Currency;
import net.lordedex.reputation.TrustProfile;

/**
 * Publishes territories, the charted and dark zones, commons, seeps, outposts and wonders as BlueMap marker sets.
 *
 * <p>Everything is republished each time BlueMap enables, so nothing here runs unless BlueMap is present.</p>
 */
final class BlueMapMarkers {

    private static final String SET_ID = "polis:territories";
    private static final String ZONE_ID = "polis:zones";
    private static final String COMMONS_ID = "polis:commons";
    private static final String SEEPS_ID = "polis:seeps";
    private static final String WONDERS_ID = "polis:wonders";
    private static final String OUTPOSTS_ID = "polis:outposts";
    /** How much of a party's id stands in for a missing name. */
    private static final int ID_PREFIX = 8;

    /** Height range the territory extrusions span. */
    private static final float FLOOR = 62f;
    private static final float CEILING = 78f;

    /** Height at which the flat zone, commons and seep markers are drawn. */
    private static final float ZONE_Y = FLOOR + 2f;

    /** A world border wider than this on either axis is treated as unbounded. */
    private static final double ZONE_LIMIT = 1_000_000;

    private static final Color CHARTED_FILL = new Color(150, 190, 210, 0.10f);
    private static final Color CHARTED_LINE = new Color(175, 215, 235, 0.55f);
    private static final Color FRONTIER_FILL = new Color(150, 35, 30, 0.35f);
    private static final Color FRONTIER_LINE = new Color(214, 72, 56, 0.95f);
    /** Sandstone colour for fallen walls. */
    private static final Color WALL_LINE = new Color(214, 206, 190, 0.90f);

    private static final String OVERWORLD = "minecraft:overworld";

    private static MinecraftServer server;
    private static PolisState state;
    private static GroupService groups;
    private static Veil veil = Veil.open();
    private static Commons commons = Commons.none();
    private static Wonders wonders = Wonders.none();
    /** How far a wall's name sits from the middle of the charted area along the wall. */
    private static final double WALL_NAME_OFFSET = 96.0;

    private BlueMapMarkers() {}

    /** Stores the sources to publish from and republishes every time BlueMap enables.
     *
     * @param runningServer the server publishing from
     * @param registry the ledger the claims are read from
     * @param cities the groups service
     * @param charted which dimensions, and how far, the map is drawn
     * @param reach the commons to outline
     * @param landmarks the wonders to mark
     */
    static void install(MinecraftServer runningServer, PolisState registry, GroupService cities, Veil charted,
                        Commons reach, Wonders landmarks) {
        server = runningServer;
        state = registry;
        groups = cities;
        veil = charted;
        commons = reach;
        wonders = landmarks;
        // The callback reads the static fields when BlueMap enables, not when install runs, so a
        // later install call changes what every following enable publishes. It fires on each
        // enable, including a BlueMap reload, and the marker sets are rebuilt from scratch each
        // time.
        BlueMapAPI.onEnable(api -> {
            BlueMapBridge.restarted();
            publish(server, state, groups, veil, commons, wonders);
        });
    }

    /** Shows or hides a player on the BlueMap web app; does nothing while BlueMap is not running. */
    static void visibility(java.util.UUID player, boolean shown) {
        // The instance is absent whenever BlueMap is not enabled, so a visibility change made then
        // is not applied.
        BlueMapAPI api = BlueMapAPI.getInstance().orElse(null);
        if (api == null) {
            return;
        }
        api.getWebApp().setPlayerVisibility(player, shown);
    }

    /** Rebuilds every marker set for each level.
     * An empty set is removed from the map, so markers that no longer apply do not linger. */
    static void publish(MinecraftServer runningServer, PolisState registry, GroupService cities, Veil charted,
                        Commons reach, Wonders landmarks) {
        BlueMapAPI api = BlueMapAPI.getInstance().orElse(null);
        if (api == null || runningServer == null) {
            return;
        }
        for (ServerLevel level : runningServer.getAllLevels()) {
            String dimension = LandService.dimensionOf(level);

            // In BlueMap's constructor the two flags are toggleable and hidden by default, so each
            // set can be switched off in the web app and starts shown.
            MarkerSet set = new MarkerSet(say("polis.map.set_territories"), true, false);
            addTerritories(set, registry, dimension, charted);

            MarkerSet zones = new MarkerSet(say("polis.map.set_zones"), true, false);
            // A dimension with no window gives null here, and addZones then draws nothing.
            addZones(zones, level, dimension, charted.windows().get(dimension));

            MarkerSet commonland = new MarkerSet(say("polis.map.set_commons"), true, false);
            // Without commons the set stays empty, and put then removes it from the map.
            addCommons(commonland, reach == null ? List.of() : reach.in(dimension));

            MarkerSet gifts = new MarkerSet(say("polis.map.set_seeps"), true, false);
            addSeeps(gifts, registry, dimension);

            MarkerSet signposts = new MarkerSet(say("polis.map.set_outposts"), true, false);
            addOutposts(signposts, registry, dimension, charted);

            MarkerSet standing = new MarkerSet(say("polis.map.set_wonders"), true, false);
            addWonders(standing, landmarks == null ? List.of() : landmarks.in(dimension));

            // A level that BlueMap does not render is skipped, so its old sets are neither
            // replaced nor removed. The same set objects are shared by every map of the world.
            api.getWorld(level).ifPresent(world -> {
                for (BlueMapMap map : world.getMaps()) {
                    put(map, SET_ID, set);
                    put(map, ZONE_ID, zones);
                    put(map, COMMONS_ID, commonland);
                    put(map, SEEPS_ID, gifts);
                    put(map, OUTPOSTS_ID, signposts);
                    put(map, WONDERS_ID, standing);
                }
            });
        }
    }

    /** Puts a non-empty {@link MarkerSet} on the map, or removes the id when the set has no markers. */
    private static void put(BlueMapMap map, String id, MarkerSet set) {
        // Removing the id instead of storing an empty set clears the markers a previous publish
        // left behind.
        if (set.getMarkers().isEmpty()) {
            map.getMarkerSets().remove(id);
        } else {
            map.getMarkerSets().put(id, set);
        }
    }

    /** Paints the charted (safe) area and the dark frontier around it.
     * Silent when the window is hidden or the charted area cuts nothing off the world. */
    private static void addZones(MarkerSet zones, ServerLevel level, String dimension, Veil.Window chart) {
        if (chart == null || !chart.shown()) {
            return;
        }
        WorldBorder border = level.getWorldBorder();
        double wMinX = border.getMinX();
        double wMaxX = border.getMaxX();
        double wMinZ = border.getMinZ();
        double wMaxZ = border.getMaxZ();
        int sight = chart.sight();
        // An effectively unbounded border is replaced by the charted window widened by the sight range.
        if (wMaxX - wMinX > ZONE_LIMIT || wMaxZ - wMinZ > ZONE_LIMIT) {
            // An unbounded world needs all four bounds and a positive sight, or no zone is drawn
            // at all.
            if (sight <= 0 || chart.minX() == null || chart.maxX() == null
                    || chart.minZ() == null || chart.maxZ() == null) {
                return;
            }
            wMinX = chart.minX() - (double) sight;
            wMaxX = chart.maxX() + 1.0 + sight;
            wMinZ = chart.minZ() - (double) sight;
            wMaxZ = chart.maxZ() + 1.0 + sight;
        }
        // A missing bound falls back to the border, so that side of the safe box runs to the
        // border.
        double minX = Math.max(wMinX, value(chart.minX(), wMinX));
        double maxX = Math.min(wMaxX, value(chart.maxX(), wMaxX));
        double minZ = Math.max(wMinZ, value(chart.minZ(), wMinZ));
        double maxZ = Math.min(wMaxZ, value(chart.maxZ(), wMaxZ));
        if (minX >= maxX || minZ >= maxZ) {
            return;
        }

        // When the charted area covers the whole border there is no frontier to show.
        boolean clipped = minX > wMinX || maxX < wMaxX || minZ > wMinZ || maxZ < wMaxZ;
        if (!clipped) {
            return;
        }

        Shape safe = box(minX, minZ, maxX, maxZ);
        // The dark ring reaches out by the charted size (at least the sight range), kept inside the border.
        double stretchX = Math.max(maxX - minX, sight);
        double stretchZ = Math.max(maxZ - minZ, sight);
        Shape ward = box(Math.max(wMinX, minX - stretchX), Math.max(wMinZ, minZ - stretchZ),
                Math.min(wMaxX, maxX + stretchX), Math.min(wMaxZ, maxZ + stretchZ));

        zones.getMarkers().put("safe", ShapeMarker.builder()
                .label(say("polis.map.safe"))
                .detail("<b>" + say("polis.map.safe") + "</b><br>" + say("polis.map.safe_detail"))
                .shape(safe, ZONE_Y)
                .lineColor(CHARTED_LINE).fillColor(CHARTED_FILL)
                .lineWidth(2)
                .depthTestEnabled(false)
                .build());
        String beyond = say(sight > 0 ? "polis.map.dark_sight" : "polis.map.dark_blind");
        // The safe box is cut out of the ring, so the dark fill never covers the charted area.
        zones.getMarkers().put("dark", ShapeMarker.builder()
                .label(say("polis.map.dark"))
                .detail("<b>" + say("polis.map.dark") + "</b><br>" + say("polis.map.dark_detail")
                        + "<br>" + beyond + "<br>" + say("polis.map.dark_walk_in"))
                .shape(ward, ZONE_Y)
                .holes(safe)
                .lineColor(FRONTIER_LINE).fillColor(FRONTIER_FILL).lineWidth(3)
                .depthTestEnabled(false)
                .build());

        // Band labels and fallen walls beyond the charted edge, kept within the real world border.
        addSight(zones, chart, dimension, sight, new double[] {
                border.getMinX(), border.getMaxX(), border.getMinZ(), border.getMaxZ()},
                (minZ + maxZ) / 2, (minX + maxX) / 2);
    }

    /** Labels each sight band on all four sides of the charted area and, in the overworld,
     * draws the fallen walls east of it that lie within sight. */
    private static void addSight(MarkerSet zones, Veil.Window chart, String dimension, int sight, double[] border,
                                 double midZ, double midX) {
        if (sight <= 0) {
            return;
        }
        // Only bands that start inside the sight range are labelled. The last band's end is
        // clamped to sight, so with a band of 32..96 and sight 64 the label sits 48 blocks out.
        for (int band = 0; band < Veil.bands() && Veil.bandStart(band) < sight; band++) {
            double mid = (Veil.bandStart(band) + Math.min((double) Veil.bandEnd(band), (double) sight)) / 2.0;
            String name = layerName(band);
            if (chart.maxX() != null) {
                // Ids are built from band and side, so each label has its own marker. The +1
                // measures from the east face of block maxX.
                label(zones, "layer:" + band + ":east", name, chart.maxX() + 1.0 + mid, midZ, border,
                        "polis-layer");
            }
            if (chart.minX() != null) {
                label(zones, "layer:" + band + ":west", name, chart.minX() - mid, midZ, border,
                        "polis-layer");
            }
            if (chart.maxZ() != null) {
                label(zones, "layer:" + band + ":south", name, midX, chart.maxZ() + 1.0 + mid, border,
                        "polis-layer");
            }
            if (chart.minZ() != null) {
                label(zones, "layer:" + band + ":north", name, midX, chart.minZ() - mid, border,
                        "polis-layer");
            }
        }
        // Fallen walls are drawn only in the overworld, and only east of a known maxX.
        if (!OVERWORLD.equals(dimension) || chart.maxX() == null) {
            return;
        }
        int[] walls = Veil.fallenWalls();
        for (int wall = 0; wall < walls.length; wall++) {
            // A wall at or beyond the sight range stays hidden. The wall's index also picks its
            // layer name.
            if (walls[wall] >= sight) {
                continue;
            }
            double x = (double) chart.maxX() + walls[wall];
            // Only X is checked here, because the line spans the full Z extent of the border.
            if (x < border[0] || x > border[1]) {
                continue;
            }
            String name = say("polis.map.wall", layerName(wall));
            zones.getMarkers().put("wall:" + wall, LineMarker.builder()
                    .label(name)
                    .detail("<b>" + escape(name) + "</b><br>"
                            + say("polis.map.wall_detail", escape(layerName(wall))))
                    .line(new Line(new Vector3d(x, ZONE_Y, border[2]), new Vector3d(x, ZONE_Y, border[3])))
                    .lineColor(WALL_LINE)
                    .lineWidth(2)
                    .depthTestEnabled(false)
                    .build());
            // The offset moves the wall name off midZ, where the east band labels sit.
            label(zones, "wall:" + wall + ":name", name, x, midZ + WALL_NAME_OFFSET, border, "polis-wall");
        }
    }

    /** Places a text label, unless it would fall outside the world border. */
    private static void label(MarkerSet zones, String id, String text, double x, double z, double[] border,
                              String style) {
        // The bounds are inclusive, so a label exactly on the border is kept.
        if (x < border[0] || x > border[1] || z < border[2] || z > border[3]) {
            return;
        }
        zones.getMarkers().put(id, HtmlMarker.builder()
                .label(text)
                .position(x, ZONE_Y, z)
                .html("<div style=\"white-space:nowrap;font-weight:bold;letter-spacing:0.08em;color:#f1e6d2;"
                        + "text-shadow:0 0 3px #000,0 0 6px #000\">" + escape(text) + "</div>")
                .anchor(new Vector2i(0, 0))
                .styleClasses(style)
                .build());
    }

    /** The name of a sight band from the language file, or a numbered layer name when it has none. */
    private static String layerName(int band) {
        String key = "polis.ui.dark_band_" + band;
        // Fallback layer names count from 1, so band 0 is the first layer.
        return words().has(key) ? words().get(key).getAsString() : say("polis.map.layer", band + 1);
    }

    /** Translated wording, formatted with the given arguments.
     * Falls back to the key itself when the language file lacks it. */
    private static String say(String key, Object... args) {
        // Without arguments the pattern is returned unformatted, so a literal % in it survives.
        String pattern = words().has(key) ? words().get(key).getAsString() : key;
        return args.length == 0 ? pattern : String.format(pattern, args);
    }

    private static JsonObject words;

    /** Loaded once from the bundled English language file. */
    private static JsonObject words() {
        if (words == null) {
            // The empty object is stored before reading, so a missing or broken file is never
            // retried and every key falls back to itself.
            words = new JsonObject();
            try (InputStream in = BlueMapMarkers.class.getResourceAsStream(
                    "/assets/polis/lang/en_us.json")) {
                if (in != null) {
                    words = JsonParser.parseReader(
                            new InputStreamReader(in, StandardCharsets.UTF_8)
                    ).getAsJsonObject();
                }
            } catch (Exception ignored) {
                // An unreadable language file leaves the keys showing.
            }
        }
        return words;
    }

    /** Marks each standing wonder with a named star; the name shows as a hover title. */
    private static void addWonders(MarkerSet set, List<Wonders.Wonder> standing) {
        for (Wonders.Wonder wonder : standing) {
            String name = say(wonder.key());
            // Wonders are drawn at a fixed height of 80, centred on their block by the +0.5.
            set.getMarkers().put("wonder:" + wonder.slug(), HtmlMarker.builder()
                    .label(name)
                    .position(wonder.x() + 0.5, 80, wonder.z() + 0.5)
                    .html("<div title=\"" + say("polis.map.wonder_title", name)
                            + "\" style=\"white-space:nowrap;font-weight:bold;"
                            + "color:#" + String.format("%06x", 0xF6B45C)
                            + ";text-shadow:0 0 3px #000,0 0 6px #000\">&#10022; " + name + "</div>")
                    .anchor(new Vector2i(0, 0))
                    .build());
        }
    }

    /** Outlines each commons area, named or with the generic commons label. */
    private static void addCommons(MarkerSet set, List<Commons.Area> areas) {
        int index = 0;
        for (Commons.Area area : areas) {
            String name = area.name().isEmpty() ? say("polis.map.commons") : area.name();
            // Ids follow list order, so the same area can get a different id when the list order
            // changes.
            set.getMarkers().put("commons:" + index++, ShapeMarker.builder()
                    .label(escape(name))
                    .detail("<b>" + escape(name) + "</b><br>" + say("polis.map.commons_detail"))
                    .shape(box(area.minX(), area.minZ(), area.maxX() + 1.0, area.maxZ() + 1.0), ZONE_Y)
                    .lineColor(colour(0xF2EFE6, 230))
                    .fillColor(colour(0xF2EFE6, 18))
                    .lineWidth(2)
                    .depthTestEnabled(false)
                    .build());
        }
    }

    /**
     * Marks each charted seep as a hex with its name, layer, cap and flow,
     * and each archived cell as a faint unnamed hex showing only its layer.
     */
    private static void addSeeps(MarkerSet set, PolisState registry, String dimension) {
        for (ChartedSeep seep : registry.seeps.values()) {
            if (!seep.dimension.equals(dimension)) {
                continue;
            }
            String name = escape(seep.shown());
            // Cap and flow are taken at publish time and stay as they were until the next publish.
            Throat throat = SeepRegister.throat(seep, System.currentTimeMillis());
            set.getMarkers().put("seep:" + seep.id, ShapeMarker.builder()
                    .label(say("polis.map.seep", name))
                    .detail("<b>" + say("polis.map.seep", name) + "</b><br>"
                            + say("polis.map.seep_detail", escape(layerName(seep.layer)),
                                  throat.weeklyCap(), throat.flowPerHour(), escape(seep.chartedBy)))
                    .shape(hexagon(SeepRule.cell(seep.x, seep.z)), ZONE_Y)
                    .lineColor(colour(0xF2EFE6, 230))
                    .fillColor(colour(0xF2EFE6, 26))
                    .lineWidth(2)
                    .depthTestEnabled(false)
                    .build());
        }
        int index = 0;
        for (String row : SeepRule.archiveRows(registry.seeps, PolisApi.seeps().listed())) {
            // An archive row holds the dimension in field 0, the cell from field 1 on, and the
            // layer in field 4. Rows whose cell cannot be read are skipped.
            String[] field = row.split(";");
            net.lordedex.law.Hex cell = net.lordedex.law.Hex.read(field, 1);
            if (cell == null || !field[0].equals(dimension)) {
                continue;
            }
            set.getMarkers().put("archive:" + index++, ShapeMarker.builder()
                    .label(say("polis.map.archive"))
                    .detail("<b>" + say("polis.map.archive") + "</b><br>"
                            + say("polis.map.archive_detail", escape(layerName(parseLayer(field)))))
                    .shape(hexagon(cell), ZONE_Y)
                    .lineColor(colour(0xA6A196, 170))
                    .fillColor(colour(0xA6A196, 12))
                    .lineWidth(1)
                    .depthTestEnabled(false)
                    .build());
        }
    }

    /** Marks each open public outpost in this dimension, unless the dimension is charted elsewhere or hidden. */
    private static void addOutposts(MarkerSet set, PolisState registry, String dimension, Veil charted) {
        Veil.Window window = charted.windows().get(dimension);
        // A null window means the dimension has no chart of its own, and its outposts are still
        // drawn.
        if (charted.elsewhere(dimension) || (window != null && !window.shown())) {
            return;
        }
        for (Outpost outpost : PolisApi.publicOutposts()) {
            if (!outpost.open() || !outpost.dimension().equals(dimension)) {
                continue;
            }
            String party = escape(partyName(registry, outpost.party()));
            // The party name is already escaped, so it is not escaped a second time.
            String name = outpost.name().isBlank() ? party : escape(Naming.clean(outpost.name()));
            String condition = say(outpost.state() == 0 ? "polis.map.outpost_clean" : "polis.map.outpost_cold");
            String asOf = outpost.asOf() > 0L
                    ? " " + say("polis.map.outpost_as_of", WellLogRule.stamp(outpost.asOf())) : "";
            // The id is built from the block position, so two outposts on one block keep only the
            // last.
            set.getMarkers().put("outpost:" + outpost.x() + "," + outpost.y() + "," + outpost.z(),
                    HtmlMarker.builder()
                    .label(say("polis.map.outpost", name))
                    .position(outpost.x() + 0.5, outpost.y(), outpost.z() + 0.5)
                    .html("<div title=\"" + say("polis.map.outpost_title", name, party, condition) + asOf
                            + "\" style=\"white-space:nowrap;font-weight:bold;"
                            + "color:#" + String.format("%06x", outpost.state() == 0 ? 0x7CC7EF : 0xA6A196)
                            + ";text-shadow:0 0 3px #000,0 0 6px #000\">&#9873; " + name + "</div>")
                    .anchor(new Vector2i(0, 0))
                    .build());
        }
    }

    /** The group's or player's name for a party, or a short id prefix when neither is known. */
    private static String partyName(PolisState registry, UUID party) {
        // A null party yields an empty name and not an id prefix.
        if (party == null) {
            return "";
        }
        Group body = registry.groups.get(party);
        if (body != null) {
            return Naming.clean(body.name());
        }
        TrustProfile profile = registry.profiles.get(party);
        return profile != null && profile.name() != null ? Naming.clean(profile.name())
                : party.toString().substring(0, ID_PREFIX);
    }

    /** The layer field of an archive row, or zero when it is missing or not a number. */
    private static int parseLayer(String[] field) {
        try {
            // A row too short to have a layer, or one with a non-numeric layer, counts as layer 0.
            return Integer.parseInt(field[4]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {
            return 0;
        }
    }

    /** The cell's own hexagonal outline. */
    private static Shape hexagon(net.lordedex.law.Hex cell) {
        double[][] corners = cell.corners();
        Vector2d[] ring = new Vector2d[corners.length];
        for (int i = 0; i < corners.length; i++) {
            ring[i] = new Vector2d(corners[i][0], corners[i][1]);
        }
        return new Shape(ring);
    }

    private static double value(Integer bound, double fallback) {
        return bound == null ? fallback : bound;
    }

    /** An axis-aligned rectangle as a closed shape. */
    private static Shape box(double minX, double minZ, double maxX, double maxZ) {
        return new Shape(
                new Vector2d(minX, minZ),
                new Vector2d(maxX, minZ),
                new Vector2d(maxX, maxZ),
                new Vector2d(minX, maxZ));
    }

    private static void addTerritories(MarkerSet set, PolisState registry, String dimension, Veil veil) {
        // Grouped by holder: homesteads and cities are keyed apart even for the same owner.
        Map<String, List<Title>> byHolding = new LinkedHashMap<>();
        Map<String, Set<Long>> chunksByHolding = new LinkedHashMap<>();
        for (Title title : registry.titles.values()) {
            if (!title.dimension().equals(dimension)) {
                continue;
            }
            String house = (title.homestead() ? "home:" : "city:") + title.owner();
            byHolding.computeIfAbsent(house, k -> new ArrayList<>()).add(title);
            // Every title counts towards the detail totals, but only chunks the veil draws are
            // outlined. A holding with no drawn chunk gets no marker.
            if (veil.drawsChunk(dimension, title.chunkX(), title.chunkZ())) {
                chunksByHolding.computeIfAbsent(house, k -> new HashSet<>())
                        .add(Contour.key(title.chunkX(), title.chunkZ()));
            }
        }

        for (var entry : byHolding.entrySet()) {
            List<Title> titles = entry.getValue();
            Set<Long> chunks = chunksByHolding.get(entry.getKey());
            // Nothing charted, nothing drawn.
            if (chunks == null) {
                continue;
            }

            List<Contour.Ring> rings = Contour.trace(chunks);
            // Every hole of the holding is cut from each of its outer rings.
            List<Shape> holes = new ArrayList<>();
            for (Contour.Ring ring : rings) {
                if (ring.hole()) {
                    holes.add(shapeOf(ring));
                }
            }
            int index = 0;
            for (Contour.Ring ring : rings) {
                if (ring.hole()) {
                    continue;
                }
                // The list is never empty, because a holding exists only after a title was added.
                // The first title sets the label and colours for all rings.
                Title sample = titles.get(0);
                ExtrudeMarker marker = ExtrudeMarker.builder()
                        .label(escape(sample.ownerName()))
                        .detail(detail(sample, titles))
                        .shape(shapeOf(ring), FLOOR, CEILING)
                        .holes(holes.toArray(new Shape[0]))
                        .lineColor(lineOf(sample))
                        .fillColor(colourOf(sample, 70))
                        .lineWidth(2)
                        .depthTestEnabled(false)
                        .build();
                // Example ids are home:<owner>:0 and city:<owner>:1, one for each outer ring.
                set.getMarkers().put(entry.getKey() + ":" + index++, marker);
            }
        }
    }

    private static Shape shapeOf(Contour.Ring ring) {
        List<Vector2d> points = new ArrayList<>(ring.points().size());
        for (int[] corner : ring.points()) {
            points.add(new Vector2d(corner[0], corner[1]));
        }
        return new Shape(points);
    }

    private static String detail(Title sample, List<Title> titles) {
        int forSale = 0;
        int debt = 0;
        for (Title title : titles) {
            if (title.forSale()) {
                forSale++;
            }
            debt += title.debt();
        }
        StringBuilder text = new StringBuilder()
                .append("<b>").append(escape(sample.ownerName())).append("</b><br>");
        text.append(say(sample.homestead() ? "polis.map.homestead" : "polis.map.city")).append("<br>");
        text.append(say("polis.map.chunks", titles.size())).append("<br>");
        // Only cities show a tax line.
        if (!sample.homestead()) {
            text.append(say("polis.map.tax", taxFor(titles.size()), 30L)).append("<br>");
        }
        if (forSale > 0) {
            text.append(say("polis.map.for_sale", forSale)).append("<br>");
        }
        if (debt > 0) {
            text.append(say("polis.map.owed", debt)).append("<br>");
        }
        return text.toString();
    }

    /**
     * The tax for a holding of the given size, summed chunk by chunk through {@link LandService#taxFor}
     * at the current currency index.
     */
    private static int taxFor(int chunks) {
        int total = 0;
        int index = index();
        // Tax depends on each chunk's position in the holding, so the total comes from the count
        // alone. Example: three chunks sum positions 0, 1 and 2.
        for (int position = 0; position < chunks; position++) {
            total += LandService.taxFor(position, index);
        }
        return total;
    }

    private static int index() {
        // This reads the installed state and not the registry passed to publish. Before install it
        // uses index 1.
        return state == null ? 1 : Currency.index(state.standard());
    }

    private static Color colourOf(Title title, int alpha) {
        return colour(title.derelict() ? 0xF6B45C : 0x5ED3AE, alpha);
    }

    /** A holding for sale, unless derelict, gets a pale outline. */
    private static Color lineOf(Title title) {
        // A derelict holding keeps its amber outline even while for sale.
        if (title.forSale() && !title.derelict()) {
            return colour(0xF2EFE6, 255);
        }
        return colourOf(title, 255);
    }

    private static Color colour(int rgb, int alpha) {
        // Example: 0x5ED3AE unpacks to 94, 211 and 174. An alpha of 70 becomes 70/255, about 0.27.
        return new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha / 255f);
    }

    /** Escapes the characters that would otherwise be read as HTML markup, attribute quotes or character references. */
    private static String escape(String text) {
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
