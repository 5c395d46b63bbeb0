/*
 * Sums a customer's payments for an order and answers whether the order cost is paid. The
 * constructor folds each payment's equivalent into one CompositeAmount and keeps the latest
 * payment date. isFullyPaid compares that sum with the order cost, currency by currency, within a
 * one percent gap. calcPaid totals the payments in one requested currency and converts the rest
 * through a CurrencyExchanger.
 */
package agent.order.payment;

import common.base.Currency;
import common.base.date.DateUtils;
import common.date.OptDate;

import financial.calc.CurrencyExchanger;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import order.CompositeAmount;

public class CustomerPaid {

  /**
   * Shared instance with no payments: its sum is zero, so isPaid is false.
   */
  public static final CustomerPaid ZERO = new CustomerPaid(Collections.emptyList());

  private final CompositeAmount paidCost;
  private final OptDate paymentDate;
  private final Collection<CustomerPayment> payments;

  public CustomerPaid(Collection<CustomerPayment> payments) {
    this.payments = payments;
    this.paidCost = payments.stream()
      .reduce(CompositeAmount.ZERO,
        (amount, payment) -> amount.add(payment.amount.equivComposite()), CompositeAmount::combine);
    this.paymentDate = payments.stream()
      .map(payment -> payment.date)
      .reduce(OptDate.noDate(), OptDate::max);
  }

  public boolean isFullyPaid(CompositeAmount orderCost) {
    return equalWithOnePercentGap(paidCost, orderCost);
  }

  public boolean isPaid() {
    return !paidCost.isZero();
  }

  public boolean isPartiallyPaid(CompositeAmount orderCost) {
    return isPaid() && !isFullyPaid(orderCost);
  }

  public OptDate paymentDate() {
    return paymentDate;
  }

  /**
   * Only the currency set of whichever amount has more currencies is walked, the second one on a
   * tie. The int argument 0 to divide is ROUND_UP, and the quotient keeps the dividend's scale.
   * For example, 100.00 and 99.00 differ by 1.00, giving 100.00 / 100.00 = 1.00, which is not
   * above 1, so they count as equal. 100.00 and 98.90 give 1.10, so they do not.
   */
  private boolean equalWithOnePercentGap(CompositeAmount first, CompositeAmount second) {
    Collection<Currency> firstCurrencies = first.currencies();
    Collection<Currency> secondCurrencies = second.currencies();
    Collection<Currency> commonCurrencies = firstCurrencies.size() > secondCurrencies.size()
      ? firstCurrencies : secondCurrencies;

    for (Currency currency : commonCurrencies) {
      BigDecimal amount1 = first.amount(currency);
      BigDecimal amount2 = second.amount(currency);

      // A negative amount on either side makes the amounts unequal.
      if (amount1.compareTo(BigDecimal.ZERO) < 0 || amount2.compareTo(BigDecimal.ZERO) < 0) {
        return false;
      }

      BigDecimal difference = amount1.subtract(amount2).abs();
      if (difference.compareTo(BigDecimal.ZERO) != 0) {
        // Both amounts are non-negative here and the difference is nonzero, so maxAmount is
        // positive and the division is never by zero.
        BigDecimal maxAmount = amount1.compareTo(amount2) > 0 ? amount1 : amount2;
        if (difference.multiply(new BigDecimal(100)).divide(maxAmount, 0).compareTo(new BigDecimal(1)) > 0) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Payments already in paidCurr, as amount or as equivalent, are added without conversion. Others
   * are converted from the equivalent at the payment-date rate, falling back to today's rate. If
   * any payment cannot be converted, the result is empty rather than a partial sum.
   */
  public Optional<BigDecimal> calcPaid(Currency paidCurr, CurrencyExchanger exchanger) {
    BigDecimal actualPaid = BigDecimal.ZERO;
    boolean hasNoRate = false;

    for (CustomerPayment payment : payments) {
      if (payment.amount.curr.equals(paidCurr)) {
        actualPaid = actualPaid.add(payment.amount.amount);
      } else if (payment.amount.equivCurr.equals(paidCurr)) {
        actualPaid = actualPaid.add(payment.amount.equiv);
      } else {
        Optional<BigDecimal> converted = exchanger.exchangeOpt(payment.amount.equiv,
          payment.amount.equivCurr.getId(), paidCurr.getId(), payment.date.toJavaDate());
        if (!converted.isPresent()) converted = exchanger.exchangeOpt(payment.amount.equiv,
          payment.amount.equivCurr.getId(), paidCurr.getId(), DateUtils.javaToday());
        if (converted.isPresent()) {
          actualPaid = actualPaid.add(converted.get());
        } else {
          hasNoRate = true;
          break;
        }
      }
    }

    return hasNoRate ? Optional.empty() : Optional.of(actualPaid);
  }
}
