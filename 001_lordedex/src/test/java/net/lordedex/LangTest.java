/*
 * Reads the polis en_us and uk_ua lang files with Gson and scans Java sources as plain text with
 * regular expressions. Every mismatch goes into a list, so one failed assertion reports them all.
 * KEY, CALL and TOLD find keys and their call sites, and arguments and holes count what a call
 * passes against what a text takes. The sprite test reads every numbered sibling part's sources
 * and looks up each sprite or texture they name as a png in any part's resources through art.
 * Paths are relative to the working directory, which must be a part's own directory beside its
 * siblings.
 */
package net.lordedex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** Every key the code names is in en_us.json, and plain calls pass as many arguments as the text takes. */
class LangTest {
    /**
     * Requires the key to end on a letter or digit, so a quoted prefix such as "polis.tab." that
     * is joined onto a longer key is not taken as a key itself.
     */
    static final Pattern KEY = Pattern.compile("\"((?:polis|key\\.polis)\\.[a-z0-9_.]*[a-z0-9])\"");
    /**
     * Group 2 is the character after the key: ')' means the key is the only argument, and ','
     * means more arguments follow. Keys starting with key.polis are not matched here.
     */
    static final Pattern CALL = Pattern.compile("(?:translatable|I18n\\.get|Result\\.(?:ok|fail|same))\\(\\s*\"(polis\\.[a-z0-9_.]+)\"\\s*([,)])");
    /**
     * Group 1 holds an explicit index such as the 2 in %2$s, and group 2 is s, d or the % of a %%
     * escape.
     */
    static final Pattern HOLE = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");

    /**
     * MilestoneDataTest reuses this parsed table.
     */
    static JsonObject lang() throws Exception {
        return JsonParser.parseString(Files.readString(Path.of("src/main/resources/assets/polis/lang/en_us.json"))).getAsJsonObject();
    }

