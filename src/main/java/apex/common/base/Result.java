/*
 * Represents an outcome that is a non-null value, nothing, or a non-empty error message. The
 * factories of, none and error each build one of these states. The query methods check the state
 * before reading it, so callers test hasError before calling isPresent, absent or get.
 */
package apex.common.base;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Objects;

public class Result<V> {
	private static final Result<?> NONE = new Result<>(null, null);

	private final V value;
	private final String error;

	Result(V value, String error){
		this.value = value;
		this.error = error;
	}

	public static <V> Result<V> of(V value){
		return new Result<>(Objects.requireNonNull(value), null);
	}

	@SuppressWarnings("unchecked")
	public static <V> Result<V> none(){
		return (Result<V>) NONE;
	}

	public static <V> Result<V> error(String error){
		// emptyToNull maps an empty message to null, so requireNonNull rejects both null and empty
		// text.
		return new Result<>(null, Objects.requireNonNull(Strings.emptyToNull(error)));
	}

	public boolean isPresent(){
		Preconditions.checkState(!hasError());
		return value != null;
	}

	public boolean absent(){
		Preconditions.checkState(!hasError());
		return value == null;
	}

	public boolean hasError(){
		return !Strings.isNullOrEmpty(error);
	}

	public boolean hasResult(){
		return value != null || !Strings.isNullOrEmpty(error);
	}

	public V get(){
		// Throws IllegalStateException from isPresent when an error is held, and
		// IllegalArgumentException when there is no value.
		Preconditions.checkArgument(isPresent());
		return value;
	}

	public String getError(){
		Preconditions.checkArgument(hasError());
		return error;
	}

	public void throwIfError(){
		if(error != null){
			throw new IllegalStateException(error);
		}
	}

	@Override
	public String toString(){
		return hasError() ? "an error: " + error : "a value: " + value;
	}
}
