package net.lordedex.client.screen;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/**
 * The explored world seen from above, cut at the slice the player stands at.
 *
 * <p>Level 0 holds the surveyed regions; each level above folds four tiles of
 * the level below into one. Images are PNG on disk, kept across sessions.
 */
public final class MapTiles {

    public static final int SAMPLES = 16;

    /** Chunks along each side of a region. */
    public static final int REGION = 32;

    /** Pixels along each side of a region or tile image. */
    public static final int REGION_PIXELS = REGION * SAMPLES;

    /** Zoom levels; level 0 is the surveyed regions themselves. */
    public static final int LEVELS = 7;

    /** Children along each side folded into one tile of the level above. */
    public static final int FAN = 2;

    /** Side of the older, smaller region images, still read and scaled up. */
    private static final int OLD_REGION_PIXELS = 128;

    /** Past this age a sampled chunk is sampled again. */
    private static final long STALE_MILLIS = 60_000L;

    /** Regions held in memory; each holds a megabyte of pixels. */
    private static final int RESIDENT_REGIONS = 32;

    /** Up-tiles held in memory. */
    private static final int RESIDENT_TILES = 40;

    /** Image reads allowed to start this pass. */
    private static int loadBudget;

    /** The slice before it has been settled. */
    private static final short UNKNOWN_SLICE = Short.MIN_VALUE;

    /** The slice of a dimension without a ceiling. */
    private static final short OPEN_SKY = 32767;

    /** How far the player's height may stray from the held slice before it moves. */
    private static final int SLICE_SLACK = 8;

    /** The height the map is cut at. */
    private static short slice = UNKNOWN_SLICE;

    /** A tile corner not folded in yet. */
    private static final long UNFOLDED = -1L;

    /** A tile corner with nothing known beneath it. */
    private static final long UNWALKED = -2L;

    /** A tile corner that came off the disk with its tile's image. */
    private static final long FROM_DISK = -3L;

    /** Bumped on every change to what the map shows. */
    private static long revision;

    /** Gives every new region or tile a revision range of its own. */
    private static long births;

    private static long born() {
        // Each new region or tile gets its own high 32 bits, and its revision++ bumps only count
        // in the low bits. The first birth is 1 << 32 = 4294967296 and the second is 8589934592. A
        // region evicted and later made again therefore never matches a foldedAt stamped for the
        // old object. These values are also positive, so they never equal the negative corner
        // markers.
        return ++births << 32;
    }

    private static short[] blankSlices() {
        short[] slice = new short[REGION * REGION];
        java.util.Arrays.fill(slice, UNKNOWN_SLICE);
        return slice;
    }

    private static boolean known(int level, int regionX, int regionZ) {
        return KNOWN.get(level).contains(regionKey(regionX, regionZ));
    }

    private static final class Region {

        /** Pixel colours as the image holds them; zero alpha means nothing surveyed there. */
        final int[] pixels = new int[REGION_PIXELS * REGION_PIXELS];

        /** When each cell's sample was last made; zero means never walked. */
        final long[] sampledAt = new long[REGION * REGION];

        /** The slice each cell was sampled at. */
        final short[] sliceAt = blankSlices();

        boolean dirty;

        /** When this region was last used. */
        long touched;

        /** How many cells hold a sample. */
        int surveyed;

        /** Serial of this region's content. */
        long revision = born();

        void surveyed(int cell, long now) {
            // Only the first nonzero stamp counts; a stamp of zero never counts.
            if (sampledAt[cell] == 0L && now != 0L) surveyed++;
            sampledAt[cell] = now;
        }
    }

    /** A zoomed-out tile, folded from the four tiles below it. */
    private static final class Tile {

        final int[] pixels = new int[REGION_PIXELS * REGION_PIXELS];

        /** The revision each corner was folded at, so an update re-folds one. */
        final long[] foldedAt = new long[FAN * FAN];

        /** Surveyed chunks under each corner. */
        final int[] walked = new int[FAN * FAN];

        boolean dirty;

        /** Serial of this tile's content. */
        long revision = born();

        /** When this tile was last used. */
        long touched;

        Tile(long marker) {
            java.util.Arrays.fill(foldedAt, marker);
        }

        /** Surveyed chunks under this tile. */
        int walked() {
            int sum = 0;
            for (int count : walked) sum += count;
            return sum;
        }

        boolean whole() {
            // UNWALKED and FROM_DISK corners count as done.
            for (long at : foldedAt) if (at == UNFOLDED) return false;
            return true;
        }
    }

    private record TileKey(int level, int x, int z) {}

    /** Regions and up-tiles held in memory. */
    private static final Map<Long, Region> RESIDENT = new java.util.HashMap<>();
    private static final Map<TileKey, Tile> TILES = new java.util.HashMap<>();

    /** Keys known to hold imagery, per level. */
    private static final java.util.List<java.util.Set<Long>> KNOWN = new java.util.ArrayList<>();
    static { for (int level = 0; level < LEVELS; level++) KNOWN.add(new java.util.HashSet<>()); }

    private static final java.util.Map<Path, java.util.concurrent.CompletableFuture<int[]>> READING = new java.util.HashMap<>();
    private static final java.util.Map<Path, Integer> WRITING = new java.util.concurrent.ConcurrentHashMap<>();
    private static final int[] ABSENT = new int[0];

    private static String world = "", dimension = "";
    private static Path folder;
    private static Path worldFolder;
    private static Object lastKey;
    private static final int EXAMINE_PER_TICK = 96;
    private static final int SAMPLE_PER_TICK = 2;
    private static final long FLUSH_MILLIS = 20_000L;
    private static int sweep;
    private static long lastFlush;

    /** What {@link #drawnAgainst} holds before the marker has been read. */
    private static final int UNREAD = -1;

    /** File beside the images holding the reground serial they were last cleaned against. */
    private static final String REGROUND_FILE = "reground";

    /** -1 marks not yet read from disk for the current world. */
    private static int drawnAgainst = UNREAD;

    /** No ground found; terrain height can be negative. */
    public static final int NOTHING = Integer.MIN_VALUE;

