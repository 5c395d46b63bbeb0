package common.base;

import com.google.common.base.Strings;

import java.util.Optional;
import java.util.UUID;

/**
 * Globally unique id of an object, kept as the lowercase UUID text, e.g.
 * "123e4567-e89b-12d3-a456-426614174000". The empty guid has the text "".
 */
public final class Guid {

	private static final Guid EMPTY = new Guid("");

	private final String value;

	private Guid(String value) {
		this.value = value;
	}

	public static Guid empty() {
		return EMPTY;
	}

	public static Guid gen() {
		return new Guid(UUID.randomUUID().toString());
	}

	/**
	 * Null, empty or non-UUID text gives an empty Optional.
	 */
	public static Optional<Guid> parse(String s) {
		if (Strings.isNullOrEmpty(s)) {
			return Optional.empty();
		}
		try {
			return Optional.of(new Guid(UUID.fromString(s.trim()).toString()));
		} catch (IllegalArgumentException e) {
			return Optional.empty();
		}
	}

	/** The parsed guid, or a newly generated one when s does not parse. */
	public static Guid orGen(String s) {
		return parse(s).orElseGet(Guid::gen);
	}

	public String value() {
		return value;
	}

	public boolean isEmpty() {
		return value.isEmpty();
	}

	public boolean nonEmpty() {
		return !isEmpty();
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || obj instanceof Guid && ((Guid) obj).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
