/*
 * Exposes one shared weak string interner: equal strings come back as the first stored instance,
 * which can still be garbage collected, and null passes through without being interned.
 */
package apex.common.base;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

public class WeakStringInterner  implements Interner<String>{

	private static final WeakStringInterner INSTANCE = new WeakStringInterner();
	private final Interner<String> interner;

	private WeakStringInterner() {
		interner = Interners.newWeakInterner();
	}

	public static WeakStringInterner get(){
		return INSTANCE;
	}

	@Override
	public String intern(String sample) {
		return sample == null ? null : interner.intern(sample);
	}
	
}