    private MapTiles() {}

    public static long revision() {
        return revision;
    }

    /**
     * Start a pass: bound the image reads it may start, settle the slice and
     * drop the images a changed veil now darkens.
     */
    public static void beginPass(int reads) {
        loadBudget = reads;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level != null) { settleSlice(minecraft, level); regrow(minecraft, level); }
    }

    /** Hold the slice steady, moving it only when the player strays past the slack. */
    private static void settleSlice(Minecraft minecraft, ClientLevel level) {
        // Only dimensions with a ceiling are cut at the player's height.
        if (!level.dimensionType().hasCeiling()) {
            slice = OPEN_SKY;
            return;
        }
        LocalPlayer player = minecraft.player;
        // Without a player, the bottom of the world is used.
        int at = player == null ? level.getMinBuildHeight() : Mth.floor(player.getY());
        // The slice moves only on a stray of more than SLICE_SLACK. Held at 64, the player may
        // reach 72 without a move, and 73 moves it.
        if (slice == OPEN_SKY || slice == UNKNOWN_SLICE
                || Math.abs(at - slice) > SLICE_SLACK) {
            // The slice is clamped into the build range before the narrowing cast.
            slice = (short) Mth.clamp(at, level.getMinBuildHeight(), level.getMaxBuildHeight() - 1);
        }
    }

    /** The lower of the world ceiling and the held slice. */
    public static int ceiling(ClientLevel level) {
        // An unsettled or open slice means the full world height.
        return slice == OPEN_SKY || slice == UNKNOWN_SLICE
                ? level.getMaxBuildHeight() - 1 : Math.min(level.getMaxBuildHeight() - 1, slice);
    }

    /** Whether the map is cut at the player's height rather than open to the sky. */
    public static boolean sliced() {
        return slice != OPEN_SKY && slice != UNKNOWN_SLICE;
    }

    /** The held slice, unclamped. */
    public static int sliceY() {
        return slice;
    }

    /** Blocks one pixel floors to at {@code level}. */
    public static int blocksPerPixel(int level) {
        return 1 << level;
    }

    /** Chunks one side of a tile at {@code level} covers. */
    public static int chunksPerTile(int level) {
        return REGION * blocksPerPixel(level);
    }

    /** Sample one chunk into its region when it is unsampled, stale or cut at another slice. */
    private static boolean chunk(int chunkX, int chunkZ) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) return false;
        // Shifting right by 5 divides by REGION = 32 and floors for negatives, so chunk -1 lands
        // in region -1 and not region 0.
        Region region = regionAt(chunkX >> 5, chunkZ >> 5);
        if (region == null) return false;
        // Masking yields 0..31 even for negative chunks; chunk -1 sits at origin 31.
        int originX = chunkX & (REGION - 1);
        int originZ = chunkZ & (REGION - 1);
        int cell = originZ * REGION + originX;
        long now = Anim.now();
        boolean sampled = region.sampledAt[cell] != 0L;
        // A cell is sampled again when it was never walked, when it is older than STALE_MILLIS, or
        // when it was cut at another slice. A cell read off disk is stamped 1 and its slice is
        // still UNKNOWN_SLICE, so it always qualifies.
        boolean reground = !sampled
                || now - region.sampledAt[cell] > STALE_MILLIS
                || region.sliceAt[cell] != slice;
        if (!reground || !level.hasChunk(chunkX, chunkZ)) return false;
        if (!sample(level, chunkX, chunkZ, region, originX, originZ)) return false;
        region.sliceAt[cell] = slice;
        region.surveyed(cell, now);
        region.dirty = true;
        region.revision++;
        revision++;
        // Mark the region and every tile above it as holding imagery.
        known(chunkX >> 5, chunkZ >> 5);
        return true;
    }

    /** The region a chunk is sampled into, created if need be; null while it is still being read. */
    private static Region regionAt(int regionX, int regionZ) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || !settle(minecraft, level)) return null;
        return resident(regionX, regionZ, true);
    }

    /** The pixels of a tile at {@code level}, or null while there are none to show. */
    public static int[] pixels(int level, int regionX, int regionZ) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel world = minecraft.level;
        if (world == null || !settle(minecraft, world)) return null;
        if (level == 0) {
            Region region = resident(regionX, regionZ, false);
            // The live array is returned, and sampling keeps drawing into it.
            return region == null || region.surveyed == 0 ? null : region.pixels;
        }
        if (!known(level, regionX, regionZ)) return null;
        Tile tile = residentTile(level, regionX, regionZ);
        if (tile == null) return null;
        foldIn(level, regionX, regionZ, tile);
        return tile.walked() == 0 ? null : tile.pixels;
    }

    /** The content serial of a tile in memory, or -1 when it is not. */
    public static long revisionOf(int level, int regionX, int regionZ) {
        if (level == 0) {
            Region region = RESIDENT.get(regionKey(regionX, regionZ));
            // Born revisions are at least 2^32, so -1 never collides with a real one.
            return region == null ? -1L : region.revision;
        }
        Tile tile = TILES.get(new TileKey(level, regionX, regionZ));
        return tile == null ? -1L : tile.revision;
    }

    /** Surveyed chunks under a tile in memory. */
    public static int walked(int level, int regionX, int regionZ) {
        if (level == 0) {
            Region region = RESIDENT.get(regionKey(regionX, regionZ));
            return region == null ? 0 : region.surveyed;
        }
        Tile tile = TILES.get(new TileKey(level, regionX, regionZ));
        return tile == null ? 0 : tile.walked();
    }

    /** Surveyed chunks of a resident region within a chunk rectangle. */
    public static int surveyedIn(int regionX, int regionZ, int fromX, int fromZ, int toX, int toZ) {
        Region region = RESIDENT.get(regionKey(regionX, regionZ));
        if (region == null) return 0;
        int sampled = 0;
        for (int z = fromZ; z <= toZ; z++) {
            // Coordinates are chunk coordinates, both ends inclusive, masked into this region's
            // cells.
            int row = (z & (REGION - 1)) * REGION;
            for (int x = fromX; x <= toX; x++) {
                if (region.sampledAt[row + (x & (REGION - 1))] != 0L) sampled++;
            }
        }
        return sampled;
    }

    /** Survey a bounded sweep of chunks around the player. */
    public static void survey() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null) {
            sweep = 0;
            return;
        }
        // A player who may not survey only writes out what is already held.
        if (!net.lordedex.api.PolisApi.maySurvey(minecraft.player)) {
            flushOnClock();
            return;
        }
        // This settles the slice and allows one image read for this tick.
        beginPass(1);
        int centerX = minecraft.player.chunkPosition().x;
        int centerZ = minecraft.player.chunkPosition().z;
        // The radius is never below 2, giving a 5 × 5 square at least.
        int radius = Math.max(2, minecraft.options.getEffectiveRenderDistance() - 1);
        int side = radius * 2 + 1;
        int total = side * side;
        // Examine many loaded chunks, but sample only a few of them each tick.
        int taken = 0;
        for (int examined = 0; examined < EXAMINE_PER_TICK && taken < SAMPLE_PER_TICK; examined++) {
            // The sweep resumes across ticks. A wrap, or a render distance that shrank under it,
            // restarts it at the corner and ends this tick's pass.
            if (sweep >= total) { sweep = 0; break; }
            // Row-major from the northwest corner. With radius 2 the side is 5, so sweep 7 gives
            // dx = 0 and dz = -1.
            int dx = sweep % side - radius;
            int dz = sweep / side - radius;
            sweep++;
            int chunkX = centerX + dx;
            int chunkZ = centerZ + dz;
            // Unloaded chunks still use up one of the EXAMINE_PER_TICK steps.
            if (!level.hasChunk(chunkX, chunkZ)) continue;
            if (chunk(chunkX, chunkZ)) taken++;
        }
        flushOnClock();
    }

    /** Write dirty tiles through at a fixed interval during gameplay. */
    private static void flushOnClock() {
        long now = Anim.now();
        if (now - lastFlush > FLUSH_MILLIS) {
            lastFlush = now;
            flush();
        }
    }

    /** Write every dirty region and tile to disk. */
    public static void flush() {
        if (folder == null) return;
        // Regions go first so their folds land in resident tiles before those tiles are stored.
        // above() never adds or removes map entries, so neither loop changes the map it walks.
        for (java.util.Map.Entry<Long, Region> entry : RESIDENT.entrySet()) {
            store(entry.getKey(), entry.getValue());
        }
        for (java.util.Map.Entry<TileKey, Tile> entry : TILES.entrySet()) {
            storeTile(entry.getKey(), entry.getValue());
        }
    }

    private static boolean settle(Minecraft minecraft, ClientLevel level) {
        Object key = level.dimension();
        // This is a reference comparison on the dimension key; a match skips the name checks
        // entirely.
        if (key == lastKey && folder != null) return true;
        lastKey = key;
        String nextWorld = worldName(minecraft);
        String nextDimension = level.dimension().location().toString()
                .replace(':', '.').replace('/', '.');
        if (nextWorld.equals(world) && nextDimension.equals(dimension)) {
            // A different key object for the same world and dimension keeps memory as it is.
            return folder != null;
        }
        // Persist the old view before memory changes identity.
        flush();
        RESIDENT.clear();
        TILES.clear();
        READING.clear();
        for (java.util.Set<Long> known : KNOWN) known.clear();
        net.lordedex.client.screen.MapInk.forget();
        // Force a fresh read of the marker for the new folder.
        drawnAgainst = UNREAD;
        world = nextWorld;
        dimension = nextDimension;
        worldFolder = minecraft.gameDirectory.toPath().resolve("polis-maps").resolve(world);
        folder = worldFolder.resolve(dimension);
        try {
            Files.createDirectories(folder);
            // Register the regions already on disk by their file names.
            try (java.util.stream.Stream<Path> files = Files.list(folder)) {
                files.forEach(MapTiles::remember);
            }
        } catch (IOException e) {
            // Without a folder, callers get false or null until the world or dimension name
            // changes.
            folder = null;
            worldFolder = null;
        }
        revision++;
        return folder != null;
    }

    /**
     * Once the veil's reground serial for this dimension passes the one the
     * images were last cleaned against, delete every up-tile and every region
     * the veil now darkens, and record the new serial beside them.
     */
    private static void regrow(Minecraft minecraft, ClientLevel level) {
        // Clearing lastKey defeats settle's key shortcut, so a changed world name, for example a
        // new made stamp, is noticed even in the same dimension.
        if (world != null && !worldName(minecraft).equals(world)) lastKey = null;
        if (!settle(minecraft, level)) return;
        String dimension = level.dimension().location().toString();
        net.lordedex.land.Veil veil = net.lordedex.client.ClientState.veil();
        int now = veil.reground(dimension);
        if (drawnAgainst == UNREAD) drawnAgainst = readReground();
        if (now <= drawnAgainst) return;
        // Up-tiles always go; regions only where the veil darkens them.
        java.util.List<Path> stale = new java.util.ArrayList<>();
        java.util.List<Path> kept = new java.util.ArrayList<>();
        try (java.util.stream.Stream<Path> files = Files.list(folder)) {
            files.forEach(file -> {
                String name = file.getFileName().toString();
                if (name.startsWith("m") && name.endsWith(".png")) {
                    stale.add(file);
                } else if (name.startsWith("r.") && name.endsWith(".png")) {
                    (pastTheLine(veil, dimension, name) ? stale : kept).add(file);
                }
            });
        } catch (IOException failed) { return; }
        // A pending write would land after the purge and restore the image.
        // Do not stamp this pass; the next tick will try again.
        for (Path file : stale) if (WRITING.containsKey(file)) return;
        // Darkened regions are dropped without store(), so their unsaved pixels are discarded, not
        // written back.
        RESIDENT.entrySet().removeIf(entry -> regionPastTheLine(
                veil, dimension, (int) (entry.getKey() >> 32), (int) (long) entry.getKey()));
        TILES.clear();
        READING.keySet().removeIf(stale::contains);
        // Only kept files are re-registered. Regions still in memory but not on disk become known
        // again when next sampled or stored.
        for (java.util.Set<Long> known : KNOWN) known.clear();
        kept.forEach(MapTiles::remember);
        // These are counted as pending before the job is queued, so fetch() starts no read of a
        // file about to be deleted.
        for (Path file : stale) startWriting(file);
        int drawn = now;
        Path marker = folder.resolve(REGROUND_FILE);
        Util.ioPool().execute(() -> {
            try {
                for (Path file : stale) Files.deleteIfExists(file);
                // The marker is written only after every delete succeeds. drawnAgainst is set in
                // memory regardless, so a failed job is retried only once the marker is next read
                // from disk.
                Files.writeString(marker, Integer.toString(drawn));
            } catch (IOException ignored) {
            } finally {
                stale.forEach(MapTiles::doneWriting);
            }
        });
        drawnAgainst = drawn;
        revision++;
    }

    /** The serial the images were last cleaned against; zero when missing or unreadable. */
    private static int readReground() {
        Path marker = folder.resolve(REGROUND_FILE);
        try {
            return Files.isRegularFile(marker)
                    ? Math.max(0, Integer.parseInt(Files.readString(marker).trim())) : 0;
        } catch (IOException | NumberFormatException corrupt) { return 0; }
    }

    /** Whether a region file's name puts it where the veil is dark; names that do not parse are kept. */
    private static boolean pastTheLine(net.lordedex.land.Veil veil, String dimension, String file) {
        // The name "r.-3.5.png" splits into r, -3, 5 and png. Minus signs are not dots, so
        // negative coordinates still give four parts.
        String[] parts = file.split("\\.");
        if (parts.length != 4) return false;
        try {
            return regionPastTheLine(veil, dimension, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (NumberFormatException corrupt) {
            return false;
        }
    }

    /** Whether the veil darkens any of the region's four corners. */
    private static boolean regionPastTheLine(net.lordedex.land.Veil veil, String dimension, int regionX, int regionZ) {
        // A region spans REGION * SAMPLES = 512 blocks, which equals REGION_PIXELS, so region 1
        // covers blocks 512 to 1023.
        int minX = regionX * REGION * SAMPLES;
        int minZ = regionZ * REGION * SAMPLES;
        int maxX = minX + REGION_PIXELS - 1;
        int maxZ = minZ + REGION_PIXELS - 1;
        return veil.dark(dimension, minX, minZ) || veil.dark(dimension, maxX, minZ)
                || veil.dark(dimension, minX, maxZ) || veil.dark(dimension, maxX, maxZ);
    }

    private static void remember(Path file) {
        String name = file.getFileName().toString();
        if (!name.startsWith("r.") || !name.endsWith(".png")) return;
        String[] parts = name.split("\\.");
        if (parts.length != 4) return;
        try { known(Integer.parseInt(parts[1]), Integer.parseInt(parts[2])); }
        catch (NumberFormatException ignored) { }
    }

    /** Mark a region and every up-tile above it as holding imagery. */
    private static void known(int regionX, int regionZ) {
        for (int level = 0; level < LEVELS; level++) {
            int span = 1 << level;
            // Flooring keeps negatives in the right parent. Region -3 is under -2 at level 1 and
            // -1 at level 2.
            KNOWN.get(level).add(regionKey(Math.floorDiv(regionX, span), Math.floorDiv(regionZ, span)));
        }
    }

    /** The folder this world's maps are kept in. */
    public static Path worldFolder() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) return worldFolder;
        settle(minecraft, level);
        return worldFolder;
    }

    /** The world's name on disk: the server address, or the single-player level, sanitised. */
    private static String worldName(Minecraft minecraft) {
        net.minecraft.client.multiplayer.ServerData server = minecraft.getCurrentServer();
        String raw = server != null ? server.ip
                : minecraft.getSingleplayerServer() != null ? minecraft.getSingleplayerServer()
                .getWorldData().getLevelName() : "unknown";
        String name = raw.toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9._-]", "_");
        if (name.isEmpty()) name = "unknown";
        // A world remade under the same address gets a folder of its own;
        // zero keeps the bare name.
        long made = net.lordedex.client.ClientState.veil().made();
        return made > 0 ? name + "@" + made : name;
    }

    private static long regionKey(int regionX, int regionZ) {
        // X goes in the high half and z, masked so its sign does not spill, goes in the low half.
        // Unpack with key >> 32 and (int) key. For example, (-1, 2) becomes 0xFFFFFFFF00000002.
        return ((long) regionX << 32) ^ (regionZ & 0xFFFFFFFFL);
    }

    /**
     * The pixels of an image file once its read on the IO pool has come back;
     * null until then. A read starts only within the pass's budget and not
     * while a write to the same file is pending.
     */
    private static int[] fetch(Path file) {
        // Two-call pattern. The first call queues the read and returns null, and a later call
        // returns the result once done. ABSENT, of length zero, stands for a missing, wrong-sized
        // or failed file.
        java.util.concurrent.CompletableFuture<int[]> reading = READING.get(file);
        if (reading != null) {
            if (!reading.isDone()) return null;
            READING.remove(file);
            return reading.getNow(ABSENT);
        }
        // Each started read spends one unit of the pass budget. survey() sets that budget to 1, so
        // it starts at most one read per tick.
        if (WRITING.containsKey(file) || loadBudget <= 0) return null;
        loadBudget--;
        READING.put(file, java.util.concurrent.CompletableFuture
                .supplyAsync(() -> readPixels(file), Util.ioPool())
                .exceptionally(failed -> ABSENT));
        return null;
    }

    private static Region resident(int regionX, int regionZ, boolean create) {
        long key = regionKey(regionX, regionZ);
        Region resident = RESIDENT.get(key);
        if (resident == null) {
            // The disk is consulted only for regions known to have an image. Otherwise an empty
            // region is made, or null is returned when create is false.
            if (folder != null && known(0, regionX, regionZ)) {
                int[] image = fetch(fileFor(regionX, regionZ));
                if (image == null) return null;
                // ABSENT matches neither image size, so it yields an empty region with nothing
                // surveyed.
                resident = regionOf(image);
            } else if (create) {
                resident = new Region();
            } else {
                return null;
            }
            resident.touched = Anim.now();
            RESIDENT.put(key, resident);
            // The region just added is exempt, so eviction cannot drop what is about to be
            // returned.
            evict(key);
            revision++;
        }
        resident.touched = Anim.now();
        return resident;
    }

    /** Store and drop the regions used longest ago. */
    private static void evict(long keep) {
        while (RESIDENT.size() > RESIDENT_REGIONS) {
            Long oldest = null;
            long touched = Long.MAX_VALUE;
            for (java.util.Map.Entry<Long, Region> entry : RESIDENT.entrySet()) {
                // Comparing a Long with a long unboxes, so this compares values, not references.
                if (entry.getKey() != keep && entry.getValue().touched < touched) {
                    touched = entry.getValue().touched;
                    oldest = entry.getKey();
                }
            }
            // Only the kept key is left, so stop instead of looping forever.
            if (oldest == null) break;
            store(oldest, RESIDENT.remove(oldest));
        }
    }

    private static Path fileFor(int regionX, int regionZ) {
        return folder.resolve("r." + regionX + "." + regionZ + ".png");
    }

    private static Path tileFile(TileKey key) {
        return folder.resolve("m" + key.level() + "." + key.x() + "." + key.z() + ".png");
    }

    /** A region from an image of either size; the old small images are scaled up. */
    private static Region regionOf(int[] image) {
        Region region = new Region();
        if (image.length == REGION_PIXELS * REGION_PIXELS) {
            System.arraycopy(image, 0, region.pixels, 0, image.length);
        } else if (image.length == OLD_REGION_PIXELS * OLD_REGION_PIXELS) {
            // 512 / 128 = 4, so each old pixel fills a 4×4 block and is not interpolated.
            int scale = REGION_PIXELS / OLD_REGION_PIXELS;
            for (int z = 0; z < REGION_PIXELS; z++) {
                for (int x = 0; x < REGION_PIXELS; x++) {
                    region.pixels[z * REGION_PIXELS + x] = image[(z / scale) * OLD_REGION_PIXELS + (x / scale)];
                }
            }
        } else return region;
        // A chunk counts as surveyed when any of its pixels is opaque.
        for (int chunkZ = 0; chunkZ < REGION; chunkZ++) {
            for (int chunkX = 0; chunkX < REGION; chunkX++) {
                // Stamping time 1 counts the chunk as surveyed yet leaves it far past
                // STALE_MILLIS, so it is resampled when next in reach.
                if (opaque(region.pixels, chunkX, chunkZ)) region.surveyed(chunkZ * REGION + chunkX, 1L);
            }
        }
        return region;
    }

    private static boolean opaque(int[] pixels, int chunkX, int chunkZ) {
        for (int z = 0; z < SAMPLES; z++) {
            int row = (chunkZ * SAMPLES + z) * REGION_PIXELS + chunkX * SAMPLES;
            for (int x = 0; x < SAMPLES; x++) {
                if ((pixels[row + x] >>> 24) != 0) return true;
            }
        }
        return false;
    }

    private static void store(long key, Region region) {
        if (folder == null || region == null || !region.dirty) return;
        // Casting to int keeps the low 32 bits, which restores z with its sign.
        int regionX = (int) (key >> 32), regionZ = (int) key;
        // The copy is needed because the IO pool encodes the image while this thread keeps drawing
        // into region.pixels.
        write(fileFor(regionX, regionZ), region.pixels.clone());
        region.dirty = false;
        // Mark it known and fold it into the tile above.
        known(regionX, regionZ);
        // The corner index is z * FAN + x, matching foldIn's cell % FAN and cell / FAN. Region (3,
        // -1) goes to parent (1, -1), corner 1 * 2 + 1 = 3.
        above(1, Math.floorDiv(regionX, FAN), Math.floorDiv(regionZ, FAN),
                Math.floorMod(regionZ, FAN) * FAN + Math.floorMod(regionX, FAN),
                region.pixels, region.surveyed, region.revision);
    }

    /**
     * Fold a child into its parent tile when the parent is in memory; otherwise
     * delete the parent's image and every one above it, and mark resident
     * ancestors to fold that corner again.
     */
    private static void above(int level, int x, int z, int cell,
                              int[] pixels, int walked, long revision) {
        if (level >= LEVELS) return;
        Tile parent = TILES.get(new TileKey(level, x, z));
        if (parent != null) {
            fold(parent, cell, pixels, walked);
            // Stamping the child's revision lets foldIn see this corner as current and skip
            // refolding it.
            parent.foldedAt[cell] = revision;
            return;
        }
        int childX = x, childZ = z;
        // Every stored image above is stale now. Deleting it forces a rebuild from the children,
        // and resident ancestors get the corner reset so they refold it.
        for (int up = level; up < LEVELS; up++) {
            discard(tileFile(new TileKey(up, childX, childZ)));
            int grandX = Math.floorDiv(childX, FAN), grandZ = Math.floorDiv(childZ, FAN);
            Tile grand = TILES.get(new TileKey(up + 1, grandX, grandZ));
            if (grand != null) {
                grand.foldedAt[Math.floorMod(childZ, FAN) * FAN + Math.floorMod(childX, FAN)] = UNFOLDED;
            }
            childX = grandX;
            childZ = grandZ;
        }
    }

    private static void discard(Path file) {
        startWriting(file);
        Util.ioPool().execute(() -> {
            try {
                Files.deleteIfExists(file);
            } catch (IOException ignored) {
            } finally {
                doneWriting(file);
            }
        });
    }

    /** Count a pending write or delete on a path. */
    private static void startWriting(Path file) {
        // Overlapping jobs on one path each hold a count, and the entry lives until the last one
        // finishes.
        WRITING.merge(file, 1, Integer::sum);
    }

    private static void doneWriting(Path file) {
        // Returning null removes the entry. This runs on IO pool threads, which is why WRITING is
        // concurrent.
        WRITING.computeIfPresent(file, (path, jobs) -> jobs > 1 ? jobs - 1 : null);
    }

    /** Write an image as PNG on the IO pool. */
    private static void write(Path file, int[] pixels) {
        startWriting(file);
        Util.ioPool().execute(() -> {
            try (NativeImage image = new NativeImage(REGION_PIXELS, REGION_PIXELS, false)) {
                for (int z = 0; z < REGION_PIXELS; z++) {
                    for (int x = 0; x < REGION_PIXELS; x++) {
                        image.setPixelRGBA(x, z, pixels[z * REGION_PIXELS + x]);
                    }
                }
                image.writeToFile(file);
            } catch (IOException | RuntimeException ignored) {
                // The memory cache still serves this session.
            } finally {
                doneWriting(file);
            }
        });
    }

    private static int[] readPixels(Path file) {
        if (!Files.isRegularFile(file)) return ABSENT;
        try (InputStream in = Files.newInputStream(file); NativeImage image = NativeImage.read(in)) {
            int size = image.getWidth();
            // Only square images of the current or old region size are accepted; anything else
            // reads as ABSENT.
            if (size != image.getHeight() || (size != REGION_PIXELS && size != OLD_REGION_PIXELS)) {
                return ABSENT;
            }
            int[] pixels = new int[size * size];
            for (int z = 0; z < size; z++) {
                for (int x = 0; x < size; x++) {
                    pixels[z * size + x] = image.getPixelRGBA(x, z);
                }
            }
            return pixels;
        } catch (IOException e) {
            // An unreadable file behaves as an uncharted region instead of failing the screen.
            return ABSENT;
        }
    }

    /**
     * An up-tile in memory, read back off the disk or left to be folded up
     * from the tiles below; null while its image is still being read.
     */
    private static Tile residentTile(int level, int x, int z) {
        TileKey key = new TileKey(level, x, z);
        Tile tile = TILES.get(key);
        if (tile == null) {
            Path file = tileFile(key);
            if (folder != null && Files.isRegularFile(file)) {
                int[] image = fetch(file);
                if (image == null) return null;
                if (image.length == REGION_PIXELS * REGION_PIXELS) {
                    tile = new Tile(FROM_DISK);
                    System.arraycopy(image, 0, tile.pixels, 0, image.length);
                    countWalked(tile, level);
                } else {
                    // An unusable image leaves every corner UNFOLDED, so the tile is rebuilt from
                    // its children.
                    tile = new Tile(UNFOLDED);
                }
            } else {
                tile = new Tile(UNFOLDED);
            }
            TILES.put(key, tile);
            evictTiles(key);
        }
        tile.touched = Anim.now();
        return tile;
    }

    /** Fold into a tile every child that changed since it was last folded, or was never folded. */
    private static void foldIn(int level, int x, int z, Tile tile) {
        boolean dependencyPending = false;
        for (int cell = 0; cell < FAN * FAN; cell++) {
            int childX = x * FAN + cell % FAN;
            int childZ = z * FAN + cell / FAN;
            long covered = tile.foldedAt[cell];
            if (level == 1) {
                Region region = RESIDENT.get(regionKey(childX, childZ));
                if (region != null) {
                    boolean current = covered == region.revision
                            || covered == FROM_DISK && !region.dirty;
                    if (!current) {
                        fold(tile, cell, region.pixels, region.surveyed);
                        tile.foldedAt[cell] = region.revision;
                        continue;
                    }
                } else if (covered == UNFOLDED) {
                    // Marking a corner with nothing known beneath it as UNWALKED lets whole() pass
                    // without a read.
                    if (!known(0, childX, childZ)) { tile.foldedAt[cell] = UNWALKED; continue; }
                    int[] image = fetch(fileFor(childX, childZ));
                    // While the read is pending the corner stays UNFOLDED and the tile is not
                    // whole.
                    if (image != null) {
                        Region below = regionOf(image);
                        fold(tile, cell, below.pixels, below.surveyed);
                        tile.foldedAt[cell] = FROM_DISK;
                        continue;
                    }
                }
            } else {
                Tile below = TILES.get(new TileKey(level - 1, childX, childZ));
                // Only a whole child is folded, so a parent never takes in a half-built corner.
                if (below != null && below.whole()) {
                    boolean current = covered == below.revision
                            || covered == FROM_DISK && !below.dirty;
                    if (!current) {
                        fold(tile, cell, below.pixels, below.walked());
                        tile.foldedAt[cell] = below.revision;
                        continue;
                    }
                } else if (covered == UNFOLDED) {
                    if (!known(level - 1, childX, childZ)) { tile.foldedAt[cell] = UNWALKED; continue; }
                    // Build at most one missing child per call; the rest wait for later calls.
                    if (!dependencyPending) {
                        Tile built = residentTile(level - 1, childX, childZ);
                        if (built == null) {
                            dependencyPending = true;
                        } else {
                            // Recursion goes down one level at a time and ends at level 1, whose
                            // children are regions.
                            foldIn(level - 1, childX, childZ, built);
                            if (built.whole()) {
                                fold(tile, cell, built.pixels, built.walked());
                                tile.foldedAt[cell] = built.revision;
                            } else {
                                dependencyPending = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One corner of an up-tile, rebuilt from its child. Only opaque pixels are
     * averaged, so a spot with nothing under it stays empty.
     */
    private static void fold(Tile parent, int cell, int[] pixels, int walked) {
        int half = REGION_PIXELS / FAN;
        int cornerX = (cell % FAN) * half;
        int cornerZ = (cell / FAN) * half;
        for (int z = 0; z < half; z++) {
            for (int x = 0; x < half; x++) {
                int alpha = 0, r = 0, g = 0, b = 0;
                for (int dz = 0; dz < FAN; dz++) {
                    // Each parent pixel averages a 2×2 block of the child, so the 512-pixel child
                    // fills a 256-pixel corner.
                    int row = ((z * FAN + dz) * REGION_PIXELS) + x * FAN;
                    for (int dx = 0; dx < FAN; dx++) {
                        int pixel = pixels[row + dx];
                        if ((pixel >>> 24) == 0) continue;
                        alpha++;
                        r += pixel & 0xFF;
                        g += (pixel >>> 8) & 0xFF;
                        b += (pixel >>> 16) & 0xFF;
                    }
                }
                int at = (cornerZ + z) * REGION_PIXELS + cornerX + x;
                // For example, two opaque children with red 200 and 100 plus two empty ones give
                // red 150 at full alpha. Channel sums stay below 4 × 255.
                parent.pixels[at] = alpha == 0 ? 0
                        : 0xFF000000 | ((b / alpha) << 16) | ((g / alpha) << 8) | (r / alpha);
            }
        }
        parent.walked[cell] = walked;
        parent.dirty = true;
        parent.revision++;
        revision++;
    }

    /** Estimate the surveyed chunks under each corner of a tile read from disk. */
    private static void countWalked(Tile tile, int level) {
        int half = REGION_PIXELS / FAN;
        // Chunks one opaque pixel stands for at this level.
        double inkPerCount = (double) blocksPerPixel(level) * blocksPerPixel(level) / (SAMPLES * SAMPLES);
        for (int cell = 0; cell < FAN * FAN; cell++) {
            int cornerX = (cell % FAN) * half;
            int cornerZ = (cell / FAN) * half;
            int terrain = 0;
            for (int z = 0; z < half; z++) {
                int row = (cornerZ + z) * REGION_PIXELS + cornerX;
                for (int x = 0; x < half; x++) if ((tile.pixels[row + x] >>> 24) != 0) terrain++;
            }
            // Rounding makes this an estimate, not the count the tile was folded with.
            tile.walked[cell] = (int) Math.round(terrain * inkPerCount);
        }
    }

    private static void evictTiles(TileKey keep) {
        while (TILES.size() > RESIDENT_TILES) {
            TileKey oldest = null;
            long touched = Long.MAX_VALUE;
            for (java.util.Map.Entry<TileKey, Tile> entry : TILES.entrySet()) {
                if (!entry.getKey().equals(keep) && entry.getValue().touched < touched) {
                    touched = entry.getValue().touched;
                    oldest = entry.getKey();
                }
            }
            if (oldest == null) break;
            storeTile(oldest, TILES.remove(oldest));
        }
    }

    /** Only a whole tile reaches disk, and is then folded into the tile above. */
    private static void storeTile(TileKey key, Tile tile) {
        // A tile with an UNFOLDED corner is held back, so disk never gets a partial tile.
        if (folder == null || tile == null || !tile.dirty || !tile.whole()) return;
        write(tileFile(key), tile.pixels.clone());
        tile.dirty = false;
        // At the top level above() returns at once.
        above(key.level() + 1, Math.floorDiv(key.x(), FAN), Math.floorDiv(key.z(), FAN),
                Math.floorMod(key.z(), FAN) * FAN + Math.floorMod(key.x(), FAN),
                tile.pixels, tile.walked(), tile.revision);
    }

    /** What walking one column found: the ground's height and block, and the top of any water over it. */
    private static final class Column {
        int floor;
        net.minecraft.world.level.block.state.BlockState ground;
        int water;
    }

    private static boolean sample(ClientLevel level, int chunkX, int chunkZ,
                                  Region region, int originX, int originZ) {
        net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunk(chunkX, chunkZ);
        if (chunk.isEmpty()) return false;
        int ceiling = ceiling(level);
        int chunkMinBlockX = chunkX << 4;
        int chunkMinBlockZ = chunkZ << 4;
        net.minecraft.core.BlockPos.MutableBlockPos at = new net.minecraft.core.BlockPos.MutableBlockPos();
        Column walk = new Column();
        // One block of margin to the north and west, so every cell reads its own slope.
        int width = SAMPLES + 1;
        // This is a 17 × 17 grid. Index (z + 1) * width + x + 1 puts the north-west ring at row
        // and column zero.
        int[] stand = new int[width * width];
        int[] rgba = new int[SAMPLES * SAMPLES];

        boolean surveyed = false;
        for (int z = -1; z < SAMPLES; z++) {
            for (int x = -1; x < SAMPLES; x++) {
                int worldX = chunkMinBlockX + x;
                int worldZ = chunkMinBlockZ + z;
                walk(level, worldX, worldZ, ceiling, at, walk);
                // NOTHING here means no ground was found. Such cells stay zero in rgba and are
                // copied in as transparent.
                stand[(z + 1) * width + x + 1] = walk.floor;
                // The ring is not painted: its neighbour columns belong to the
                // chunks beside this one. Its height is what lights the edge.
                if (x < 0 || z < 0 || walk.floor == Integer.MIN_VALUE) continue;

                // A neighbour with no ground borrows this column's height.
                int north = stand[((z + 1) - 1) * width + (x + 1)];
                int west = stand[(z + 1) * width + ((x + 1) - 1)];
                if (north == Integer.MIN_VALUE) north = walk.floor;
                if (west == Integer.MIN_VALUE) west = walk.floor;

                at.set(worldX, walk.floor, worldZ);
                int rgb = net.lordedex.client.screen.MapInk.colour(level, walk.ground, at);
                rgb = scale(rgb, light(walk.floor - north, walk.floor - west,
                        walk.water != Integer.MIN_VALUE) * (1 + grain(worldX, worldZ)));
                if (walk.water != Integer.MIN_VALUE) {
                    // Blend in the water's colour, more of it the deeper it is.
                    at.set(worldX, walk.water, worldZ);
                    int water = net.lordedex.client.screen.MapInk.colour(level, net.minecraft.world.level.block.Blocks.WATER.defaultBlockState(), at);
                    // Alpha is 0.45 plus 0.06 per block of depth, capped at 0.88. One block deep
                    // gives 0.51, and seven or more gives the cap.
                    double depth = net.minecraft.util.Mth.clamp(0.45 + 0.06 * (walk.water - walk.floor), 0.45, 0.88);
                    rgb = mix(rgb, water, depth);
                }

                // Red moves to the low byte and blue to bits 16–23, the layout fold() and the
                // image calls read. For example, 0x336699 becomes 0xFF996633.
                rgba[z * SAMPLES + x] = 0xFF000000
                        | ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >>> 16) & 0xFF);
                surveyed = true;
            }
        }
        // A chunk with no ground anywhere leaves the region untouched, and chunk() does not stamp
        // it, so it is tried again.
        if (!surveyed) return false;
        for (int z = 0; z < SAMPLES; z++) {
            System.arraycopy(rgba, z * SAMPLES, region.pixels,
                    (originZ * SAMPLES + z) * REGION_PIXELS + originX * SAMPLES, SAMPLES);
        }
        return true;
    }

    /**
     * Walk one column down from the surface, capped at {@code ceiling}, to the
     * first ground: snow, a fluid other than water, or a solid block with a
     * collision shape. {@code out.water} is the topmost water passed on the way.
     */
    private static void walk(ClientLevel level, int worldX, int worldZ, int ceiling,
                             net.minecraft.core.BlockPos.MutableBlockPos at, Column out) {
        out.floor = Integer.MIN_VALUE;
        out.ground = null;
        out.water = Integer.MIN_VALUE;
        // Say nothing about ground no loaded chunk holds.
        if (!level.hasChunk(net.minecraft.core.SectionPos.blockToSectionCoord(worldX),
                net.minecraft.core.SectionPos.blockToSectionCoord(worldZ))) {
            return;
        }
        int floor = level.getMinBuildHeight();
        // The surface heightmap gives the height above the top block, so subtracting one starts on
        // that block.
        int probe = Math.min(ceiling, level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, worldX, worldZ) - 1);
        for (int y = probe; y > floor; y--) {
            at.set(worldX, y, worldZ);
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(at);
            if (state.isAir()) continue;
            net.minecraft.world.level.material.FluidState fluid = state.getFluidState();
            boolean water = fluid.is(net.minecraft.tags.FluidTags.WATER);
            // Walking downward, the first water found is the topmost.
            if (water && out.water == Integer.MIN_VALUE) out.water = y;
            // This reads as a fluid other than water, or a block that both has a collision shape
            // and whose ink is solid.
            boolean solid = !fluid.isEmpty() && !water
                    || !state.getCollisionShape(level, at).isEmpty() && net.lordedex.client.screen.MapInk.of(state).solid();
            // Snow counts as ground whatever its collision shape.
            if (state.is(net.minecraft.world.level.block.Blocks.SNOW) || solid) {
                out.floor = y;
                out.ground = state;
                return;
            }
        }
    }

    /**
     * Hillshade from the rise toward the north and west neighbours: rising
     * ground brightens, falling ground darkens, and less so under water.
     */
    private static double light(int riseNorth, int riseWest, boolean underwater) {
        double step = (riseNorth + riseWest) / 2.0;
        // Steps of 0.2 or less do not shade. Shading grows until it is full at 1.7. A rise of 2 to
        // the north and 0 to the west gives step 1, cliff about 0.53 and light about 1.107, or
        // 1.064 under water.
        double cliff = net.minecraft.util.Mth.clamp((Math.abs(step) - 0.2) / 1.5, 0.0, 1.0);
        double slope = step > 0 ? 1 + 0.20 * cliff : step < 0 ? 1 - 0.35 * cliff : 1.0;
        return underwater ? 1 + (slope - 1) * 0.6 : slope;
    }

    /** Weathering: drawn from the block, never the view, so it cannot flicker. */
    private static double grain(int x, int z) {
        // Int multiplication wraps, so the hash depends only on the block position.
        int hash = x * 73856093 ^ z * 19349663;
        hash ^= hash >>> 13;
        hash *= 0x5bd1e995;
        hash ^= hash >>> 15;
        // The low byte is mapped to -0.02 through +0.02.
        return ((hash & 0xFF) / 255.0 - 0.5) * 0.04;
    }

    private static int scale(int colour, double light) {
        // Each channel is clamped so a brightening factor cannot carry into the next one.
        int r = (int) net.minecraft.util.Mth.clamp(((colour >>> 16) & 0xFF) * light, 0, 255);
        int g = (int) net.minecraft.util.Mth.clamp(((colour >>> 8) & 0xFF) * light, 0, 255);
        int b = (int) net.minecraft.util.Mth.clamp((colour & 0xFF) * light, 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    private static int mix(int under, int over, double over_ratio) {
        int r = (int) Math.round(((under >>> 16) & 0xFF) * (1 - over_ratio) + ((over >>> 16) & 0xFF) * over_ratio);
        int g = (int) Math.round(((under >>> 8) & 0xFF) * (1 - over_ratio) + ((over >>> 8) & 0xFF) * over_ratio);
        int b = (int) Math.round((under & 0xFF) * (1 - over_ratio) + (over & 0xFF) * over_ratio);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * The topmost block with a map colour in a column, at or below
     * {@code ceiling}, reusing {@code at}.
     *
     * @return its height, or {@link #NOTHING} when the column has none or is not loaded
     */
    public static int groundY(ClientLevel level, int worldX, int worldZ, int ceiling, net.minecraft.core.BlockPos.MutableBlockPos at) {
        // An unloaded column has no surface and must read as a hole.
        if (!level.hasChunk(net.minecraft.core.SectionPos.blockToSectionCoord(worldX), net.minecraft.core.SectionPos.blockToSectionCoord(worldZ))) return Integer.MIN_VALUE;
        int floor = level.getMinBuildHeight();
        int probe = Math.min(ceiling, level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, worldX, worldZ) - 1);
        // A column whose top is at or under the floor has nothing to scan.
        if (probe <= floor) return Integer.MIN_VALUE;

        for (int y = probe; y > floor; y--) {
            at.set(worldX, y, worldZ);
            if (level.getBlockState(at).getMapColor(level, at) != net.minecraft.world.level.material.MapColor.NONE) return y;
        }
        return Integer.MIN_VALUE;
    }
}
