// Stand-in for NeoForge's ModConfigSpec: a config's keys under [section]s, each holding its default until a file gives it a value.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = values;
    }

    /** True once a config file (or its absence) was read for this spec. */
    public boolean isLoaded() { return loaded; }

    /** Reads `key = value` lines under `[section]` headers; keys not in the file, or refused, keep their defaults. */
    public void load(Path file) {
        values.values().forEach(v -> v.value = null);
        if (file != null && Files.isRegularFile(file)) {
            try {
                String section = "";
                for (String raw : Files.readAllLines(file)) {
                    String line = raw.strip();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    if (line.startsWith("[")) {
                        section = line.replaceAll("[\\[\\]\\s]", "");
                        continue;
                    }
                    int eq = line.indexOf('=');
                    if (eq < 0) continue;
                    String key = line.substring(0, eq).strip();
                    ConfigValue<?> value = values.get(section.isEmpty() ? key : section + "." + key);
                    if (value != null) value.accept(parse(line.substring(eq + 1).strip()));
                }
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        loaded = true;
    }

    private static Object parse(String text) {
        if (text.startsWith("[") && text.endsWith("]")) {
            List<Object> list = new ArrayList<>();
            String inner = text.substring(1, text.length() - 1).strip();
            if (!inner.isEmpty()) for (String part : inner.split(",")) list.add(parse(part.strip()));
            return list;
        }
        if (text.startsWith("\"") && text.endsWith("\"") && text.length() >= 2) return text.substring(1, text.length() - 1);
        if (text.equals("true") || text.equals("false")) return Boolean.parseBoolean(text);
        try {
            return text.contains(".") || text.contains("e") || text.contains("E") ? (Object) Double.parseDouble(text) : (Object) Integer.parseInt(text);
        } catch (NumberFormatException e) {
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException notNumber) {
                return text;
            }
        }
    }

    /** Builds a spec: push/pop sections, comment the next key, define keys with defaults and checks. */
    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        public Builder comment(String... lines) { return this; }

        public Builder push(String section) {
            path.add(section);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(String key, V value) {
            values.put(String.join(".", path) + (path.isEmpty() ? "" : ".") + key, value);
            return value;
        }

        public <T> ConfigValue<T> define(String key, T defaultValue) {
            return define(key, defaultValue, o -> o != null && defaultValue.getClass().isInstance(o));
        }

        public <T> ConfigValue<T> define(String key, T defaultValue, Predicate<Object> validator) {
            return add(key, new ConfigValue<>(defaultValue, validator));
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(key, new BooleanValue(defaultValue));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(key, new IntValue(defaultValue, min, max));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(key, new DoubleValue(defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String key, List<? extends T> defaultValue, Supplier<T> newElement, Predicate<Object> validator) {
            return add(key, new ConfigValue<List<? extends T>>(defaultValue, o -> o instanceof List<?> l && !l.isEmpty() && l.stream().allMatch(validator)));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String key, List<? extends T> defaultValue, Supplier<T> newElement, Predicate<Object> validator) {
            return add(key, new ConfigValue<List<? extends T>>(defaultValue, o -> o instanceof List<?> l && l.stream().allMatch(validator)));
        }

        public ModConfigSpec build() { return new ModConfigSpec(new LinkedHashMap<>(values)); }
    }

    /** One key: its default, and the value a file gave it when that value passed the check. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final T defaultValue;
        private final Predicate<Object> validator;
        Object value;

        ConfigValue(T defaultValue, Predicate<Object> validator) {
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        void accept(Object read) {
            Object fitted = fit(read);
            if (fitted != null && validator.test(fitted)) value = fitted;
        }

        Object fit(Object read) { return read; }

        @SuppressWarnings("unchecked")
        @Override public T get() { return value == null ? defaultValue : (T) value; }

        public T getDefault() { return defaultValue; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue, o -> o instanceof Boolean);
        }

        public boolean getAsBoolean() { return get(); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue, int min, int max) {
            super(defaultValue, o -> o instanceof Integer i && i >= min && i <= max);
        }

        @Override Object fit(Object read) { return read instanceof Number n && n.doubleValue() == n.intValue() ? (Object) n.intValue() : read; }

        public int getAsInt() { return get(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue, double min, double max) {
            super(defaultValue, o -> o instanceof Double d && d >= min && d <= max);
        }

        @Override Object fit(Object read) { return read instanceof Number n ? (Object) n.doubleValue() : read; }

        public double getAsDouble() { return get(); }
    }
}
