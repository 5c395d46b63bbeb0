/*
 * Holds money as a map from currency to amount, keeping one sum per currency instead of
 * converting. add(CompositeAmount), subtract and negate build new instances, while add(BigDecimal,
 * Currency) changes this one in place. The rendering methods print the non-zero parts joined by
 * plus or minus signs. The consolidate methods fold every part into one currency through a
 * supplied converter and give an empty result as soon as one part cannot be converted. calcPercent
 * compares two instances after weighting each currency by a factor looked up for the configured
 * national currency.
 */
package order;

import agent.order.OrderAmountExchange;
import agent.order.RateProvider;

import bl.Configuration;
import bl.calc.Booleanable;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import common.base.Currency;
import common.base.date.DateUtils;
import common.base.util.Option;
import common.db.Conn;

import core.financial.FinancialFunctionCalculator;

import financial.calc.CurrencyExchanger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import util.Curr;

public class CompositeAmount implements Booleanable {

  /**
   * The insertion order of this map is the order in which toString prints currencies; the
   * no-argument constructor uses a linked map for that.
   */
  private Map<Currency, BigDecimal> amounts;

  /**
   * Backed by an immutable empty map, so it serves as a read-only zero; the in-place
   * add(BigDecimal, Currency) must not be called on it.
   */
  public final static CompositeAmount ZERO = new CompositeAmount(Collections.emptyMap());

  public CompositeAmount() {
    this.amounts = Maps.newLinkedHashMap();
  }

  /**
   * Keeps the given map itself rather than a copy, so later changes by the caller show in this
   * instance. The map must be mutable for the in-place add to work.
   */
  public CompositeAmount(final Map<Currency, BigDecimal> amounts) {
    this.amounts = amounts;
  }

  /**
   * Accumulates in place. A null amount, a null currency or a currency with an empty code is
   * ignored; otherwise the amount is added to the existing sum for that currency, starting from
   * zero. Adding 5 and then 3 in one currency leaves 8.
   */
  public void add(BigDecimal amount, Currency currency) {
    if (amount == null || currency == null || "".equals(currency.code)) return;
    BigDecimal current = BigDecimal.ZERO;
    if (amounts.containsKey(currency))
      current = amounts.get(currency);
    amounts.put(currency, current.add(amount));
  }

  /**
   * Returns a new instance holding this instance's entries plus other's, summed where both have
   * the currency; neither operand changes. {A:10} plus {A:2, B:4} gives {A:12, B:4}, with this
   * instance's currencies first.
   */
  public CompositeAmount add(CompositeAmount other) {
    CompositeAmount result = new CompositeAmount();
    result.amounts.putAll(this.amounts);
    for (Map.Entry<Currency, BigDecimal> entry : other.amounts.entrySet()) {
      Currency currency = entry.getKey();
      BigDecimal amount = entry.getValue();
      if (this.amounts.containsKey(currency))
        result.amounts.put(currency, this.amounts.get(currency).add(amount));
      else
        result.amounts.put(currency, amount);
    }
    return result;
  }

  /**
   * Live key view of the map, unlike getCurrencies, which returns an immutable snapshot.
   */
  public Collection<Currency> currencies() {
    return this.amounts.keySet();
  }

  /**
   * A currency that is not present reads as zero, so callers need no presence check.
   */
  public BigDecimal amount(Currency currency) {
    if (amounts.containsKey(currency)) return amounts.get(currency);
    return BigDecimal.ZERO;
  }

  public String formattedAmount(Currency currency) {
    return Curr.format(amount(currency), 2);
  }

  /**
   * Empty counts as zero; otherwise each amount is compared with compareTo, so 0.00 and 0 both
   * count as zero whatever their scale.
   */
  public boolean isZero() {
    boolean result = this.amounts.isEmpty();
    if (!result) {
      result = true;
      for (BigDecimal amount : this.amounts.values()) {
        result &= BigDecimal.ZERO.compareTo(amount) == 0;
      }
    }
    return result;
  }

  /**
   * Works like add(CompositeAmount) but subtracts; a currency found only in other appears negated.
   * {A:10} minus {A:2, B:4} gives {A:8, B:-4}.
   */
  public CompositeAmount subtract(CompositeAmount other) {
    CompositeAmount result = new CompositeAmount();
    result.amounts.putAll(this.amounts);
    for (Map.Entry<Currency, BigDecimal> entry : other.amounts.entrySet()) {
      Currency currency = entry.getKey();
      BigDecimal amount = entry.getValue();
      if (this.amounts.containsKey(currency))
        result.amounts.put(currency, this.amounts.get(currency).subtract(amount));
      else
        result.amounts.put(currency, amount.negate());
    }
    return result;
  }

  /**
   * Multipliers for USD parts in calcPercent, keyed by national currency code; a national code
   * that is not listed leaves the factor at one.
   */
  private final static Map<String, Integer> usdFactors = ImmutableMap.<String, Integer>
      builder().put("RUB", 59).put("UAH", 27).put("BYR", 20000).put("BYN", 2).put("KZT", 335).put("MDL", 20).put("PLN", 4).build();

