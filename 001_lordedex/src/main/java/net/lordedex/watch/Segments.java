package net.lordedex.watch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The day segment files and the power tail.
 *
 * <p>A segment file is a line of self-contained blocks. Each block has a header that says what it covers, so a
 * block can be skipped without decompressing its rows, and a torn write costs only the blocks from the tear on.
 *
 * <p>The power tail is one append-only file of records, each carrying its own CRC, so a torn final write costs
 * that record and nothing before it.
 */
final class Segments {

    /**
     * Lengths read back from disk are capped here, so a corrupt length field ends the scan instead
     * of forcing a huge allocation in read().
     */
    private static final int BLOCK_MAGIC = 0x504C4F47;       // "PLOG"
    private static final int TAIL_MAGIC = 0x5054414C;        // "PTAL"
    /**
     * A whole frame is at most two capped lengths plus 16 framing bytes, about 128 MiB, so
     * Header.length() always fits the int cast in rows().
     */
    private static final int LENGTH_MAX = 64 * 1024 * 1024;

    private final Path root;

    Segments(Path watchRoot) {
        this.root = watchRoot.resolve("v2");
    }

    Path root() {
        return root;
    }

    /** The folder a dimension's files live in: ':' and '/' become dots. */
    static String folderOf(String dimension) {
        return dimension.replace(':', '.').replace('/', '.');
    }

    /** The path of one (dimension, day, tier) segment file. */
    Path fileFor(String dimension, long day, Tier tier) {
        return root.resolve(folderOf(dimension)).resolve(dayName(day) + "." + tier.name() + ".act");
    }

    static String dayName(long epochDay) {
        return LocalDate.ofEpochDay(epochDay).toString();
    }

