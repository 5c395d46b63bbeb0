package util;

/**
 * A mutable boolean passed to a method that sets it for the caller; false until set.
 */
public class BooleanHolder {
	private boolean value;

	public boolean getValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}
}
