/*
 * Holds two values as public final fields and compares pairs by both values, with null allowed for
 * either one.
 */
package common.base.util;

import java.util.Objects;

/**
 * Immutable pair of two values, either of which may be null.
 */
public class Pair<A, B> {

	public final A value1;
	public final B value2;

	public Pair(A value1, B value2) {
		this.value1 = value1;
		this.value2 = value2;
	}

	public static <A, B> Pair<A, B> of(A value1, B value2) {
		return new Pair<>(value1, value2);
	}

	@Override
	public boolean equals(Object o) {
		// Using instanceof rather than a class check means an instance of a subclass holding equal
		// values also counts as equal, and null gives false.
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(value1, p.value1) && Objects.equals(value2, p.value2);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value1, value2);
	}
}