  /**
   * The same kind of multipliers, for EUR parts.
   */
  private final static Map<String, Integer> eurFactors = ImmutableMap.<String, Integer>
      builder().put("RUB", 63).put("UAH", 29).put("BYR", 20000).put("BYN", 2).put("KZT", 350).put("MDL", 21).put("PLN", 4).build();

  /**
   * Rounds calcPercent's two-decimal result half up to a whole number, so 33.50 becomes 34.
   */
  public int percentOf(CompositeAmount amount) {
    return calcPercent(amount).setScale(0, RoundingMode.HALF_UP).intValue();
  }

  /**
   * Weights each currency of amount by its factor and sums the results into the total. This
   * instance's amount in that same currency, weighted the same way, is summed into the part.
   * Currencies found only in this instance are ignored. With factors of one, this {A:25} against
   * {A:50, B:50} gives 25 of 100, so 25.00.
   */
  public BigDecimal calcPercent(CompositeAmount amount) {
    BigDecimal amountToPrint = BigDecimal.ZERO;
    BigDecimal totalAmountToPrint = BigDecimal.ZERO;
    String codeName = Configuration.getNationalCurrencyCode();
    for (Map.Entry<Currency, BigDecimal> entry : amount.amounts.entrySet()) {
      Currency curr = entry.getKey();
      BigDecimal factor = BigDecimal.ONE;
      if ("USD".equals(curr.code)) {
        if (usdFactors.containsKey(codeName)) {
          int factorValue = usdFactors.get(codeName);
          factor = new BigDecimal(factorValue);
        }
      } else if ("EUR".equals(curr.code)) {
        if (eurFactors.containsKey(codeName)) {
          int factorValue = eurFactors.get(codeName);
          factor = new BigDecimal(factorValue);
        }
      }
      totalAmountToPrint = totalAmountToPrint.add(entry.getValue().multiply(factor));
      if (this.amounts.containsKey(curr)) {
        amountToPrint = amountToPrint.add(this.amounts.get(curr).multiply(factor));
      }
    }
    BigDecimal percentToPrint = BigDecimal.ZERO;
    // A zero total or a zero part yields zero without dividing; the quotient keeps two decimals,
    // rounded half up.
    if (BigDecimal.ZERO.compareTo(totalAmountToPrint) != 0 && BigDecimal.ZERO.compareTo(amountToPrint) != 0)
      percentToPrint = amountToPrint.multiply(new BigDecimal(100)).divide(totalAmountToPrint, 2, RoundingMode.HALF_UP);
    return percentToPrint;
  }

