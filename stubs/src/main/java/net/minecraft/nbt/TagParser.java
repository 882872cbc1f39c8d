// Stand-in for Minecraft's TagParser: reads SNBT text back into tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class TagParser {
    private final String text;
    private int at;

    /** A compound tag as its SNBT text. */
    public static final com.mojang.serialization.Codec<CompoundTag> AS_CODEC = com.mojang.serialization.Codec.STRING.comapFlatMap(text -> {
        try {
            return com.mojang.serialization.DataResult.success(parseTag(text));
        } catch (CommandSyntaxException e) {
            return com.mojang.serialization.DataResult.error(e::getMessage);
        }
    }, CompoundTag::toString);

    private TagParser(String text) {
        this.text = text;
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        Tag tag = parser.value();
        parser.skip();
        if (!(tag instanceof CompoundTag compound) || parser.at != text.length()) throw parser.error("Expected a compound tag");
        return compound;
    }

    private CommandSyntaxException error(String what) {
        return new CommandSyntaxException(what + " at position " + at + ": " + text);
    }

    private void skip() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    private char peek() throws CommandSyntaxException {
        skip();
        if (at >= text.length()) throw error("Unexpected end");
        return text.charAt(at);
    }

    private void expect(char c) throws CommandSyntaxException {
        if (peek() != c) throw error("Expected '" + c + "'");
        at++;
    }

    private Tag value() throws CommandSyntaxException {
        char c = peek();
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.valueOf(quoted());
        return scalar(unquoted());
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek() == '}') { at++; return tag; }
        while (true) {
            char c = peek();
            String key = c == '"' || c == '\'' ? quoted() : unquoted();
            if (key.isEmpty()) throw error("Expected a key");
            expect(':');
            tag.put(key, value());
            if (peek() == ',') { at++; continue; }
            expect('}');
            return tag;
        }
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        // Byte arrays are refused here, unlike Minecraft, which reads [B; into a byte array tag.
        if (text.startsWith("I;", at) || text.startsWith("L;", at) || text.startsWith("B;", at)) {
            char kind = text.charAt(at);
            at += 2;
            List<Long> values = new ArrayList<>();
            while (peek() != ']') {
                Tag n = scalar(unquoted());
                if (!(n instanceof NumericTag num)) throw error("Expected a number");
                values.add(num.getAsLong());
                if (peek() == ',') at++;
            }
            at++;
            if (kind == 'I') return new IntArrayTag(values.stream().mapToInt(Long::intValue).toArray());
            if (kind == 'L') return new LongArrayTag(values.stream().mapToLong(Long::longValue).toArray());
            throw error("Byte arrays are not read here");
        }
        ListTag list = new ListTag();
        // Elements need no comma between them here, unlike Minecraft, which requires one.
        while (peek() != ']') {
            list.add(value());
            if (peek() == ',') at++;
        }
        at++;
        return list;
    }

    private String quoted() throws CommandSyntaxException {
        char quote = text.charAt(at++);
        StringBuilder out = new StringBuilder();
        while (at < text.length()) {
            char c = text.charAt(at++);
            if (c == '\\' && at < text.length()) out.append(text.charAt(at++));
            else if (c == quote) return out.toString();
            else out.append(c);
        }
        throw error("Unclosed string");
    }

    private String unquoted() {
        int start = at;
        while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || "._+-".indexOf(text.charAt(at)) >= 0)) at++;
        return text.substring(start, at);
    }

    private Tag scalar(String word) throws CommandSyntaxException {
        if (word.isEmpty()) throw error("Expected a value");
        if (word.equals("true")) return ByteTag.valueOf((byte) 1);
        if (word.equals("false")) return ByteTag.valueOf((byte) 0);
        try {
            char last = Character.toLowerCase(word.charAt(word.length() - 1));
            String body = word.substring(0, word.length() - 1);
            switch (last) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(body));
                case 's': return ShortTag.valueOf(Short.parseShort(body));
                case 'l': return LongTag.valueOf(Long.parseLong(body));
                case 'f': return FloatTag.valueOf(Float.parseFloat(body));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(body));
                default:
                    if (word.contains(".")) return DoubleTag.valueOf(Double.parseDouble(word));
                    return IntTag.valueOf(Integer.parseInt(word));
            }
        } catch (NumberFormatException e) {
            return StringTag.valueOf(word);
        }
    }
}
