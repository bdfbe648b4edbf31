package apex.common.base;

/**
 * Results that carry no value: a success, or an error.
 */
public final class VoidResult {
	private VoidResult() {}

	/**
	 * A success with no value to carry.
	 */
	public static Result<Void> of() {
		return Result.none();
	}

	/**
	 * An error carrying only its message.
	 */
	public static Result<Void> error(String message) {
		return Result.error(message);
	}
}
