package com.google.common.collect;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collector;

/**
 * The project's own set helpers, beside Guava's.
 */
public final class MoreSets {
	private MoreSets() {}

	/**
	 * An immutable copy whose contains ignores case.
	 */
	public static Set<String> toImmutableCaseInsensitiveSet(Set<String> values) {
		// Unlike the map copy, strings equal ignoring case do not throw here; the set keeps the
		// first of them.
		return ImmutableSortedSet.copyOf(String.CASE_INSENSITIVE_ORDER, values);
	}

	/**
	 * A mutable set of the elements in the given order, without duplicates.
	 */
	@SafeVarargs
	public static <T> Set<T> newLinkedHashSet(T... elements) {
		return new LinkedHashSet<>(Arrays.asList(elements));
	}

	public static <T> Collector<T, ?, Set<T>> toImmutableSet() {
		// The combiner adds b's elements after a's; a duplicate keeps its first position, since
		// ImmutableSet keeps insertion order.
		return Collector.<T, ImmutableSet.Builder<T>, Set<T>>of(
			ImmutableSet::builder,
			ImmutableSet.Builder::add,
			(a, b) -> a.addAll(b.build()),
			ImmutableSet.Builder::build);
	}
}
