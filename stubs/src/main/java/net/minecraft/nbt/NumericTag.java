// Stand-in for Minecraft's NumericTag: the number tags (byte, short, int, long, float, double).
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public int getAsInt() { return getAsNumber().intValue(); }

    public long getAsLong() { return getAsNumber().longValue(); }

    public double getAsDouble() { return getAsNumber().doubleValue(); }

    public float getAsFloat() { return getAsNumber().floatValue(); }

    public byte getAsByte() { return getAsNumber().byteValue(); }

    public short getAsShort() { return getAsNumber().shortValue(); }

    @Override public Tag copy() { return this; }

    @Override public String toString() { return getAsString(); }

    @Override public boolean equals(Object o) {
        return o instanceof NumericTag n && n.getId() == getId() && n.getAsNumber().equals(getAsNumber());
    }

    @Override public int hashCode() { return getAsNumber().hashCode(); }
}
