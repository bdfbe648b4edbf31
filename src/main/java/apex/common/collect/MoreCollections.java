package apex.common.collect;

import java.util.Collection;

/**
 * Collection helpers.
 */
public final class MoreCollections {
	private MoreCollections() {}

	/**
	 * A read-only view of head followed by tail; the tail is not copied.
	 */
	public static <T> Collection<T> prependCollection(T head, Collection<? extends T> tail) {
		// Changes to the tail show through the view, since it is not copied.
		return new SinglePrependCollection<>(head, tail);
	}

	public static boolean isNullOrEmpty(Collection<?> c) {
		// Null counts as empty.
		return c == null || c.isEmpty();
	}
}
