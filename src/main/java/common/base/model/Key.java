package common.base.model;

import java.util.Objects;

/**
 * Natural key of a value object; two keys are equal when they are of the same class and hold
 * equal values.
 */
public abstract class Key<K> {

	protected final K value;

	protected Key(K value) {
		this.value = value;
	}

	/** The key as text, as written to JSON. */
	public abstract String strValue();

	@Override
	public boolean equals(Object obj) {
		return obj == this || obj != null && obj.getClass() == getClass() && Objects.equals(value, ((Key<?>) obj).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}
}
