/*
 * Holds exactly one of two alternative values, a left or a right, through the two implementations
 * Left and Right. Callers create instances only through left() and right(), because both
 * constructors are private. The single-function map and flatMap act on the right value and pass a
 * left through unchanged, while the two-function variants apply whichever function matches the
 * side that is present. withLeft and withRight run a side effect on the matching side and return
 * the same instance so calls can be chained.
 */
package common.base;

import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public interface Either<L, R> {
	static <L, R> Either<L, R> left(L left) {
		return new Left<L, R>(left);
	}

	static <L, R> Either<L, R> right(R right) {
		return new Right<L, R>(right);
	}

	L getLeft();

	R getRight();

	boolean isLeft();

	boolean isRight();

	<T> Either<L, T> map(Function<R, T> f);

  <T> Either<L, T> flatMap(Function<R, Either<L, T>> f);

	<NL, NR> Either<NL, NR> map(Function<L, NL> f, Function<R, NR> g);

  <NL, NR> Either<NL, NR> flatMap(Function<L, Either<NL, NR>> f, Function<R, Either<NL, NR>> g);

	Either<L, R> withLeft(Consumer<L> fn);

	Either<L, R> withRight(Consumer<R> fn);

  default Optional<R> toOptional() {
    // A right holding null also gives an empty Optional because of ofNullable, so an empty result
    // does not prove the value was a left.
    return isRight() ? Optional.ofNullable(getRight()) : Optional.empty();
  }

	public static class Left<L, R> implements Either<L, R> {
		private Left(L l) {
			leftValue = l;
		}

		L leftValue;

		@Override
		public L getLeft() {
			return leftValue;
		}

		@Override
		public R getRight() {
			// Throws instead of returning null, so callers must check isLeft or isRight first.
			throw new NoSuchElementException("Tried to getRight from a Left");
		}

		@Override
		public boolean isLeft() {
			return true;
		}

		@Override
		public boolean isRight() {
			return false;
		}

		@Override
		public <T> Either<L, T> map(Function<R, T> f) {
			// The left value is rewrapped in a new Left so that the right type parameter can
			// change to T; f is never called.
			return left(leftValue);
		}

    @Override
    public <T> Either<L, T> flatMap(Function<R, Either<L, T>> f) {
      return left(leftValue);
    }

		@Override
		public <NL, NR> Either<NL, NR> map(Function<L, NL> f, Function<R, NR> g) {
			// Only f runs and g is ignored, e.g. map(String::length, g) on left("abc") gives
			// left(3).
			return left(f.apply(leftValue));
		}

    @Override
    public <NL, NR> Either<NL, NR> flatMap(Function<L, Either<NL, NR>> f, Function<R, Either<NL, NR>> g) {
      return f.apply(leftValue);
    }

		@Override
		public Either<L, R> withLeft(Consumer<L> fn) {
			fn.accept(leftValue);
			return this;
		}

		@Override
		public Either<L, R> withRight(Consumer<R> fn) {
			return this;
		}

    @Override
    public int hashCode() {
      return leftValue.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      // A Left never equals a Right, even when both hold equal values.
      return (obj instanceof Left) && leftValue.equals(((Left)obj).leftValue);
    }

    @Override
    public String toString() {
      return "Either.left(" + leftValue.toString() + ")";
    }
  }

	public static class Right<L, R> implements Either<L, R> {
		private Right(R r) {
			rightValue = r;
		}

		private final R rightValue;

		@Override
		public L getLeft() {
			throw new NoSuchElementException("Tried to getLeft from a Right");
		}

		@Override
		public R getRight() {
			return rightValue;
		}

		@Override
		public boolean isLeft() {
			return false;
		}

		@Override
		public boolean isRight() {
			return true;
		}

		@Override
		public <T> Either<L, T> map(Function<R, T> f) {
			return right(f.apply(rightValue));
		}

    @Override
    public <T> Either<L, T> flatMap(Function<R, Either<L, T>> f) {
      // The function's result is returned as is, so it may turn a right into a left.
      return f.apply(rightValue);
    }

		@Override
		public <NL, NR> Either<NL, NR> map(Function<L, NL> f, Function<R, NR> g) {
			return Either.right(g.apply(rightValue));
		}

    @Override
    public <NL, NR> Either<NL, NR> flatMap(Function<L, Either<NL, NR>> f, Function<R, Either<NL, NR>> g) {
      return g.apply(rightValue);
    }

		@Override
		public Either<L, R> withLeft(Consumer<L> fn) {
			return this;
		}

		@Override
		public Either<L, R> withRight(Consumer<R> fn) {
			fn.accept(rightValue);
			return this;
		}

    @Override
    public int hashCode() {
      return rightValue.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      return (obj instanceof Right) && rightValue.equals(((Right)obj).rightValue);
    }

    @Override
    public String toString() {
      return "Either.right(" + rightValue.toString() + ")";
    }
  }
}
