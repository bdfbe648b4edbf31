package com.google.common.collect;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The project's own map helpers, beside Guava's.
 */
public final class MoreMaps {
	private MoreMaps() {}

	/**
	 * A mutable, thread-safe map whose String keys ignore case.
	 */
	public static <V> Map<String, V> newCaseInsensitiveMap() {
		// A skip list map orders and matches keys by the comparator, so "getName" and "GETNAME"
		// are one key; it takes no null keys or values.
		return new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
	}

	/**
	 * An immutable copy whose String keys ignore case.
	 */
	@SuppressWarnings("unchecked")
	public static <V> Map<String, V> toImmutableCaseInsensitiveMap(Map<?, ?> map) {
		// Keys that differ only in case collide, and the copy then throws
		// IllegalArgumentException.
		return ImmutableSortedMap.copyOf((Map<String, V>) map, String.CASE_INSENSITIVE_ORDER);
	}

	public static <K, V> Map<K, V> toImmutableMap(Map<K, V> map) {
		return ImmutableMap.copyOf(map);
	}

	/**
	 * The map itself, or an empty map for null.
	 */
	public static <K, V> Map<K, V> toEmptyMap(Map<K, V> map) {
		return map == null ? ImmutableMap.of() : map;
	}
}
