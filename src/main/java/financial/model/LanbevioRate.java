/*
 * Holds a named rate in two currencies and sorts by name; getRate returns usdRate for currency
 * code "USD" and eurRate for any other code.
 */
package financial.model;

import common.base.Currency;
import common.base.Money;

public class LanbevioRate implements Comparable<LanbevioRate>
{
  public final String name;
  public final Money usdRate;
  public final Money eurRate;

  public LanbevioRate(String name, Money usdRate, Money eurRate)
  {
    this.name = name;
    this.usdRate = usdRate;
    this.eurRate = eurRate;
  }

  public Money getRate(Currency curr)
  {
    String name = curr.code;
    return "USD".equals(name) ? usdRate : eurRate;
  }

  public int compareTo(LanbevioRate o)
  {
    return this.name.compareTo(o.name);
  }
}
