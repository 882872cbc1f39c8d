// Stand-in for Minecraft's NbtIo: NBT in its binary form, as the game writes it to disk.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        body(tag, out);
    }

    /** Writes a tag to a file (its folder made), as the game writes a player's or a chunk's data. */
    public static void write(CompoundTag tag, java.nio.file.Path file) throws IOException {
        java.nio.file.Files.createDirectories(file.toAbsolutePath().getParent());
        try (var out = new java.io.DataOutputStream(new java.io.BufferedOutputStream(java.nio.file.Files.newOutputStream(file)))) {
            write(tag, out);
        }
    }

    /** The tag in a file, or null when there is no such file. */
    public static CompoundTag read(java.nio.file.Path file) throws IOException {
        if (!java.nio.file.Files.isRegularFile(file)) return null;
        try (var in = new java.io.DataInputStream(new java.io.BufferedInputStream(java.nio.file.Files.newInputStream(file)))) {
            return read(in);
        }
    }

    public static CompoundTag read(DataInput in) throws IOException {
        if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) body(Tag.TAG_COMPOUND, in);
    }

    private static void body(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case CompoundTag c -> {
                for (String key : c.getAllKeys()) {
                    Tag child = c.get(key);
                    out.writeByte(child.getId());
                    out.writeUTF(key);
                    body(child, out);
                }
                out.writeByte(Tag.TAG_END);
            }
            case ListTag l -> {
                out.writeByte(l.getElementType());
                out.writeInt(l.size());
                for (Tag child : l) body(child, out);
            }
            case StringTag s -> out.writeUTF(s.getAsString());
            case ByteTag b -> out.writeByte(b.getAsByte());
            case ShortTag s -> out.writeShort(s.getAsShort());
            case IntTag i -> out.writeInt(i.getAsInt());
            case LongTag l -> out.writeLong(l.getAsLong());
            case FloatTag f -> out.writeFloat(f.getAsFloat());
            case DoubleTag d -> out.writeDouble(d.getAsDouble());
            case IntArrayTag a -> {
                out.writeInt(a.getAsIntArray().length);
                for (int v : a.getAsIntArray()) out.writeInt(v);
            }
            case LongArrayTag a -> {
                out.writeInt(a.getAsLongArray().length);
                for (long v : a.getAsLongArray()) out.writeLong(v);
            }
            default -> throw new IOException("Unwritable tag " + tag.getClass().getSimpleName());
        }
    }

    /**
     * No nesting or size limit is kept here: the game's reader counts depth and bytes through an
     * NbtAccounter and fails beyond 512 levels, while this recursion goes on until the stack runs
     * out.
     */
    private static Tag body(byte type, DataInput in) throws IOException {
        switch (type) {
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String key = in.readUTF();
                    c.put(key, body(t, in));
                }
                return c;
            }
            case Tag.TAG_LIST: {
                byte t = in.readByte();
                int n = in.readInt();
                ListTag l = new ListTag();
                for (int i = 0; i < n; i++) l.add(body(t, in));
                return l;
            }
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_INT_ARRAY: {
                int[] v = new int[in.readInt()];
                for (int i = 0; i < v.length; i++) v[i] = in.readInt();
                return new IntArrayTag(v);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] v = new long[in.readInt()];
                for (int i = 0; i < v.length; i++) v[i] = in.readLong();
                return new LongArrayTag(v);
            }
            default: throw new IOException("Unreadable tag type " + type);
        }
    }
}
