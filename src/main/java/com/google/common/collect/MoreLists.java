package com.google.common.collect;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collector;

/**
 * The project's own list helpers, beside Guava's.
 */
public final class MoreLists {
	private MoreLists() {}

	@SafeVarargs
	public static <T> List<T> asImmutableList(T... elements) {
		return ImmutableList.copyOf(elements);
	}

	public static <T> List<T> toImmutableList(Collection<? extends T> c) {
		return ImmutableList.copyOf(c);
	}

	/**
	 * Collects into an immutable list whose builder is sized for the expected count.
	 */
	public static <T> Collector<T, ?, List<T>> toImmutableList(int expectedSize) {
		// The combiner puts b's elements after a's, so a parallel stream keeps encounter order.
		return Collector.<T, ImmutableList.Builder<T>, List<T>>of(
			() -> ImmutableList.builderWithExpectedSize(expectedSize),
			ImmutableList.Builder::add,
			(a, b) -> a.addAll(b.build()),
			ImmutableList.Builder::build);
	}

	/**
	 * A copy of every element but the last: [Outer, Inner] gives [Outer]; an empty list gives an
	 * empty list.
	 */
	public static <T> List<T> removeLast(List<T> list) {
		// The empty check comes first, since subList(0, -1) would throw; copyOf detaches the
		// result from the view subList returns.
		return list.isEmpty() ? ImmutableList.of() : ImmutableList.copyOf(list.subList(0, list.size() - 1));
	}
}