    /** Every world folder under the root, found by listing the disk. */
    List<Path> worlds() {
        if (!Files.isDirectory(root)) return List.of();
        try (Stream<Path> s = Files.list(root)) {
            return s.filter(Files::isDirectory).sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * One block's directory entry: enough to decide whether to read its rows, without reading them.
     */
    record Header(String dimension, int count, long tMin, long tMax, long seqMin, long seqMax,
                  Set<UUID> holders, long[] chunks, long offset, long length) {

        /** True if any of these holders is among this block's, or if nobody was asked about at all. */
        boolean names(Set<UUID> wanted) {
            if (wanted == null) return true;
            for (UUID u : wanted) if (holders.contains(u)) return true;
            return false;
        }

        /** True if this block has anything in the given chunk. */
        boolean touches(long chunkKey) {
            // Needs chunks sorted ascending, as block() writes them.
            return Arrays.binarySearch(chunks, chunkKey) >= 0;
        }

        /** True if this block has anything inside the chunk square (minX..maxX, minZ..maxZ), inclusive. */
        boolean touchesBox(int minCx, int minCz, int maxCx, int maxCz) {
            for (long k : chunks) {
                // A chunk key holds x in its high 32 bits and z in its low 32 bits.
                int cx = (int) (k >> 32), cz = (int) k;
                if (cx >= minCx && cx <= maxCx && cz >= minCz && cz <= maxCz) return true;
            }
            return false;
        }
    }

    // ---------------------------------------------------------------- writing

    /**
     * Append one block of acts from one dimension to their file.
     *
     * <p>A file whose tail is torn from an earlier run is truncated back to its last good block before the first
     * append to it, so new blocks never land after torn bytes.
     */
    void append(Path file, String dimension, List<Act> acts, Set<Path> alreadyHealed) throws IOException {
        if (acts.isEmpty()) return;
        Files.createDirectories(file.getParent());
        // Heal each file once: a later append after a crash would otherwise write after torn final bytes and
        // make the file unreadable as one contiguous run of blocks.
        if (alreadyHealed.add(file) && Files.exists(file)) {
            long good = validLength(file);
            if (good < Files.size(file)) {
                try (FileChannel ch = FileChannel.open(file, StandardOpenOption.WRITE)) {
                    ch.truncate(good);
                }
            }
        }
        // The block is built in full before the channel opens, so a failure while encoding leaves
        // the file untouched.
        byte[] block = block(dimension, acts);
        try (FileChannel ch = FileChannel.open(file, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
            ByteBuffer buf = ByteBuffer.wrap(block);
            while (buf.hasRemaining()) ch.write(buf);
            // Segment blocks are forced to disk before returning; tail records are not.
            ch.force(false);
        }
    }

    /** One block, ready to append: magic, header length, header, row length, rows, checksum. */
    static byte[] block(String dimension, List<Act> acts) throws IOException {
        // append() never passes an empty list, so these sentinels are always replaced by real
        // bounds.
        long tMin = Long.MAX_VALUE, tMax = Long.MIN_VALUE, sMin = Long.MAX_VALUE, sMax = Long.MIN_VALUE;
        Set<UUID> holders = new LinkedHashSet<>();
        // A TreeSet writes chunk keys in ascending order, which Header.touches() relies on for its
        // binary search.
        TreeSet<Long> chunks = new TreeSet<>();
        for (Act a : acts) {
            tMin = Math.min(tMin, a.at());
            tMax = Math.max(tMax, a.at());
            sMin = Math.min(sMin, a.seq());
            sMax = Math.max(sMax, a.seq());
            if (a.holder() != null) holders.add(a.holder());
            chunks.add(a.chunk());
        }
        ByteArrayOutputStream hb = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(hb);
        // Format version; parseHeader() returns null for anything but 1, and headers() then skips
        // that block.
        h.writeByte(1);
        h.writeUTF(dimension);
        ActCodec.varInt(h, acts.size());
        h.writeLong(tMin);
        h.writeLong(tMax);
        h.writeLong(sMin);
        h.writeLong(sMax);
        ActCodec.varInt(h, holders.size());
        for (UUID u : holders) {
            h.writeLong(u.getMostSignificantBits());
            h.writeLong(u.getLeastSignificantBits());
        }
        ActCodec.varInt(h, chunks.size());
        for (long c : chunks) h.writeLong(c);
        h.flush();
        byte[] header = hb.toByteArray();

        byte[] rows = deflate(ActCodec.encode(acts));

        CRC32 crc = new CRC32();
        crc.update(header);
        crc.update(rows);
        ByteArrayOutputStream out = new ByteArrayOutputStream(header.length + rows.length + 16);
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(BLOCK_MAGIC);
        d.writeInt(header.length);
        d.write(header);
        d.writeInt(rows.length);
        d.write(rows);
        // Only the low 32 bits of the CRC are stored; every reader compares through the same int
        // cast.
        d.writeInt((int) crc.getValue());
        d.flush();
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- reading

    /**
     * Walk a file's block directory: which dimension each block is for, what it covers, and where its rows live.
     * Stops at the first block whose framing does not check out; a block whose header cannot be parsed is skipped.
     */
    static List<Header> headers(Path file) {
        List<Header> out = new ArrayList<>();
        if (!Files.isRegularFile(file)) return out;
        try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
            long size = ch.size();
            long at = 0;
            // Each frame is 4 magic + 4 header length + header + 4 rows length + rows + 4 CRC
            // bytes.
            while (at + 8 <= size) {
                ByteBuffer two = read(ch, at, 8);
                if (two.getInt() != BLOCK_MAGIC) break;
                int headerLen = two.getInt();
                if (headerLen < 0 || headerLen > LENGTH_MAX || at + 8 + headerLen + 4 > size) break;
                byte[] header = read(ch, at + 8, headerLen).array();
                int rowsLenAt = read(ch, at + 8 + headerLen, 4).getInt();
                // The sum is done in long, so an int rows length cannot overflow it; a negative
                // value is still caught on the next line.
                long after = at + 8 + headerLen + 4 + rowsLenAt + 4;
                if (rowsLenAt < 0 || rowsLenAt > LENGTH_MAX || after > size) break;

                // A header that fails to parse does not stop the walk, because its framing already
                // proved where the next block starts.
                Header parsed = parseHeader(header, at, after - at);
                if (parsed != null) out.add(parsed);
                at = after;
            }
        } catch (IOException e) {
            // Whatever could be read is still worth returning.
        }
        return out;
    }

    /** Decode one block's rows, verifying its checksum first. */
    static List<Act> rows(Path file, Header h) {
        try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
            // Re-reads the whole frame at the offset headers() recorded; the layout must match
            // block() field for field.
            ByteBuffer frame = read(ch, h.offset(), (int) h.length());
            frame.getInt();                              // magic
            int headerLen = frame.getInt();
            byte[] header = new byte[headerLen];
            frame.get(header);
            int rowsLen = frame.getInt();
            byte[] rows = new byte[rowsLen];
            frame.get(rows);
            int checksum = frame.getInt();
            CRC32 crc = new CRC32();
            crc.update(header);
            crc.update(rows);
            // A checksum mismatch is reported as no rows, which validLength() treats as a bad
            // block.
            if ((int) crc.getValue() != checksum) return List.of();
            return ActCodec.decode(inflate(rows));
        } catch (IOException | DataFormatException e) {
            return List.of();
        } catch (RuntimeException corrupt) {
            return List.of();
        }
    }

    /** The byte length of a file's clean prefix: everything up to the first block that does not check out. */
    static long validLength(Path file) {
        long good = 0;
        for (Header h : headers(file)) {
            // headers() silently skips unparsable blocks, so the next offset jumps past good; the
            // clean prefix ends at the gap.
            if (h.offset() != good) break;
            // append() never writes an empty block, so no rows for a nonzero count can only mean a
            // failed checksum or decode.
            if (rows(file, h).isEmpty() && h.count() > 0) break;
            good = h.offset() + h.length();
        }
        return good;
    }

    private static Header parseHeader(byte[] header, long offset, long length) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(header));
            int version = in.readUnsignedByte();
            if (version != 1) return null;
            String dimension = in.readUTF();
            int count = ActCodec.varInt(in);
            long tMin = in.readLong();
            long tMax = in.readLong();
            long sMin = in.readLong();
            long sMax = in.readLong();
            int hn = ActCodec.varInt(in);
            Set<UUID> holders = new LinkedHashSet<>();
            for (int i = 0; i < hn; i++) holders.add(new UUID(in.readLong(), in.readLong()));
            int cn = ActCodec.varInt(in);
            long[] chunks = new long[cn];
            for (int i = 0; i < cn; i++) chunks[i] = in.readLong();
            return new Header(dimension, count, tMin, tMax, sMin, sMax, holders, chunks, offset, length);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static ByteBuffer read(FileChannel ch, long at, int len) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(len);
        long pos = at;
        while (b.hasRemaining()) {
            int n = ch.read(b, pos);
            if (n < 0) throw new IOException("short read");
            pos += n;
        }
        b.flip();
        return b;
    }

