package net.lordedex.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.lordedex.PolisMod;
import net.lordedex.client.screen.MapTiles;
import net.lordedex.server.Naming;

/** The personal vault's map of durable pins, plus one clearable death marker. */
public final class Pins {
    /** One marked place. The dimension is its, so pins never paint over the
     *  wrong country. */
    public record Pin(String name, String dimension, int blockX, int blockZ,
                      long at, boolean death, int colour) {
        /** Whether the pin wears a chosen colour. */
        public boolean coloured() {
            // Zero is the only uncoloured value, because chosen() always sets the alpha byte on a
            // picked colour.
            return colour != 0;
        }
    }

    /** Lift a chosen RGB colour to the opaque argb a pin is drawn with, so no caller
     *  has to remember to set the alpha byte. */
    public static int chosen(int rgb) {
        // & binds before |, so this is 0xFF000000 | (rgb & 0xFFFFFF). For example, 0x12AB34CD
        // becomes 0xFFAB34CD, and 0 becomes 0xFF000000, opaque black. A chosen colour is therefore
        // never stored as 0.
        return 0xFF000000 | rgb & 0xFFFFFF;
    }

    /** The most pins kept. */
    public static final int MOST = 64;

    /** The longest name a pin keeps. */
    public static final int MAX_NAME = 24;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final List<Pin> pins = new ArrayList<>();
    private static Path file;
    private static long revision;

    private Pins() {}

    private static List<Pin> here = List.of();
    /**
     * -1 never equals the revision, which starts at 0 and only grows, so the first call to here()
     * always builds.
     */
    private static long hereAt = -1;
    private static String hereIn = "";

    /** A counter bumped on every change, so the map can rebuild its markers only
     *  when there is something new to build. */
    public static long revision() {
        return revision;
    }

    /** The pins of the dimension being looked at, ready for the map to draw.
     *  Cached against the revision and the dimension both, so the pages can ask
     *  every frame without filtering the whole belt again.*/
    public static List<Pin> here() {
        // Settle first. A world change clears the list and bumps the revision, and that must show
        // before the cache is checked.
        settle();
        String dimension = ClientState.dimension();
        if (revision == hereAt && dimension.equals(hereIn)) {
            return here;
        }
        List<Pin> mine = new ArrayList<>();
        for (Pin pin : pins) {
            if (pin.dimension().equals(dimension)) {
                mine.add(pin);
            }
        }
        // An unmodifiable copy, so the cached list can go to every caller without one of them
        // altering it.
        here = List.copyOf(mine);
        hereAt = revision;
        hereIn = dimension;
        return here;
    }

    public static List<Pin> all() {
        settle();
        // A copy, so callers cannot alter the kept list and it never changes under them.
        return List.copyOf(pins);
    }

    public static boolean full() {
        settle();
        return pins.size() >= MOST;
    }

    /** Pin a place under a name. Returns whether it fit. A pin already at the
     *  same place in this dimension is replaced; the death marker stays. */
    public static boolean add(String name, int blockX, int blockZ) {
        return add(name, blockX, blockZ, 0);
    }

    /** Pin a place under a name, in a chosen {@code colour} (rgb, or 0 for
     *  none). Returns whether it fit. */
    public static boolean add(String name, int blockX, int blockZ, int colour) {
        settle();
        String called = Naming.clean(name, MAX_NAME);
        if (called.isEmpty()) {
            // A name that cleans to nothing falls back to the coordinates, for example "120, -45".
            called = blockX + ", " + blockZ;
        }
        String dimension = ClientState.dimension();
        // The same-place pin goes before the size check, so re-pinning an occupied spot still fits
        // when the belt is full. The death marker is never matched here.
        pins.removeIf(pin -> !pin.death() && pin.dimension().equals(dimension)
            && pin.blockX() == blockX && pin.blockZ() == blockZ);
        if (pins.size() >= MOST) {
            return false;
        }
        pins.add(new Pin(called, dimension, blockX, blockZ, System.currentTimeMillis(), false,
            colour == 0 ? 0 : chosen(colour)));
        changed();
        return true;
    }

