// Stand-in for NeoForge's ModConfigSpec: a config's values with their defaults and checks; each holds its default, or the
// value its file gives when that value reads and passes its check.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** Whether the config's file was read. */
    public boolean isLoaded() { return loaded; }

    @Override
    public void acceptConfig(Map<String, String> file) {
        for (ConfigValue<?> value : values) value.accept(file.get(value.path));
        loaded = true;
    }

    /** Reads the values from a config file of `key = value` lines under `[section]` headers (defaults where it or a key is missing). */
    public void load(java.nio.file.Path file) { acceptConfig(net.neoforged.fml.ModContainer.readConfig(file)); }

    /** Builds a spec: values defined under the sections pushed so far. */
    public static class Builder {
        private final List<String> sections = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /** The comment written over the next value (the stand-in writes no file, so it is not kept). */
        public Builder comment(String... lines) { return this; }

        public Builder push(String section) {
            sections.add(section);
            return this;
        }

        public Builder pop() {
            sections.remove(sections.size() - 1);
            return this;
        }

        /** A value of the default's own kind. */
        public <T> ConfigValue<T> define(String key, T defaultValue) {
            return define(key, defaultValue, o -> o != null && defaultValue.getClass().isInstance(o));
        }

        public <T> ConfigValue<T> define(String key, T defaultValue, Predicate<Object> check) {
            return add(new ConfigValue<>(path(key), defaultValue, check));
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(path(key), defaultValue));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(path(key), defaultValue, o -> o instanceof Integer i && i >= min && i <= max));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(key), defaultValue, o -> o instanceof Double d && d >= min && d <= max));
        }

        /** A list; every element must pass the element check. */
        public <T> ConfigValue<List<? extends T>> defineList(String key, List<? extends T> defaultValue, Supplier<T> newElement,
                Predicate<Object> elementCheck) {
            return add(new ConfigValue<>(path(key), defaultValue, o -> o instanceof List<?> l && l.stream().allMatch(elementCheck)));
        }

        /** A list that may be empty; every element must pass the element check. */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String key, List<? extends T> defaultValue, Supplier<T> newElement,
                Predicate<Object> elementCheck) {
            return defineList(key, defaultValue, newElement, elementCheck);
        }

        public ModConfigSpec build() { return new ModConfigSpec(List.copyOf(values)); }

        private String path(String key) {
            return sections.isEmpty() ? key : String.join(".", sections) + "." + key;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    /** One value of the config. */
    public static class ConfigValue<T> implements Supplier<T> {
        final String path;
        private final T defaultValue;
        private final Predicate<Object> check;
        private T value;

        ConfigValue(String path, T defaultValue, Predicate<Object> check) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.check = check;
            this.value = defaultValue;
        }

        /**
         * Before the file is read this gives the default, where NeoForge's ConfigValue throws
         * IllegalStateException.
         */
        @Override public T get() { return value; }

        public T getDefault() { return defaultValue; }

        /** The file's text for this value, read as the default's kind; unread or failing its check, the default stays. */
        @SuppressWarnings("unchecked")
        void accept(String text) {
            Object read = text == null ? null : read(text.trim(), defaultValue);
            value = read != null && check.test(read) ? (T) read : defaultValue;
        }

        private static Object read(String text, Object like) {
            try {
                if (like instanceof Boolean) return text.equals("true") ? Boolean.TRUE : text.equals("false") ? Boolean.FALSE : null;
                if (like instanceof Integer) return Integer.valueOf(text);
                if (like instanceof Long) return Long.valueOf(text);
                if (like instanceof Double) return Double.valueOf(text);
                if (like instanceof String) return text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : null;
                if (like instanceof List<?>) {
                    if (!text.startsWith("[") || !text.endsWith("]")) return null;
                    String inside = text.substring(1, text.length() - 1).trim();
                    List<Object> list = new ArrayList<>();
                    if (inside.isEmpty()) return list;
                    // This splits at every comma, quoted or not, so a string element holding a
                    // comma comes apart, unlike a TOML list.
                    for (String part : inside.split(",")) {
                        String p = part.trim();
                        if (p.startsWith("\"")) list.add(read(p, ""));
                        else if (p.contains(".") || p.contains("e") || p.contains("E")) list.add(Double.valueOf(p));
                        else list.add(Integer.valueOf(p));
                    }
                    return list;
                }
            } catch (NumberFormatException bad) {
                return null;
            }
            return null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, o -> o instanceof Boolean);
        }

        public boolean getAsBoolean() { return get(); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, Predicate<Object> check) {
            super(path, defaultValue, check);
        }

        public int getAsInt() { return get(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, Predicate<Object> check) {
            super(path, defaultValue, check);
        }

        public double getAsDouble() { return get(); }
    }
}
