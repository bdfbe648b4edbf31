package apex.common.base;

/**
 * Factories for {@link Initializer}.
 */
public final class Initializers {
	private Initializers() {}

	/**
	 * Builds the value on the first call, with that call's input, and returns the same value to
	 * every later call whatever its input. Safe to call from several threads.
	 */
	public static <T, I> Initializer<T, I> memoize(Initializer<T, I> init) {
		if (init instanceof MemoizingInitializer) {
			return init;
		}
		return new MemoizingInitializer<>(init);
	}

	/**
	 * Returns the given value for every input.
	 */
	public static <T, I> Initializer<T, I> ofInstance(T value) {
		return input -> value;
	}

	private static final class MemoizingInitializer<T, I> implements Initializer<T, I> {
		private Initializer<T, I> init;
		private volatile T value;

		MemoizingInitializer(Initializer<T, I> init) {
			this.init = init;
		}

		@Override
		public T get(I input) {
			T result = value;
			if (result == null) {
				synchronized (this) {
					result = value;
					if (init != null) {
						result = init.get(input);
						value = result;
						// The value is kept, so the initializer and what it holds can be released.
						init = null;
					}
				}
			}
			return result;
		}
	}
}
