package apex.common.collect;

import com.google.common.collect.Iterables;

/**
 * Iterable helpers.
 */
public final class MoreIterables {
	private MoreIterables() {}

	/**
	 * The first element; the iterable must not be empty.
	 */
	public static <T> T getFirst(Iterable<? extends T> it) {
		// An empty iterable throws NoSuchElementException from its iterator.
		return it.iterator().next();
	}

	/**
	 * The one element; throws if there are none or more than one.
	 */
	public static <T> T getOnlyElement(Iterable<? extends T> it) {
		return Iterables.getOnlyElement(it);
	}
}
