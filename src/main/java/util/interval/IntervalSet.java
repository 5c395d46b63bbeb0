package util.interval;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import common.swing.Resources;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import util.datetime.DateFormat;
import util.datetime.DateUtil;
import util.datetime.DateValue;

/**
 * A list of intervals.
 */
public class IntervalSet implements Iterable<Interval> {

  /**
   * Kept in insertion order until a sorting method runs; several methods sort it in place.
   */
  private List<Interval> intervals = Lists.newArrayList();

  /**
   * Cached text from buildString; every mutator resets it to null so it is rebuilt.
   */
  private String string;

  /**
   * Adds a new interval to the list.
   */
  public void add(final Interval interval) {
    intervals.add(interval);
    string = null;
  }

  /**
   * Returns true if the set contains no intervals.
   */
  public boolean isEmpty() {
    return intervals.isEmpty();
  }

  /**
   * Returns a string representation of this interval set - intervals that have a common boundary
   * are combined if possible.
   */
  @Override
  public String toString() {

    // for no intervals or just one fully open interval (null/null), return "all"
    if (intervals.isEmpty() || intervals.size() == 1 && intervals.get(0).from == null
            && intervals.get(0).until == null) {
      // This label is not cached, so it follows the current resource text.
      return Resources.getText("label.all", IntervalSet.class);
    }

    if (string == null) {
      buildString();
    }

    return string;
  }

  /**
   * Builds the string representation for this interval set.
   */
  private void buildString() {

    final StringBuilder builder = new StringBuilder();
    // Sorting first lets adjacent intervals be merged in one pass.
    Collections.sort(intervals);

    // iterate over the list of intervals and combine intervals with common boundaries
    Date from = intervals.get(0).from;
    Date until = intervals.get(0).until;

    int lastYear = 0;
    for (int i = 1; i < intervals.size(); i++) {
      final Date intervalFrom = intervals.get(i).from;
      final Date intervalUntil = intervals.get(i).until;

      // do append the last representation
      if (DateUtil.delta(intervalFrom, until) != 1) {
        flushPeriod(builder, from, until, lastYear, false);

        // update the year
        lastYear = DateValue.y(from != null ? from : until);

        // a new representation starts here
        from = intervalFrom;
      }
      // The run's end always moves to the newest interval, merged or not.
      until = intervalUntil;
    }

    flushPeriod(builder, from, until, lastYear, true);
    string = builder.toString();
  }

  private void flushPeriod(final StringBuilder builder, final Date from, final Date until,
          final int lastYear, final boolean last) {

    if (from == null) {
      builder.append(Resources.getText("label.until", IntervalSet.class));
      builder.append(" ");
      builder.append(DateFormat.formatDate(until));
    } else if (until == null) {
      if (builder.length() > 0) {
        builder.append(", ");
      }
      builder.append(DateFormat.formatDate(from));
      builder.append(" ");
      builder.append(Resources.getText("label.from", IntervalSet.class));
    } else {
      final int fromYear = DateValue.y(from);
      final int untilYear = DateValue.y(until);

      // separate from the previous period, closing it with its year if this period is in
      // another year
      if (lastYear != 0) {
        // A year is printed only when it changes, e.g. "01.03-05.03, 10.03-12.03.24" for two
        // periods in the same year.
        if (lastYear != fromYear || lastYear != untilYear) {
          appendYear(builder, lastYear);
        }
        builder.append(", ");
      }

      final boolean differentYears = fromYear != untilYear;
      builder.append(differentYears ? DateFormat.formatDate(from) : DateFormat.formatDateNoYear(from));

      builder.append("-");
      builder.append(differentYears ? DateFormat.formatDate(until) : DateFormat.formatDateNoYear(until));

      // append the last year if this period is the last one
      if (last && !differentYears) {
        appendYear(builder, untilYear);
      }
    }
  }

  private void appendYear(final StringBuilder builder, final int year) {
    // Two-digit year, e.g. 2024 becomes ".24".
    builder.append(".").append(String.format("%02d", year % 100));
  }

  /**
   * Returns the iterator.
   */
  @Override
  public Iterator<Interval> iterator() {
    return intervals.iterator();
  }

  /**
   * Returns all intervals that overlap with their neighbour in the sorted set.
   */
  public Collection<Interval> getIntersections() {
    final Set<Interval> intersections = Sets.newHashSet();

    Collections.sort(intervals);
    for (int i = 0; i < intervals.size() - 1; i++) {
      final Interval this_ = intervals.get(i);
      final Interval other = intervals.get(i + 1);
      if (this_.overlaps(other)) {
        intersections.add(this_);
        intersections.add(other);
      }
    }

    return intersections;
  }

  /**
   * Clears the set.
   */
  public void clear() {
    intervals.clear();
    string = null;
  }

  /**
   * Returns the end of the last interval.
   */
  public Date getLastDate() {
    // The list is sorted by start, so this is the end of the latest-starting interval, not
    // necessarily the latest end.
    Date lastDate = null;
    Collections.sort(intervals);
    if (intervals.size() > 0) {
      lastDate = intervals.get(intervals.size() - 1).until;
    }
    return lastDate;
  }

  /**
   * Returns true if one of the intervals here entirely contains the given interval, or if there
   * are no intervals.
   */
  public boolean contains(final Interval interval) {

    // An empty set means no restriction, so everything counts as contained.
    if (intervals.isEmpty()) {
      return true;
    }

    boolean ok = false;
    for (final Interval i : intervals) {
      if (i.contains(interval)) {
        ok = true;
        break;
      }
    }

    return ok;
  }

  /**
   * Adds all members of the other set to this set.
   */
  public void addAll(final IntervalSet other) {
    intervals.addAll(other.intervals);
    string = null;
  }
}
