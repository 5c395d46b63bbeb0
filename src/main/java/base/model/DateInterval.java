/*
 * Named reporting periods, each turned into a concrete LocalDateInterval relative to the date
 * DateUtils reports as today. The label is built once per constant by EnumUtils from the Dict
 * dictionary, and toString shows it. Because toLocalDateInterval reads today on every call, the
 * result of contains can change from one day to the next. find looks up a constant by its exact
 * name.
 */
package base.model;

import base.Dict;

import common.base.date.DateUtils;
import common.base.util.EnumUtils;
import common.date.LocalDateInterval;

import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.stream.Stream;

public enum DateInterval {

  UserDefined, Today, Yesterday, LastThreeDays, LastSevenDays, LastFortnight, ThisWeek,
  LastWeek, ThisMonth, LastMonth, ThisYear, LastYear, PreviousPeriods, AllTime;

  public final String label = EnumUtils.getLabel(this, Dict.get());

  public LocalDateInterval toLocalDateInterval() {
    LocalDate today = DateUtils.today();
    LocalDate begin;
    LocalDate end;
    switch (this) {
      case Yesterday:
        begin = DateUtils.yesterday();
        end = DateUtils.yesterday();
        break;
      // Window lengths include today: minusDays(2) covers three days, which are today and the two
      // before it. LastSevenDays and LastFortnight follow the same rule.
      case LastThreeDays:
        begin = today.minusDays(2);
        end = today;
        break;
      case LastSevenDays:
        begin = today.minusDays(6);
        end = today;
        break;
      case LastFortnight:
        begin = today.minusDays(13);
        end = today;
        break;
      case ThisWeek:
        // Weeks start on Monday. getDayOfWeek().getValue() runs from 1 for Monday to 7 for Sunday,
        // so on a Thursday (value 4) begin steps back 3 days.
        begin = today.minusDays(today.getDayOfWeek().getValue() - 1);
        end = today;
        break;
      case LastWeek:
        // Goes back to this week's Monday and then 7 more days, and end is that Monday plus 6,
        // which is its Sunday. On a Wednesday (value 3) begin is 2 + 7 = 9 days back.
        begin = today.minusDays(today.getDayOfWeek().getValue() - 1).minusDays(7);
        end = begin.plusDays(6);
        break;
      case ThisMonth:
        begin = today.withDayOfMonth(1);
        end = today.with(TemporalAdjusters.lastDayOfMonth());
        break;
      case LastMonth:
        begin = today.minusMonths(1).withDayOfMonth(1);
        end = today.minusMonths(1).with(TemporalAdjusters.lastDayOfMonth());
        break;
      case ThisYear:
        begin = today.withMonth(1).withDayOfMonth(1);
        end = today.withMonth(12).withDayOfMonth(31);
        break;
      case LastYear:
        begin = today.minusYears(1).withMonth(1).withDayOfMonth(1);
        end = today.minusYears(1).withMonth(12).withDayOfMonth(31);
        break;
      // Everything up to the end of the year two years before today's year. If today falls in year
      // N, end is the last day of year N-2.
      case PreviousPeriods:
        begin = LocalDate.of(1900, 1, 1);
        end = today.minusYears(2).withMonth(12).withDayOfMonth(31);
        break;
      case AllTime:
        begin = LocalDate.of(1900, 1, 1);
        end = LocalDate.of(2100, 1, 1);
        break;
      // UserDefined has no bounds of its own here and resolves, like Today, to the single day
      // today.
      case UserDefined:
      case Today:
      default:
        begin = today;
        end = today;
    }

    return new LocalDateInterval(begin, end);
  }

  @Override
  public String toString() {
    return label;
  }

  public boolean contains(LocalDateInterval interval) {
    return toLocalDateInterval().contains(interval);
  }

  /**
   * Matches the constant name exactly and case-sensitively, not the label. An unknown value
   * returns defaultValue, and a null value throws NullPointerException inside the filter.
   */
  public static DateInterval find(String value, DateInterval defaultValue) {
    return Stream.of(DateInterval.values())
        .filter(i -> value.equals(i.name()))
        .findAny()
        .orElse(defaultValue);
  }
}
