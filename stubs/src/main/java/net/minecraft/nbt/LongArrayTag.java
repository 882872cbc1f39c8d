// Stand-in for Minecraft's LongArrayTag: an array of longs.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Unlike the game's LongArrayTag, this is not also a list of LongTags; only getAsLongArray reaches
 * its values.
 */
public final class LongArrayTag implements Tag {
    private final long[] values;

    public LongArrayTag(long[] values) {
        this.values = values;
    }

    public long[] getAsLongArray() { return values; }

    @Override public byte getId() { return TAG_LONG_ARRAY; }

    @Override public Tag copy() { return new LongArrayTag(values.clone()); }

    @Override public String getAsString() {
        StringBuilder out = new StringBuilder("[L;");
        for (int i = 0; i < values.length; i++) out.append(i == 0 ? "" : ",").append(values[i]).append('L');
        return out.append(']').toString();
    }

    @Override public String toString() { return getAsString(); }

    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.values, values); }

    @Override public int hashCode() { return Arrays.hashCode(values); }

    public LongArrayTag(java.util.List<Long> values) {
        this(values.stream().mapToLong(Long::longValue).toArray());
    }
}
