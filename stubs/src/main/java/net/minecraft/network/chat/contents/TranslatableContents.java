// Stand-in for Minecraft's TranslatableContents: a translation key with its arguments, resolved through Language.
package net.minecraft.network.chat.contents;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }

    public String getFallback() { return fallback; }

    public Object[] getArgs() { return args; }

    /** The translation with each %s, %d or %n$s filled from the arguments; the key itself when none is known. */
    @Override public String text() {
        String format = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        Matcher m = FORMAT.matcher(format);
        StringBuilder out = new StringBuilder();
        int next = 0, last = 0;
        while (m.find()) {
            out.append(format, last, m.start());
            last = m.end();
            String kind = m.group(2);
            if (kind.equals("%")) {
                out.append('%');
                continue;
            }
            // Any letter here takes an argument and a missing one gives empty text; Minecraft
            // accepts only %s and %% and otherwise shows the format unfilled.
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            out.append(index >= 0 && index < args.length ? argText(args[index]) : "");
        }
        out.append(format.substring(last));
        return out.toString();
    }

    private static String argText(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }
}
