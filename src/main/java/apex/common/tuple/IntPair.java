/*
 * Holds two ints as an immutable value whose equality and hash depend on both fields in order, so
 * (1, 2) and (2, 1) are different keys.
 */
package apex.common.tuple;

import java.io.Serializable;
import java.util.Objects;

/**
 * Immutable pair of ints, usable as a map key.
 */
public final class IntPair implements Serializable {

	private static final long serialVersionUID = -4526470361815208839L;

	private final int first;
	private final int second;

	private IntPair(int first, int second) {
		this.first = first;
		this.second = second;
	}

	public static IntPair of(int first, int second) {
		return new IntPair(first, second);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof IntPair)) {
			return false;
		}
		IntPair that = (IntPair) o;
		return first == that.first && second == that.second;
	}

	@Override
	public int hashCode() {
		// Objects.hash boxes both ints into a fresh array on each call; equal pairs always hash
		// alike because both fields feed the hash.
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "IntPair{" + first + ", " + second + "}";
	}
}
