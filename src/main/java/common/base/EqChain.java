/*
 * Compares the fields of two objects in a chain that starts from a true Result and stays false
 * from the first mismatch on. Each method returns the same Result when it is already false or the
 * pair is trivially equal, or else a new Result carrying that comparison's outcome, so the state
 * never goes back to true. Overloads cover nulls, Optionals, date types, Money, Currency,
 * Equivalence and Entity values, and result() reads the final answer.
 */
package common.base;

import common.base.date.Datetime;
import common.base.model.Entity;
import common.date.Date;
import common.date.OptDate;
import common.date.OptDateTime;
import common.date.OptTime;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Used when there are many fields in the class and they can be checked (having equals method implemented) in one place
 * Example:
 *
 *  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    if (!(obj instanceof Impl)) return false;
    Impl m = (Impl) obj;

    return EqChain.start()
        .eq(number, m.number)
        .eq(algorithm, m.algorithm)
        .eq(type, m.type)
        .eq(sellingAmount, m.sellingAmount)
        .eq(ratio, m.ratio)
        .eq(costPrice, m.costPrice)
        .result();
  }
 *
 */
public class EqChain {
  /**
   * Immutable carrier of the running verdict; a false instance is returned unchanged by every
   * method, so later fields are not compared once one differs.
   */
  public static class Result {
    private final boolean result;

    public Result(boolean startState) {
      result = startState;
    }

    public boolean result() {
      return result;
    }

    public Result eq(String f1, String f2) {
      // Identical references, including two nulls, keep the current state; if only f1 is null the
      // result is false, and a null f2 fails through String.equals.
      return (!result || f1 == f2) ? this : new Result(f1 != null && f1.equals(f2));
    }

    public Result eq(int f1, int f2) {
      return (!result) ? this : new Result(f1 == f2);
    }

    public Result eq(Date d1, Date d2) {
      return (!result || d1 == d2) ? this : new Result(d1 != null && d1.equals(d2));
    }

    public Result eq(Datetime d1, Datetime d2) {
      return (!result || d1 == d2) ? this : new Result(d1 != null && d1.equals(d2));
    }

    public Result eq(ZonedDateTime d1, ZonedDateTime d2) {
      return (!result || d1 == d2) ? this : new Result(d1.equals(d2));
    }

    public Result eq(LocalDate d1, LocalDate d2) {
      return (!result || d1 == d2) ? this : new Result(d1.equals(d2));
    }

    public Result eq(OptDate d1, OptDate d2) {
      return (!result || d1 == d2) ? this : new Result(d1.equals(d2));
    }

    public Result eq(OptDateTime d1, OptDateTime d2) {
      // Both sides become Optional ZonedDateTime values and go through eqZonedDate, so two empty
      // values count as equal.
      return eqZonedDate(d1.toZonedDateTime(), d2.toZonedDateTime());
    }

    public Result eqId(HasId it, HasId other) {
      return eq(it.getId(), other.getId());
    }

    public Result eqDate(Optional<Date> d1, Optional<Date> d2) {
      // Two empty optionals keep the state, exactly one empty gives false, and two present values
      // go through the Date overload.
      return !result || (!d1.isPresent() && !d2.isPresent()) ? this
        : (d1.isPresent() && d2.isPresent()) ? eq(d1.get(), d2.get()) : new Result(false);
    }

    public Result eqLocalDate(Optional<LocalDate> d1, Optional<LocalDate> d2) {
      return !result || (!d1.isPresent() && !d2.isPresent()) ? this
        : (d1.isPresent() && d2.isPresent()) ? eq(d1.get(), d2.get()) : new Result(false);
    }

    public Result eqZonedDate(Optional<ZonedDateTime> d1, Optional<ZonedDateTime> d2) {
      return !result || (!d1.isPresent() && !d2.isPresent()) ? this
        : (d1.isPresent() && d2.isPresent()) ? eq(d1.get(), d2.get()) : new Result(false);
    }

    public Result eq(Money d1, Money d2) {
      return (!result || d1 == d2) ? this : new Result(d1 != null && d1.equals(d2));
    }

    public Result eq(Currency d1, Currency d2) {
      return (!result || d1 == d2) ? this : new Result(d1 != null && d1.equals(d2));
    }

    public Result eq(Equivalence d1, Equivalence d2) {
      // Uses equalsTo on the element of d2 instead of equals, so the Equivalence type decides
      // which fields matter.
      return (!result || d1 == d2) ? this : new Result(d1 != null && d1.equalsTo(d2.elem()));
    }

    public<T extends Equivalence> Result eq(Optional<T> d1, Optional<T> d2) {
      // The same Optional reference skips the check; otherwise two empty optionals give true and
      // exactly one empty gives false.
      return !result || d1 == d2 ? this : (d1.isPresent() && d2.isPresent()) ? eq(d1.get(), d2.get()) : new Result(!d1.isPresent() && !d2.isPresent());
    }

    public <T extends HasId> Result eqOptId(Optional<T> d1, Optional<T> d2) {
      // Present values are compared only by id through the int overload, so ids 5 and 5 match even
      // if other fields differ.
      return !result || d1 == d2 ? this : (d1.isPresent() && d2.isPresent()) ? eq(d1.get().getId(), d2.get().getId()) : new Result(!d1.isPresent() && !d2.isPresent());
    }

    public Result eqOptStr(Optional<String> d1, Optional<String> d2) {
      return !result || d1 == d2 ? this : (d1.isPresent() && d2.isPresent()) ? eq(d1.get(), d2.get()) : new Result(!d1.isPresent() && !d2.isPresent());
    }

    public Result check(boolean check) {
      return !result ? this : new Result(check);
    }

    public Result check(Supplier<Boolean> fn) {
      // The supplier is called only while the state is still true, so its work is skipped after an
      // earlier mismatch.
      return !result ? this : new Result(fn.get());
    }

    public Result eq(boolean d1, boolean d2) {
      return (!result) ? this : new Result(d1 == d2);
    }

    public <S extends Equivalence> Result eq(Collection<S> array1, Collection<S> array2) {
      return (!result) ? this : new Result(Equivalence.areEqual(array1, array2));
    }

    public Result eq(OptTime f1, OptTime f2) {
      // True when both times are present and equal or both are absent.
      return (!result) ? this : new Result(f1.toTime().isPresent() && f2.toTime().isPresent() && f1.toTime().get().equals(f2.toTime().get()) || !f1.toTime().isPresent() && !f2.toTime().isPresent());
    }

    public Result eqEntity(Entity e1, Entity e2) {
      return (!result) ? this : new Result(e1.equals(e2));
    }

    public Result eqEntity(Optional<? extends Entity> e1, Optional<? extends Entity> e2) {
      return !result || e1 == e2 ? this : (e1.isPresent() && e2.isPresent()) ? eqEntity(e1.get(), e2.get()) : new Result(!e1.isPresent() && !e2.isPresent());
    }
  }

  /**
   * Every chain begins here, because the true start state is what lets the first comparison take
   * effect.
   */
  public static Result start() {
    return new Result(true);
  }
}
