package apex.common.base;

/**
 * String helpers that treat null as a value and compare names without regard to case.
 */
public final class MoreStrings {
	private MoreStrings() {}

	/**
	 * Case-insensitive equality; two nulls are equal.
	 */
	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * A hash code that agrees with {@link #equalsIgnoreCase}, computed without allocating.
	 */
	public static int lowerCaseHashCode(String s) {
		if (s == null) {
			// Null hashes to 0, in line with two nulls being equal.
			return 0;
		}
		int hash = 0;
		for (int i = 0; i < s.length(); i++) {
			// Folding through upper and then lower case gives one code to characters that
			// equalsIgnoreCase matches, so "ABC" and "abc" hash alike.
			hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		}
		return hash;
	}

	/**
	 * True when no character changes under lower-casing, so "" is lower case.
	 */
	public static boolean isLowerCase(String s) {
		// A null string throws here, unlike the null-safe helpers beside it.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.toLowerCase(c) != c) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A null-safe {@link String#startsWith}: null neither starts with nor is a prefix.
	 */
	public static boolean startsWith(String s, String prefix) {
		return s != null && prefix != null && s.startsWith(prefix);
	}
}
