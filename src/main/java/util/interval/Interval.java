package util.interval;

import common.base.date.DateUtils;

import java.util.Date;

import util.datetime.DateFormat;
import util.datetime.DateUtil;

/**
 * The interval from..until that also accepts <code>null</code> values.
 */
public class Interval implements Comparable {

  /**
   * Null means the interval is open on this side; the non-exact constructor truncates both bounds
   * to midnight.
   */
  public final Date from;

  public final Date until;

  public Interval(final Date from, final Date until) {
    this(from, until, false);
  }

  /**
   * With exact false, both bounds are cut to midnight, so intervals made that way compare by
   * calendar day.
   */
  public Interval(final Date from, final Date until, final boolean exact) {
    super();
    this.from = exact ? from : DateUtils.midnight(from);
    this.until = exact ? until : DateUtils.midnight(until);
  }

  public Date getFrom() {
    return from;
  }

  public Date getUntil() {
    return until;
  }

  @Override
  public String toString() {
    return DateFormat.formatDate(from) + " - " + DateFormat.formatDate(until);
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj instanceof Interval == false) {
      return false;
    }
    // Equality follows compareTo, so two intervals with the same days are equal even when their
    // times of day differ.
    return compareTo((Interval) obj) == 0;
  }

  /**
   * Returns <code>true</code> if the given interval overlaps this interval.
   * <p>
   * Note that null is interpreted as "undefined", so a fully open interval [null; null] overlaps
   * every interval.
   */
  public boolean overlaps(final Interval other) {

    // either interval fully open: they potentially overlap
    if (from == null && until == null || other.from == null && other.until == null) {
      return true;
    }

    // this starts before the other ends
    if (from != null && other.until != null) {
      if (from.before(other.until)) {
        if (until == null || other.from == null) {
          return true;
        }
        // Only reached when this interval starts before the other ends and all four bounds are
        // set.
        if (until.after(other.until) || from.after(other.from)) {
          return true;
        }
      }
    }
    // this ends after the other starts
    if (until != null && other.from != null) {
      if (until.after(other.from)) {
        if (from == null || other.until == null) {
          return true;
        }
        if (from.before(other.from) || until.before(other.until)) {
          return true;
        }
      }
    }
    // start of this on the same day as a boundary of the other
    if (from != null) {
      // The strict before/after checks above miss touching bounds, so a shared boundary day counts
      // as overlap here.
      if (DateUtil.delta(from, other.until) == 0 || DateUtil.delta(from, other.from) == 0) {
        return true;
      }
    }
    // end of this on the same day as a boundary of the other
    if (until != null) {
      if (DateUtil.delta(until, other.from) == 0 || DateUtil.delta(until, other.until) == 0) {
        return true;
      }
    }

    return false;
  }

  @Override
  public int hashCode() {
    // Inverting the until hash keeps [a; b] and [b; a] from hashing alike; a null until hashes as
    // all ones.
    return (from == null ? 0 : from.hashCode()) ^ (until == null ? 0xFFFFFFFF : ~until.hashCode());
  }

  /**
   * Returns the number of nights this interval spans.
   */
  public int getNightCount() {
    // Argument order is until then from, so a one-night stay gives 1 and the same day gives 0.
    return DateUtil.delta(until, from);
  }

  /**
   * Returns the number of days this interval spans, i.e. the number of nights plus one.
   */
  public int getDayCount() {
    return getNightCount() + 1;
  }

  @Override
  public int compareTo(final Object obj) {
    if (!(obj instanceof Interval)) {
      // A non-Interval compares as equal, so mixing types in a sorted list never throws.
      return 0;
    }

    final Interval other = (Interval) obj;

    // Two open starts are ordered by their ends alone.
    if (from == null && other.from == null) {
      return DateUtil.delta(until, other.until);
    }

    final int fromCompare = DateUtil.delta(from, other.from);
    if (fromCompare == 0) {

      if (until == null && other.until == null) {
        return 0;
      }

      return DateUtil.delta(until, other.until);
    } else {

      return fromCompare;
    }
  }

  /**
   * Returns true if this date is contained in this interval.
   */
  public boolean contains(final Date d) {
    return DateUtil.dateBelongsToInterval(d, from, until);
  }

  /**
   * Returns true if the given interval is fully contained in this interval.
   */
  public boolean contains(final Interval other) {

    // A fully open interval contains every interval, including another fully open one.
    if (from == null && until == null) {
      return true;
    }

    if (other.from == null && other.until == null) {
      return (from == null && until == null);
    }

    // An interval open at the start fits only inside one that is also open at the start.
    if (other.from == null) {
      return (from == null && DateUtil.delta(until, other.until) >= 0);
    }

    if (other.until == null) {
      return (until == null && DateUtil.delta(from, other.from) <= 0);
    }

    if (from == null) {
      return DateUtil.delta(other.until, until) <= 0;
    }

    if (until == null) {
      return DateUtil.delta(other.from, from) >= 0;
    }

    // Both bounds set: the other must start on or after this start and end on or before this end.
    return DateUtil.delta(other.from, from) >= 0 && DateUtil.delta(other.until, until) <= 0;
  }
}
