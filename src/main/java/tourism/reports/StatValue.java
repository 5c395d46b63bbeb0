/*
 * Immutable pair of a profit amount and a tourist count.
 */
package tourism.reports;

import java.math.BigDecimal;

public final class StatValue {
  public final BigDecimal profit;
  public final int ntourists;

  public StatValue(BigDecimal profit, int ntourists) {
    this.profit = profit;
    this.ntourists = ntourists;
  }
}
