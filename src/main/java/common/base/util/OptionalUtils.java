package common.base.util;

import java.util.Optional;
import java.util.function.Supplier;

public final class OptionalUtils {

	private OptionalUtils() {
	}

	/** The optional itself when present, otherwise the one the supplier gives. */
	public static <T> Optional<T> orElse(Optional<T> optional, Supplier<Optional<T>> other) {
		return optional.isPresent() ? optional : other.get();
	}
}
