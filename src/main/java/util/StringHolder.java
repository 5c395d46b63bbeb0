package util;

/**
 * A mutable string passed to a method that sets it for the caller; "" until set.
 */
public class StringHolder {
	private String value = "";

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
