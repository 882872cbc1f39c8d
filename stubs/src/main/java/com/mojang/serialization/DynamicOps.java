// Stand-in for DataFixerUpper's DynamicOps: how codecs read and build one serialized form (numbers, strings, booleans, lists, string-keyed maps).
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/**
 * Maps use String keys here, unlike DataFixerUpper, which keys them by T.
 */
public interface DynamicOps<T> {

    /** The form's "nothing" value. */
    T empty();

    T createNumeric(Number value);

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> elements);

    /** A map from the given entries, in their order. */
    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    /** The entries of a map; entries holding the form's null are left out. */
    DataResult<Map<String, T>> getMap(T input);
}
