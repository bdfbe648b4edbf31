/*
 * Mutable serializable box for one boolean, so that a flag can be changed through a shared
 * reference.
 */
package apex.common.tuple;

import java.io.Serializable;

public class BooleanHolder implements Serializable {
	
	private static final long serialVersionUID = 2623699057546497185L;
	
	public boolean value;
	
	public BooleanHolder(boolean value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "BooleanHolder{" + value + "}";
	}
	
	
}
