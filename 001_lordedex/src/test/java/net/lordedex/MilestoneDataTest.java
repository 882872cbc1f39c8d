/*
 * Reads the Milestone enum's source text for its constants, each with a quoted icon item id and a
 * parent constant or null, and opens the advancement JSON named after each one. Each file must
 * name its parent as polis: plus the lowercased constant and use the impossible trigger under a
 * criterion named did. It must also show the same icon item and carry the title key
 * polis.milestone.<id>, which en_us must hold together with its .desc key.
 */
package net.lordedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** Each server/Milestone (read from its source) has its advancement with the right parent and criterion. */
class MilestoneDataTest {
    @Test
    void everyMilestoneHasItsAdvancement() throws Exception {
        String src = Files.readString(Path.of("src/main/java/net/lordedex/server/Milestone.java"));
        JsonObject lang = LangTest.lang();
        // For example, TOWN("minecraft:bell", null) gives id town with no parent, and
        // CITY("minecraft:bell", TOWN) gives parent polis:town.
        Matcher m = Pattern.compile("\\n\\s+([A-Z_]+)\\(\"([a-z_:]+)\",\\s*([A-Z_]+|null)\\)").matcher(src);
        int seen = 0;
        while (m.find()) {
            String id = m.group(1).toLowerCase();
            Path file = Path.of("src/main/resources/data/polis/advancement/" + id + ".json");
            assertTrue(Files.exists(file), file.toString());
            JsonObject adv = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            String parent = m.group(3).equals("null") ? null : "polis:" + m.group(3).toLowerCase();
            // A missing parent field compares as null, so a root milestone must have none.
            assertEquals(parent, adv.has("parent") ? adv.get("parent").getAsString() : null, id);
            assertEquals("minecraft:impossible", adv.getAsJsonObject("criteria").getAsJsonObject("did").get("trigger").getAsString());
            JsonObject display = adv.getAsJsonObject("display");
            assertEquals(m.group(2), display.getAsJsonObject("icon").get("id").getAsString());
            String title = display.getAsJsonObject("title").get("translate").getAsString();
            assertEquals("polis.milestone." + id, title);
            assertTrue(lang.has(title) && lang.has(title + ".desc"), title);
            seen++;
        }
        // The fixed count catches constants whose line shape the pattern misses, and it must
        // change whenever a milestone is added or removed.
        assertEquals(73, seen);
    }
}
