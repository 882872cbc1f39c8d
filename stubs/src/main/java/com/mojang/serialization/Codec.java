// Stand-in for DataFixerUpper's Codec: encodes a value into a DynamicOps form and parses it back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

public interface Codec<A> {

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<Integer> INT = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer input) {
            return DataResult.success(ops.createInt(input));
        }

        @Override
        public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }

        @Override
        public String toString() {
            return "Int";
        }
    };

    Codec<Long> LONG = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Long input) {
            return DataResult.success(ops.createLong(input));
        }

        @Override
        public <T> DataResult<Long> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }

        @Override
        public String toString() {
            return "Long";
        }
    };

    Codec<Double> DOUBLE = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Double input) {
            return DataResult.success(ops.createDouble(input));
        }

        @Override
        public <T> DataResult<Double> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }

        @Override
        public String toString() {
            return "Double";
        }
    };

    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean input) {
            return DataResult.success(ops.createBoolean(input));
        }

        @Override
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }

        @Override
        public String toString() {
            return "Bool";
        }
    };

    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) {
            return DataResult.success(ops.createString(input));
        }

        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }

        @Override
        public String toString() {
            return "String";
        }
    };

    /** An int in [min, max]; anything else is an error naming the value and the range. */
    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = v -> v >= min && v <= max
                ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
        return INT.flatXmap(check, check);
    }

    /** A double in [min, max]; anything else is an error naming the value and the range. */
    static Codec<Double> doubleRange(double min, double max) {
        Function<Double, DataResult<Double>> check = v -> v >= min && v <= max
                ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
        return DOUBLE.flatXmap(check, check);
    }

    /** Always decodes to {@code value}; encodes as an empty map. */
    static <A> Codec<A> unit(A value) {
        return MapCodec.unit(value).codec();
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return MapCodec.unit(value).codec();
    }

    /** A list of this codec's values; every failing element is reported. */
    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> out = new ArrayList<>();
                List<String> errors = new ArrayList<>();
                for (int i = 0; i < input.size(); i++) {
                    int index = i;
                    DataResult<T> r = element.encodeStart(ops, input.get(i));
                    r.result().ifPresent(out::add);
                    r.error().ifPresent(e -> errors.add("[" + index + "]: " + e.message()));
                }
                if (!errors.isEmpty()) {
                    String message = String.join("; ", errors);
                    return DataResult.error(() -> message);
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<T> in = stream.toList();
                    List<A> out = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    for (int i = 0; i < in.size(); i++) {
                        int index = i;
                        DataResult<A> r = element.parse(ops, in.get(i));
                        r.result().ifPresent(out::add);
                        r.error().ifPresent(e -> errors.add("[" + index + "]: " + e.message()));
                    }
                    List<A> list = Collections.unmodifiableList(out);
                    if (!errors.isEmpty()) {
                        String message = String.join("; ", errors);
                        return DataResult.error(() -> message, list);
                    }
                    return DataResult.success(list);
                });
            }

            @Override
            public String toString() {
                return "List[" + element + "]";
            }
        };
    }

    /** This codec under the key {@code name}; a missing key or a failing value is an error naming the key. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.error(() -> "No key " + name + " in " + input);
                }
                return codec.parse(ops, value).mapError(m -> name + ": " + m);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> into) {
                return codec.encodeStart(ops, input).mapError(m -> name + ": " + m).map(v -> {
                    into.put(name, v);
                    return into;
                });
            }

            @Override
            public String toString() {
                return "Field[" + name + ": " + codec + "]";
            }
        };
    }

    /**
     * This codec under the key {@code name}, or {@code defaultValue} when the key is missing. A value that is
     * present but fails is still an error. A value equal to the default is not written.
     */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.success(defaultValue);
                }
                return codec.parse(ops, value).mapError(m -> name + ": " + m);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> into) {
                if (Objects.equals(input, defaultValue)) {
                    return DataResult.success(into);
                }
                return codec.encodeStart(ops, input).mapError(m -> name + ": " + m).map(v -> {
                    into.put(name, v);
                    return into;
                });
            }

            @Override
            public String toString() {
                return "OptionalField[" + name + ": " + codec + "]";
            }
        };
    }

    /** Both ways may fail: {@code to} after decoding, {@code from} before encoding. */
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> codec = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return from.apply(input).flatMap(a -> codec.encodeStart(ops, a));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return codec.parse(ops, input).flatMap(a -> to.apply(a).map(s -> s));
            }

            @Override
            public String toString() {
                return codec + "[flatXmapped]";
            }
        };
    }

    /**
     * Goes through flatXmap, so the result's toString ends in "[flatXmapped]"; in DataFixerUpper,
     * xmap's codec ends in "[xmapped]" instead.
     */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    /** Decoding may fail, encoding may not. */
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        // Goes through flatXmap, so the result's toString ends in "[flatXmapped]"; in
        // DataFixerUpper, comapFlatMap's codec ends in "[comapFlatMapped]" instead.
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }
}