    static byte[] deflate(byte[] raw) {
        Deflater d = new Deflater(Deflater.BEST_SPEED);
        try {
            d.setInput(raw);
            d.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, raw.length / 4));
            byte[] buf = new byte[8192];
            while (!d.finished()) out.write(buf, 0, d.deflate(buf));
            return out.toByteArray();
        } finally {
            d.end();
        }
    }

    static byte[] inflate(byte[] raw) throws DataFormatException {
        Inflater infl = new Inflater();
        try {
            infl.setInput(raw);
            // The buffer size is only a first guess; the output grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length * 4);
            byte[] buf = new byte[8192];
            while (!infl.finished()) {
                int n = infl.inflate(buf);
                // Without this check, input that ends early would make inflate() return 0 forever
                // and the loop would never end.
                if (n == 0 && (infl.needsInput() || infl.needsDictionary())) throw new DataFormatException("truncated");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            infl.end();
        }
    }

    // ---------------------------------------------------------------- power tail

    Path tail() {
        return root.resolve("tail.log");
    }

    /** Append already-sequenced power records to the tail. */
    void appendTail(FileChannel ch, List<Act> acts) throws IOException {
        if (acts.isEmpty()) return;
        byte[] body = ActCodec.encode(acts);
        CRC32 crc = new CRC32();
        crc.update(body);
        // The 12 extra bytes are magic, length and CRC; tail bodies are stored uncompressed,
        // unlike segment rows.
        ByteBuffer frame = ByteBuffer.allocate(body.length + 12);
        frame.putInt(TAIL_MAGIC);
        frame.putInt(body.length);
        frame.put(body);
        frame.putInt((int) crc.getValue());
        frame.flip();
        while (frame.hasRemaining()) ch.write(frame);
        // No fsync here; a torn final record fails its checksum when read back.
    }

    FileChannel openTail() throws IOException {
        Files.createDirectories(root);
        return FileChannel.open(tail(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.APPEND);
    }

    /** Read back what the tail holds. A torn or damaged record ends the read: nothing after it is trusted. */
    static List<Act> readTail(Path file) {
        List<Act> out = new ArrayList<>();
        if (!Files.isRegularFile(file)) return out;
        try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
            long size = ch.size();
            long at = 0;
            while (at + 8 <= size) {
                ByteBuffer two = read(ch, at, 8);
                if (two.getInt() != TAIL_MAGIC) break;
                int len = two.getInt();
                if (len < 0 || len > LENGTH_MAX || at + 8 + len + 4 > size) break;
                byte[] body = read(ch, at + 8, len).array();
                int checksum = read(ch, at + 8 + len, 4).getInt();
                CRC32 crc = new CRC32();
                crc.update(body);
                // A record is trusted only whole: magic, an in-bounds length and a matching CRC.
                if ((int) crc.getValue() != checksum) break;
                out.addAll(ActCodec.decode(body));
                at += 8 + len + 4;
            }
        } catch (IOException | RuntimeException e) {
            // Keep what read cleanly.
        }
        return out;
    }

    // ---------------------------------------------------------------- state

    /**
     * The counters that must survive a restart.
     *
     * @param reserved the highest global sequence number allocated so far.
     * @param sealed the highest global sequence number known to be inside a sealed segment.
     */
    record State(long reserved, long sealed) {}

    State readState() {
        Path file = root.resolve("state.dat");
        try {
            if (Files.isRegularFile(file)) {
                ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file));
                // A state file shorter than 16 bytes falls through to zeros, the same as a missing
                // one.
                if (b.remaining() >= 16) return new State(b.getLong(), b.getLong());
            }
        } catch (IOException e) {
            // An unreadable state file starts from zero.
        }
        return new State(0, 0);
    }

    void writeState(State s) throws IOException {
        Files.createDirectories(root);
        Path file = root.resolve("state.dat");
        Path next = root.resolve("state.dat.next");
        ByteBuffer b = ByteBuffer.allocate(16);
        b.putLong(s.reserved());
        b.putLong(s.sealed());
        // The new state is written beside the old one and then moved over it, so with an atomic
        // move a reader sees either the old pair or the new pair.
        Files.write(next, b.array());
        try {
            Files.move(next, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException noAtomic) {
            // Some file systems refuse atomic moves; a plain replace is used there.
            Files.move(next, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ---------------------------------------------------------------- restore marks

    /**
     * The record of what was put back, append-only, one sequence number at a time, kept apart from the segments.
     */
    Path restoredFile() {
        return root.resolve("restored.seq");
    }

    /** Append sequence numbers to the restore marks file. */
    void appendRestored(List<Long> seqs) throws IOException {
        if (seqs.isEmpty()) return;
        Files.createDirectories(root);
        ByteBuffer buf = ByteBuffer.allocate(seqs.size() * 8);
        for (long s : seqs) buf.putLong(s);
        buf.flip();
        try (FileChannel ch = FileChannel.open(restoredFile(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            // A partial previous append would shift every later read. Truncate to the last whole record first.
            long end = ch.size() / 8 * 8;
            ch.truncate(end);
            // The channel is opened without APPEND, so the write position is set by hand.
            ch.position(end);
            try {
                while (buf.hasRemaining()) ch.write(buf);
            } catch (IOException failed) {
                try {
                    // Rewinding to the old end means a failed append leaves no partial record
                    // behind.
                    ch.truncate(end);
                } catch (IOException cannotRewind) {
                    failed.addSuppressed(cannotRewind);
                }
                throw failed;
            }
        }
    }

    /** Every sequence number that has been put back. */
    static Set<Long> readRestored(Path file) {
        Set<Long> out = new HashSet<>();
        if (!Files.isRegularFile(file)) return out;
        try {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file));
            while (b.remaining() >= 8) out.add(b.getLong());
        } catch (IOException e) {
            // An unreadable marks file reads as nothing restored.
        }
        return out;
    }

    // ---------------------------------------------------------------- purging

    /** Delete every segment file whose whole day has fallen out of its tier's window. */
    void purge(long todayEpochDay) {
        for (Path world : worlds()) {
            try (Stream<Path> s = Files.list(world)) {
                for (Path file : s.toList()) {
                    if (expired(file.getFileName().toString(), todayEpochDay)) {
                        Files.deleteIfExists(file);
                    }
                }
            } catch (IOException e) {
                // One bad folder must not stop the others from being purged.
            }
        }
    }

    /**
     * Whether a segment file name is wholly out of retention as of {@code todayEpochDay}. Names that are not
     * segment files never expire.
     */
    static boolean expired(String fileName, long todayEpochDay) {
        // The shortest valid name is yyyy-MM-dd, a dot, a one-letter tier, and .act: 10 + 1 + 1 +
        // 4 = 16 characters.
        if (!fileName.endsWith(".act") || fileName.length() < 16) return false;
        String[] parts = fileName.split("\\.");
        if (parts.length != 3) return false;
        try {
            long day = LocalDate.parse(parts[0]).toEpochDay();
            // Tier is found by constant name, so a file whose tier was renamed or removed never
            // expires.
            Tier tier = Tier.valueOf(parts[1]);
            // For tier C (7 days) on epoch day 100, a file for day 92 expires and one for day 93
            // is kept.
            return day < todayEpochDay - tier.days();
        } catch (RuntimeException notOurs) {
            return false;
        }
    }
}
