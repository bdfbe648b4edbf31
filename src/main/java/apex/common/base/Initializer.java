package apex.common.base;

/**
 * Builds a value, such as a member table, for the given input, usually the type that owns it.
 */
@FunctionalInterface
public interface Initializer<T, I> {
	/**
	 * The input may be ignored, as ofInstance and memoized initializers do after the first call.
	 */
	T get(I input);
}