  /**
   * Joins the non-zero amounts in map order. The first is prefixed with "- " only when negative,
   * later ones are joined by " + " or " - " according to their sign, and each prints as its
   * absolute value with the currency name. {A:10, B:-3} prints A's amount, then " - ", then 3 in
   * B; all-zero or empty gives an empty string.
   */
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    boolean firstSign = true;
    for (Currency curr : currencies()) {
      BigDecimal amount = amount(curr);
      if (BigDecimal.ZERO.compareTo(amount) == 0) continue;
      if (firstSign) {
        if (amount.compareTo(BigDecimal.ZERO) < 0) {
          result.append("- ");
        }
      } else {
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
          result.append(" + ");
        } else {
          result.append(" - ");
        }
      }
      result.append(formattedAbsAmountWithCurr(curr));
      firstSign = false;
    }
    return result.toString();
  }

  /**
   * Formats the absolute value to two decimals and lets the currency place its name around the
   * number; the joining callers supply the sign.
   */
  public String formattedAbsAmountWithCurr(Currency curr) {
    return curr.insertCurrencyName(Curr.format(amount(curr).abs(), 2));
  }

  /**
   * Joins parts the same way as toString(), but drops a part only when its absolute value is below
   * minAmount. With minAmount 0.01, a part of 0.004 is hidden and a part of 0.01 is shown.
   */
  public String toString(BigDecimal minAmount) {
    StringBuilder result = new StringBuilder();
    boolean firstSign = true;
    for (Currency curr : currencies()) {
      BigDecimal amount = amount(curr);
      if (amount.abs().compareTo(minAmount) < 0) continue;
      boolean neg = amount.compareTo(BigDecimal.ZERO) < 0;
      if (firstSign) {
        if (neg) result.append("- ");
      } else {
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
          result.append(" + ");
        } else {
          result.append(" - ");
        }
      }
      result.append(formattedAbsAmountWithCurr(curr));
      firstSign = false;
    }
    return result.toString();
  }

  /**
   * An empty rendering becomes "0" so there is always visible text.
   */
  public String toString0() {
    String result = toString();
    if ("".equals(result)) result = "0";
    return result;
  }

  /**
   * Builds the result through add(BigDecimal, Currency), so it gets a fresh mutable map and any
   * entry with a null amount is dropped.
   */
  public CompositeAmount negate() {
    CompositeAmount negation = new CompositeAmount();
    for (Map.Entry<Currency, BigDecimal> entry : amounts.entrySet()) {
      negation.add(entry.getValue().negate(), entry.getKey());
    }
    return negation;
  }

  /**
   * Empty counts as zero; otherwise every absolute value must be at most precision, and the loop
   * stops at the first that is larger. With precision 0.01, {A:-0.01} counts as zero and {A:0.02}
   * does not.
   */
  public boolean isZeroWithPrecision(BigDecimal precision) {
    boolean result = this.amounts.isEmpty();
    if (!result) {
      result = true;
      for (BigDecimal amount : this.amounts.values()) {
        result &= amount.abs().compareTo(precision) <= 0;
        if (!result) break;
      }
    }
    return result;
  }

  /**
   * Immutable snapshot of the currencies in map order, unaffected by later changes.
   */
  public List<Currency> getCurrencies() {
    return ImmutableList.copyOf(this.amounts.keySet());
  }

  /**
   * Adds national-currency parts directly and converts the others with the rate the provider gives
   * for their currency. The first conversion that returns null stops the loop, and the result is
   * undefined instead of a partial sum.
   */
  public Option<BigDecimal> consolidateToNationalCurrency(RateProvider rateProvider, Conn conn) {
    boolean currencyNotFound = false;
    Currency nationalCurrency = Configuration.getNationalCurrency();
    BigDecimal nationalAmount = BigDecimal.ZERO;
    for (Currency currency : this.amounts.keySet()) {
      BigDecimal amount = this.amounts.get(currency);
      // BigDecimal.equals depends on scale, so only a zero of scale 0 is skipped here; a 0.00 part
      // still goes through conversion.
      if (amount == null || BigDecimal.ZERO.equals(amount)) continue;
      if (currency.equals(nationalCurrency)) {
        nationalAmount = nationalAmount.add(amount);
        continue;
      }
      BigDecimal foreignAmount = FinancialFunctionCalculator.exchange(amount, currency.code, nationalCurrency.code, rateProvider.getRate(currency));
      if (foreignAmount == null) {
        currencyNotFound = true;
        break;
      }
      nationalAmount = nationalAmount.add(foreignAmount);
    }
    return currencyNotFound ? Option.undef() : Option.of(nationalAmount);
  }

  /**
   * Both the national currency and the conversion come from orderAmountExchange; an empty
   * conversion makes the whole result undefined.
   */
  public Option<BigDecimal> consolidateToNationalCurrency(OrderAmountExchange orderAmountExchange, Conn conn) {
    BigDecimal nationalAmount = BigDecimal.ZERO;
    boolean currencyNotFound = false;
    for (Currency currency : this.amounts.keySet()) {
      BigDecimal amount = this.amounts.get(currency);
      if (amount == null || BigDecimal.ZERO.equals(amount)) continue;
      if (currency.equals(orderAmountExchange.nationalCurrency)) {
        nationalAmount = nationalAmount.add(amount);
        continue;
      }
      Optional<BigDecimal> amountNationalCurrency = orderAmountExchange.exchangeToNC(amount, currency, conn);
      if (!amountNationalCurrency.isPresent()) {
        currencyNotFound = true;
        break;
      }
      nationalAmount = nationalAmount.add(amountNationalCurrency.get());
    }
    return currencyNotFound ? Option.undef() : Option.of(nationalAmount);
  }

  /**
   * True when any part is non-zero.
   */
  @Override public boolean isTrue() {
    return !isZero();
  }

  /**
   * Converts each part into the target with the exchanger, using currency ids and today's date;
   * parts already in the target are added unchanged, and a null conversion makes the whole result
   * empty.
   */
  public Optional<BigDecimal> consolidateTo(Currency targetCurrency, CurrencyExchanger currencyExchanger) {
    boolean currencyNotFound = false;
    BigDecimal nationalAmount = BigDecimal.ZERO;
    for (Currency currency : this.amounts.keySet()) {
      BigDecimal amount = this.amounts.get(currency);
      if (amount == null || BigDecimal.ZERO.equals(amount)) continue;
      if (currency.equals(targetCurrency)) {
        nationalAmount = nationalAmount.add(amount);
        continue;
      }
      final Optional<BigDecimal> amountInTargetCurrency =
          Optional.ofNullable(currencyExchanger.exchange(amount, currency.getId(), targetCurrency.getId(), DateUtils.javaToday()));
      if (!amountInTargetCurrency.isPresent()) {
        currencyNotFound = true;
        break;
      }
      nationalAmount = nationalAmount.add(amountInTargetCurrency.get());
    }
    return currencyNotFound ? Optional.empty() : Optional.of(nationalAmount);
  }

  /**
   * Static form of add(CompositeAmount); amount1 must be non-null, and neither argument is
   * changed.
   */
  public static CompositeAmount combine(CompositeAmount amount1, CompositeAmount amount2) {
    return amount1.add(amount2);
  }
}
