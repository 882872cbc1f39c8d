/*
 * Walks every Java source under src/main/java and checks its translation keys against en_us.json:
 * each quoted key must be present, and each translatable(...) or line(...) call must pass as many
 * arguments as its text has format holes. Every log-extract kind, plain and _unseen, must also
 * have exactly three holes, and the example well list must parse with nothing refused. Problems
 * are gathered into one list, so a single failure shows them all.
 */
package net.lordedex.atmos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.lordedex.atmos.oil.WellList;
import org.junit.jupiter.api.Test;

/** The code's keys are in en_us.json with as many holes as calls pass (log kinds: actor, what, count); the example wells read. */
class LangTest {
    /**
     * Group 1 is the key: an optional item. or block. prefix, then polis_atmos., then lowercase
     * letters, digits, underscores and dots, ending on a letter or digit right before the closing
     * quote.
     */
    static final String ID = "((?:item\\.|block\\.)?polis_atmos\\.[a-z0-9_.]*[a-z0-9])\"";
    static final String KIND = "polis_atmos.log_extract.kind.";
    /**
     * CALL adds the character after the key as group 2: ')' means the call passes nothing more,
     * ',' means arguments follow.
     */
    static final Pattern KEY = Pattern.compile("\"" + ID), CALL = Pattern.compile("(?:translatable|line)\\(\\s*\"" + ID + "\\s*([,)])");

    @Test
    void keysAndArguments() throws Exception {
        var lang = JsonParser.parseString(Files.readString(Path.of("src/main/resources/assets/polis_atmos/lang/en_us.json"))).getAsJsonObject();
        List<String> wrong = new ArrayList<>();
        for (Path file : Files.walk(Path.of("src/main/java")).filter(f -> f.toString().endsWith(".java")).toList()) {
            String src = Files.readString(file);
            for (Matcher k = KEY.matcher(src); k.find(); )
                if (!k.group(1).matches(".*\\.json|polis_atmos\\.dose\\d") && !lang.has(k.group(1))) wrong.add("no " + k.group(1));
            for (Matcher c = CALL.matcher(src); c.find(); ) {
                // end() is just past that comma, so counting starts at the first argument after
                // the key.
                int given = c.group(2).equals(")") ? 0 : arguments(src, c.end());
                // A key missing from the file is already reported as absent, so only present keys
                // have their holes compared.
                if (lang.has(c.group(1)) && given != holes(lang.get(c.group(1)).getAsString())) wrong.add(c.group(1) + " gets " + given);
            }
        }
        for (String kind : List.of("broke", "blew", "cut_started", "cut_done", "fed", "killed", "opened"))
            for (String key : List.of(kind, kind + "_unseen"))
                if (!lang.has(KIND + key) || holes(lang.get(KIND + key).getAsString()) != 3) wrong.add(key);
        assertEquals(List.of(), wrong);
    }

    @Test
    void exampleWellsRead() throws Exception {
        assertEquals(List.of(), WellList.parse(Files.readString(Path.of("example/polis_atmos-wells.json"))).refused());
    }

    /**
     * Counts top-level commas up to the bracket that closes the call, starting at 1 because a
     * comma already showed one argument. For the text after the key in ", count, Component.x(a,
     * b))", the first comma makes 2, "(" nests to depth 1 so its comma is ignored, its ")" drops
     * depth back to 0, and the last ")" returns 2.
     */
    static int arguments(String src, int at) {
        int depth = 0, count = 1;
        for (int i = at; i < src.length(); i++) {
            char ch = src.charAt(i);
            // String and char literals are skipped to their closing quote, a backslash skipping
            // the next character, so commas and brackets inside them are not counted.
            if (ch == '"' || ch == '\'') while (src.charAt(++i) != ch) if (src.charAt(i) == '\\') i++;
            if ("([{".indexOf(ch) >= 0) depth++;
            else if (")]}".indexOf(ch) >= 0 && depth-- == 0) return count;
            else if (ch == ',' && depth == 0) count++;
        }
        return count;
    }

    /**
     * Plain %s and %d each count one hole; positional %n$s count up to their highest n; the larger
     * total wins. "%s at %2$s" gives next 1 and most 2, so 2.
     */
    static int holes(String text) {
        int next = 0, most = 0;
        for (Matcher m = Pattern.compile("%(?:(\\d+)\\$)?([sd])").matcher(text); m.find(); )
            if (m.group(1) != null) most = Math.max(most, Integer.parseInt(m.group(1)));
            else next++;
        return Math.max(next, most);
    }
}
