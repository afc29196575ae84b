package com.torrotro.xlrelease.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;

/**
 * Collectors that java.util.stream.Collectors lacks.
 */
public class Collectors {

    /**
     * Like java.util.stream.Collectors.toMap, but a value may be null (a variable without a value). Keys keep the order
     * of the stream; a key seen twice is an IllegalStateException.
     */
    public static <T, K, U> Collector<T, ?, Map<K, U>> toMap(Function<? super T, ? extends K> keyMapper,
                                                            Function<? super T, ? extends U> valueMapper) {
        return Collector.<T, Map<K, U>>of(
                LinkedHashMap::new,
                (map, element) -> putUnique(map, keyMapper.apply(element), valueMapper.apply(element)),
                (left, right) -> {
                    right.forEach((key, value) -> putUnique(left, key, value));
                    return left;
                });
    }

    private static <K, U> void putUnique(Map<K, U> map, K key, U value) {
        if (map.containsKey(key)) {
            throw new IllegalStateException(String.format("Duplicate key %s", key));
        }
        map.put(key, value);
    }
}
