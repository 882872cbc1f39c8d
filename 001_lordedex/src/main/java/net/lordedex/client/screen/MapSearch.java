package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.api.Outpost;
import net.lordedex.client.ClientState;
import net.lordedex.client.Pins;
import net.lordedex.land.Title;

/**
 * What the map's search box finds: typed coordinates, named parcels, holders,
 * pins and outposts, in the order it shows them.
 */
final class MapSearch {

    private MapSearch() {}

    /** What a result points at. */
    enum Kind {
        /** Coordinates typed into the box. */
        SPOT,
        /** A named parcel. */
        PLACE,
        /** Everything one holder owns. */
        HOLDER,
        /** A pin. */
        MARK,
        /** An outpost in this dimension. */
        OUTPOST
    }

    /** One answer, in the words the box shows. */
    record Found(Kind kind, String label, String note, int blockX, int blockZ, boolean whole, int colour) {
    }

    /** The most rows returned. */
    static final int MOST = 6;

    /**
     * Every result whose label contains the typed text, typed coordinates
     * first, then labels that start with it, then shorter labels.
     */
    static List<Found> look(String sought) {
        String seek = sought == null ? "" : sought.trim();
        if (seek.isEmpty()) return List.of();
        String needle = seek.toLowerCase(Locale.ROOT);

        List<Found> found = new ArrayList<>();

        Found spot = coordinates(seek);
        if (spot != null) found.add(spot);

        for (Found place : index()) {
            if (place.label().toLowerCase(Locale.ROOT).contains(needle)) found.add(place);
        }
        for (Pins.Pin pin : Pins.here()) {
            if (pin.death() || !pin.name().toLowerCase(Locale.ROOT).contains(needle)) continue;
            found.add(new Found(Kind.MARK, pin.name(), I18n.get("polis.ui.find_mark"),
                    pin.blockX(), pin.blockZ(), false, LandPane.markColour(pin)));
        }
        String here = ClientState.dimension();
        for (Outpost outpost : ClientState.outposts()) {
            String name = ClientState.outpostLabel(outpost);
            if (!outpost.dimension().equals(here)) continue;
            if (!name.toLowerCase(Locale.ROOT).contains(needle)) continue;
            found.add(new Found(Kind.OUTPOST, name, I18n.get("polis.ui.find_outpost",
                    LandPane.outpostWords(outpost)),
                    outpost.x(), outpost.z(), false,
                    outpost.state() == 0 ? 0xFF7CC7EF : 0xFFA6A196));
        }

        found.sort(Comparator
                .comparingInt((Found f) -> rank(f, needle))
                .thenComparingInt(f -> f.label().length())
                .thenComparing(Found::label));
        return found.size() <= MOST ? found : found.subList(0, MOST);
    }

    /** Coordinates first, then labels starting with the text, then the rest. */
    private static int rank(Found found, String needle) {
        if (found.kind() == Kind.SPOT) return 0;
        return found.label().toLowerCase(Locale.ROOT).startsWith(needle) ? 1 : 2;
    }

    private static Found coordinates(String seek) {
        String[] parts = seek.replace(',', ' ').trim().split("\\s+");
        if (parts.length != 2) return null;
        try {
            int x = Integer.parseInt(parts[0]), z = Integer.parseInt(parts[1]);
            return new Found(Kind.SPOT, x + ", " + z,
                    I18n.get("polis.ui.find_spot"), x, z, false, 0xFFF2EFE6);
        } catch (NumberFormatException no) {
            return null;
        }
    }

    /**
     * Parcels and holders, rebuilt only when the titles change rather than on
     * every search.
     */
    private static List<Found> index = List.of();
    private static long indexAt = -1;

    private static List<Found> index() {
        long seen = ClientState.titleRevision();
        if (seen == indexAt) return index;
        indexAt = seen;

        Map<String, List<Title>> places = new LinkedHashMap<>();
        Map<UUID, List<Title>> holdings = new LinkedHashMap<>();
        for (Title title : ClientState.here()) {
            if (title.owner() == null) continue;
            holdings.computeIfAbsent(title.owner(), k -> new ArrayList<>()).add(title);
            if (!title.parcel().isEmpty())
                places.computeIfAbsent(title.owner() + "\u0000" + title.parcel(), k -> new ArrayList<>()).add(title);
        }

        List<Found> out = new ArrayList<>();
        for (List<Title> chunks : places.values()) {
            Title middle = middleOf(chunks);
            out.add(new Found(Kind.PLACE, middle.parcel(),
                    Plural.get("polis.ui.find_place", chunks.size(), middle.ownerName(), chunks.size()),
                    middle.blockX(), middle.blockZ(), true, holderColour(middle)));
        }
        for (List<Title> chunks : holdings.values()) {
            Title middle = middleOf(chunks);
            out.add(new Found(Kind.HOLDER, middle.ownerName(),
                    Plural.get("polis.ui.find_holder", chunks.size()),
                    middle.blockX(), middle.blockZ(), true, holderColour(middle)));
        }
        index = List.copyOf(out);
        return index;
    }

    /** The owned chunk nearest the centre of the group. */
    static Title middleOf(List<Title> chunks) {
        double sumX = 0, sumZ = 0;
        for (Title title : chunks) {
            sumX += title.chunkX();
            sumZ += title.chunkZ();
        }
        double cx = sumX / chunks.size(), cz = sumZ / chunks.size();
        Title best = chunks.get(0);
        double bestDistance = Double.MAX_VALUE;
        for (Title title : chunks) {
            double dx = title.chunkX() - cx, dz = title.chunkZ() - cz;
            if (dx * dx + dz * dz < bestDistance) {
                bestDistance = dx * dx + dz * dz;
                best = title;
            }
        }
        return best;
    }

    private static int holderColour(Title title) {
        return ClientState.bindable(title) ? 0xFF5ED3AE : 0xFF7B786F;
    }
}
