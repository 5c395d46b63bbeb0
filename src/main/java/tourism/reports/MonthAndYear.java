/*
 * An immutable month-and-year value that orders by year, then by month. For example, (12, 2020)
 * sorts before (1, 2021) because the year difference of -1 decides. Equal values have the same
 * month and year, and so equal hash codes.
 */
package tourism.reports;

public final class MonthAndYear implements Comparable<MonthAndYear> {

  public final int month;
  public final int year;

  public MonthAndYear(int month, int year) {
    this.month = month;
    this.year = year;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MonthAndYear && ((MonthAndYear) o).year == year &&
      ((MonthAndYear) o).month == month;
  }

  @Override
  public int hashCode() {
    return month ^ year;
  }

  @Override
  public int compareTo(MonthAndYear other) {
    int c = year - other.year;
    return c == 0 ? month - other.month: c;
  }
}