    /** Change a pin in place, keeping its place and its time. Returns the pin
     *  as kept, so the open menu can carry straight on. */
    public static Pin edit(Pin pin, String name, int colour) {
        settle();
        // indexOf matches by record equality, every field included. A pin edited or removed since
        // the caller took it is not found, and null comes back, as it does for the death marker.
        int index = pins.indexOf(pin);
        if (index < 0 || pin.death()) {
            return null;
        }
        String called = Naming.clean(name, MAX_NAME);
        if (called.isEmpty()) {
            // An empty name keeps the old one. Colour 0 clears the colour.
            called = pin.name();
        }
        Pin edited = new Pin(called, pin.dimension(), pin.blockX(), pin.blockZ(),
            pin.at(), false, colour == 0 ? 0 : chosen(colour));
        pins.set(index, edited);
        changed();
        return edited;
    }

    /** Set the death marker at the place she fell, replacing any kept earlier:
     *  it is an alert to go fetch, not a thing to gather. */
    public static void died(int blockX, int blockZ) {
        settle();
        // At most one death marker is kept. It is added even when MOST pins are already held,
        // since the size check lives only in add.
        pins.removeIf(Pin::death);
        pins.add(new Pin("", ClientState.dimension(), blockX, blockZ, System.currentTimeMillis(), true, 0));
        changed();
    }

    public static void remove(Pin pin) {
        settle();
        if (pins.remove(pin)) {
            changed();
        }
    }

    /** Save the pins, then drop them and their file, so the next world loads its own. */
    public static void forget() {
        // Save before clearing, so the leaving world's pins are written to its own file. With file
        // null, the next settle treats any folder as new.
        save();
        pins.clear();
        file = null;
        // Bump the revision so here() drops its cached list.
        revision++;
    }

    private static void changed() {
        revision++;
        // Every change rewrites the whole file.
        save();
    }

    private static void settle() {
        Path folder = MapTiles.worldFolder();
        // With no world folder yet, whatever is held stays and nothing loads.
        if (folder == null) {
            return;
        }
        Path wanted = folder.resolve("pins.json");
        if (wanted.equals(file)) {
            return;
        }
        if (file != null) {
            // Write the old world's pins to their file before the list is cleared for the new one.
            save();
        }
        file = wanted;
        pins.clear();
        // Bumped even when no file exists, so the old world's cached pins are dropped.
        revision++;
        if (!Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            List<Pin> read = GSON.fromJson(reader, new TypeToken<List<Pin>>() { }.getType());
            if (read != null) {
                for (Pin pin : read) {
                    // Entries without a dimension or name are skipped, since here() and add call
                    // equals on the dimension.
                    if (pin != null && pin.dimension() != null && pin.name() != null) {
                        pins.add(pin);
                    }
                }
            }
        } catch (IOException | JsonSyntaxException unreadable) {
            PolisMod.LOGGER.warn("Polis: could not read {}", file);
            // Clear again, so a file that fails partway leaves an empty belt rather than a
            // half-read one.
            pins.clear();
        }
    }

    private static void save() {
        if (file == null) {
            return;
        }
        try {
            // The world folder may not exist yet.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(pins, writer);
            }
        } catch (IOException failed) {
            // A failed write is only logged. The pins in memory stay as they were.
            PolisMod.LOGGER.warn("Polis: could not write {}", file);
        }
    }

    private static boolean wasDead;

    /** Leave the death marker on the ground on the rising edge of the player
     *  being dead or dying. Called from the client tick. */
    public static void watch() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            // With no player there is no edge to track. Resetting here means a player who joins
            // already dead still leaves a marker.
            wasDead = false;
            return;
        }
        boolean dead = client.player.isDeadOrDying();
        // Only the tick that turns dead sets the marker. Later ticks spent dying do not move it.
        if (dead && !wasDead) {
            died(client.player.getBlockX(), client.player.getBlockZ());
        }
        wasDead = dead;
    }
}
