// Stand-in for FML's IConfigSpec: a config's layout, which takes the values read from its file.
package net.neoforged.fml.config;

import java.util.Map;

public interface IConfigSpec {
    /** Takes the file's values, by dotted path (section.key) to the text after "="; absent or bad values keep their defaults. */
    void acceptConfig(Map<String, String> values);
}