    @Test
    void keysAreThereWithTheirArguments() throws Exception {
        JsonObject lang = lang();
        List<String> wrong = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                String src = Files.readString(file);
                Matcher k = KEY.matcher(src);
                while (k.find()) {
                    String key = k.group(1);
                    // Literals ending in .json, .bak or .writing are passed over as file names
                    // rather than keys.
                    if (!key.matches(".*\\.(json|bak|writing)") && !lang.has(key)) wrong.add(file.getFileName() + ": no " + key);
                }
                Matcher c = CALL.matcher(src);
                while (c.find()) {
                    // A key missing from en_us has no text to count holes in, so it is skipped
                    // here.
                    if (!lang.has(c.group(1))) continue;
                    // Counting starts just past the ',' after the key, so it counts only the extra
                    // arguments: Result.ok("polis.x", a, f(b, c)) gives 2.
                    int given = c.group(2).equals(")") ? 0 : arguments(src, c.end());
                    int taken = holes(lang.get(c.group(1)).getAsString());
                    if (given != taken) wrong.add(file.getFileName() + ": " + c.group(1) + " gets " + given + ", takes " + taken);
                }
            }
        }
        // Comparing against an empty list makes a failure print every wrong entry at once.
        assertEquals(List.of(), wrong);
    }

    /** Where polis names one of its sprites ({@code Vanilla.icon}'s, in the calls and tables that carry one), and where a part names a texture. */
    static final Pattern SPRITE = Pattern.compile("(?:icon|sprite|tab|LinkItem|(?:Spec|Stance)\\s*\\.of)\\(([^,)\\n]*)|\\.Spec\\([^,\\n]*,([^,\\n]*)"
            + "|rail\\(([^)]*)|(?:->|SPRITE =|offset\\(x, y\\),)\\s*(\"[a-z_]+\")|[A-Z]\\(((?:Side\\.\\w+, |\"polis\\.tab\\.\\w+\", )?\"[a-z_/]+\")");
    /**
     * Matches only quoted lowercase words joined by underscores, with an optional hud/ prefix, so
     * a dotted key such as "polis.tab.x" caught by SPRITE is ignored.
     */
    static final Pattern NAME = Pattern.compile("\"((?:hud/)?[a-z]+(?:_[a-z]+)*)\"");
    /**
     * Group 1 is the call, group 2 the namespace and group 3 the path, where the textures/ prefix
     * and the .png ending are both optional.
     */
    static final Pattern TEXTURE = Pattern.compile("(fromNamespaceAndPath|picture)\\(\"(\\w+)\",\\s*\"((?:textures/)?[a-z_/]+(?:\\.png)?)\"");

    @Test
    void spritesAndTexturesHaveTheirFiles() throws Exception {
        List<String> missing = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Path.of(".."))) {
            // Keeps only sources under a three-digit-numbered part, such as
            // ../001_lordedex/src/main/java/....
            for (Path file : files.filter(f -> f.toString().matches("\\.\\./\\d{3}_\\w+/src/main/java/.*\\.java")).toList()) {
                String src = Files.readString(file);
                // Sprite names are looked for only in this part's own sources, because the empty
                // string gives no finds elsewhere. Textures are checked in every part.
                Matcher s = SPRITE.matcher(file.startsWith("../001_lordedex") ? src : "");
                while (s.find()) {
                    // Each SPRITE alternative has its own group, so joining the non-null groups
                    // yields just the capture of the alternative that matched.
                    String args = String.join(" ", Stream.of(1, 2, 3, 4, 5).map(s::group).filter(g -> g != null).toList());
                    // A Side. argument marks a HUD sprite. For example, "tower" with Side.LEFT is
                    // looked up as gui/sprites/icon/hud/tower.png.
                    Matcher n = NAME.matcher(args);
                    while (n.find()) art("polis", "gui/sprites/icon/" + (args.contains("Side.") ? "hud/" : "") + n.group(1) + ".png", file, missing);
                }
                Matcher t = TEXTURE.matcher(src);
                while (t.find()) {
                    // A picture path goes under gui/guide/ with .png added, so picture("polis",
                    // "map") needs textures/gui/guide/map.png. Other calls are checked only when
                    // their path starts with textures/. Those 9 characters are cut off because art
                    // adds the folder back.
                    if (t.group(1).equals("picture")) art(t.group(2), "gui/guide/" + t.group(3) + ".png", file, missing);
                    else if (t.group(3).startsWith("textures/")) art(t.group(2), t.group(3).substring(9), file, missing);
                }
            }
        }
        assertEquals(List.of(), missing);
    }

    /** A texture under {@code assets/NAMESPACE/textures/} in any part's resources. */
    static void art(String namespace, String path, Path file, List<String> missing) throws Exception {
        // Files.list gives each part directory beside this one. A texture counts as present if any
        // part has it, so one part may use art another ships.
        try (Stream<Path> parts = Files.list(Path.of(".."))) {
            if (parts.noneMatch(p -> Files.exists(p.resolve("src/main/resources/assets/" + namespace + "/textures/" + path))))
                missing.add(file.getFileName() + ": no " + namespace + ":textures/" + path);
        }
    }

    /**
     * Captures everything from the call's parenthesis up to the first semicolon, so every key in
     * the whole statement is collected, nested calls included.
     */
    static final Pattern TOLD = Pattern.compile("Herald\\.(?:tell|tellOfficers|cry|remind|remindOfficers)\\(([^;]*);");

    /** The gazette's Ukrainian: every key a Herald line names, and each text taking the arguments its en_us one takes. */
    @Test
    void ukrainianHoldsTheGazettesKeys() throws Exception {
        JsonObject en = lang(), uk = JsonParser.parseString(Files.readString(Path.of("src/main/resources/assets/polis/lang/uk_ua.json"))).getAsJsonObject();
        List<String> wrong = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                for (Matcher call = TOLD.matcher(Files.readString(file)); call.find(); ) {
                    for (Matcher k = KEY.matcher(call.group(1)); k.find(); ) if (!uk.has(k.group(1))) wrong.add(file.getFileName() + ": no " + k.group(1));
                }
            }
        }
        for (String key : uk.keySet()) {
            // Each uk_ua key must exist in en_us and take as many arguments. For example, "%2$s
            // %1$s" and "%s %s" both count 2 and so agree.
            if (!en.has(key) || holes(en.get(key).getAsString()) != holes(uk.get(key).getAsString())) wrong.add("uk_ua: " + key);
        }
        // The Ukrainian file must declare the uk plural rule.
        assertEquals("uk", uk.get("polis.plural.rule").getAsString());
        assertEquals(List.of(), wrong);
    }

    /** Arguments after the key: top-level commas up to the closing parenthesis, strings skipped. */
    static int arguments(String src, int at) {
        // count starts at 1 because text after the key's comma holds at least one argument. depth
        // keeps commas inside f(a, b) or {a, b} from counting, and a closer met at depth 0 is the
        // call's own ')', which ends the count.
        int depth = 0, count = 1;
        for (int i = at; i < src.length(); i++) {
            char ch = src.charAt(i);
            // Quoted text is skipped up to its matching quote, hopping over the character after
            // each backslash, so commas and brackets inside literals are ignored.
            if (ch == '"' || ch == '\'') {
                while (src.charAt(++i) != ch) if (src.charAt(i) == '\\') i++;
            } else if ("([{".indexOf(ch) >= 0) depth++;
            else if (")]}".indexOf(ch) >= 0 && depth-- == 0) return count;
            else if (ch == ',' && depth == 0) count++;
        }
        // Reached only when the source ends before the call closes.
        return count;
    }

    /**
     * Returns the larger of two numbers: the count of plain %s and %d holes, and the highest
     * explicit index. "%s of %s" gives 2, "%2$s, %1$s" gives 2 and "100%%" gives 0.
     */
    static int holes(String text) {
        int next = 0, most = 0;
        Matcher m = HOLE.matcher(text);
        while (m.find()) {
            if (m.group(2).equals("%")) continue;
            if (m.group(1) != null) most = Math.max(most, Integer.parseInt(m.group(1)));
            else next++;
        }
        return Math.max(next, most);
    }
}
