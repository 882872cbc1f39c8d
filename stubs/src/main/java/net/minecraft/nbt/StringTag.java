// Stand-in for Minecraft's StringTag: one string value.
package net.minecraft.nbt;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) {
        this.value = value;
    }

    public static StringTag valueOf(String value) { return new StringTag(value); }

    @Override public byte getId() { return TAG_STRING; }

    @Override public Tag copy() { return this; }

    /** The plain string (not quoted). */
    @Override public String getAsString() { return value; }

    /** The string quoted as SNBT writes it. */
    public static String quoteAndEscape(String text) {
        // Always double quotes here; Minecraft uses single ones when the first quote in the text
        // is double.
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == '"') out.append('\\');
            out.append(c);
        }
        return out.append('"').toString();
    }

    @Override public String toString() { return quoteAndEscape(value); }

    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }

    @Override public int hashCode() { return value.hashCode(); }
}
