/*
 * Identifies a bank-account transaction by id and operation date, and carries the payment order
 * number and date used to describe it.
 */
package financial.model;

import common.base.HasId;
import common.base.date.DateUtils;

import financial.Dict;

import java.time.LocalDate;

public class TransactionInfo implements HasId
{
  /**
   * PK BankAccountTransaction
   */
  public final int id;

  /**
   * Дата операции
   */
  public final LocalDate date;

  public final String paymentOrderNumber;
  public final LocalDate paymentOrderDate;

  public TransactionInfo(int id, LocalDate date, String paymentOrderNumber, LocalDate paymentOrderDate)
  {
    this.id = id;
    this.date = date;
    this.paymentOrderNumber = paymentOrderNumber;
    this.paymentOrderDate = paymentOrderDate;
  }

  @Override
  public int getId()
  {
    return id;
  }

  /**
   * Builds the localized payment-order label, "№", the number, the localized "dated" word and the
   * order date formatted by DateUtils.
   */
  @Override
  public String toString()
  {
    //№ 157 от 25.08.2012
    return String.format("%s № %s %s %s", Dict.$("paymentOrder"), paymentOrderNumber, Dict.$("dated"), DateUtils.format(paymentOrderDate));
  }
}
