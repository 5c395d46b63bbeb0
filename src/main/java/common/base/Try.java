package common.base;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Result of a computation that either produced a value or failed with an exception. The
 * computation runs at once, in of/run.
 */
public final class Try<T> {

	private final T value;
	private final Exception failure;

	private Try(T value, Exception failure) {
		this.value = value;
		this.failure = failure;
	}

	public static <T> Try<T> of(ExceptionalSupplier<T> supplier) {
		try {
			return new Try<>(supplier.get(), null);
		} catch (Exception e) {
			return new Try<>(null, e);
		}
	}

	public static Try<Void> run(ExceptionalRunnable runnable) {
		return of(() -> {
			runnable.run();
			return null;
		});
	}

	public boolean isSuccess() {
		return failure == null;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	/**
	 * The value; a failure is rethrown, wrapped in a RuntimeException when it is a checked one.
	 */
	public T get() {
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		} else if (failure != null) {
			throw new RuntimeException(failure);
		}
		return value;
	}

	public T getOrElse(T other) {
		return isSuccess() ? value : other;
	}

	public Try<T> onSuccess(Consumer<? super T> consumer) {
		if (isSuccess()) {
			consumer.accept(value);
		}
		return this;
	}

	public Try<T> onFailure(Consumer<? super Exception> consumer) {
		if (isFailure()) {
			consumer.accept(failure);
		}
		return this;
	}

	/** A success stays as it is; a failure becomes a success with the value fn gives for it. */
	public Try<T> recover(Function<? super Exception, ? extends T> fn) {
		return isSuccess() ? this : new Try<>(fn.apply(failure), null);
	}
}
