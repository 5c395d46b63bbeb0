/*
 * Holds the header data of one invoice as public final fields, built either from individual values
 * or by copying another instance. getId exposes the stored id, while equalsTo compares content:
 * every field except id and numEntries, with state and legal entity matched by their ids. Invoice
 * passes a BaseInvoice through the copy constructor to inherit these fields, so both constructors
 * must stay in step when a field is added.
 */
package financial.invoice;

import common.base.Currency;
import common.base.EqChain;
import common.base.Equivalence;
import common.base.HasId;
import common.base.Money;
import common.date.OptDate;

import core.model.User;

import java.time.LocalDate;

import tourism.model.LegalEntity;

public class BaseInvoice implements HasId, Equivalence<BaseInvoice> {

  public final int id;
  public final String number;
  public final LocalDate date;
  public final User author;
  public final Invoice.State state;
  public final LegalEntity legalEntity;
  public final String buyer;
  public final String orderNumber;
  public final int orderId;
  public final Money amount;
  public final Currency curr;
  public final Money discount;
  public final OptDate dueDate;
  public final String comment;
  public final String paymentPurpose;
  /**
   * Count of entries on the invoice; equalsTo here leaves it out, while Invoice.equalsTo compares
   * it.
   */
  public final int numEntries;

  @SuppressWarnings("squid:S107")
  public BaseInvoice(
      int id,
      String number,
      LocalDate date,
      User author,
      Invoice.State state,
      LegalEntity legalEntity,
      String buyer,
      String orderNumber,
      int orderId,
      Money amount,
      Currency curr,
      Money discount,
      OptDate dueDate,
      String comment,
      String paymentPurpose,
      int numEntries) {
    this.id = id;
    this.number = number;
    this.date = date;
    this.state = state;
    this.author = author;
    this.legalEntity = legalEntity;
    this.buyer = buyer;
    this.orderNumber = orderNumber;
    this.orderId = orderId;
    this.amount = amount;
    this.curr = curr;
    this.discount = discount;
    this.dueDate = dueDate;
    this.comment = comment;
    this.paymentPurpose = paymentPurpose;
    this.numEntries = numEntries;
  }

  /**
   * Copies field references one by one; a new field must be added here as well as to the main
   * constructor and to Invoice.base, or copies will lose it.
   */
  public BaseInvoice(BaseInvoice other) {
    id = other.id;
    number = other.number;
    date = other.date;
    state = other.state;
    author = other.author;
    legalEntity = other.legalEntity;
    orderId = other.orderId;
    orderNumber = other.orderNumber;
    buyer = other.buyer;
    amount = other.amount;
    curr = other.curr;
    discount = other.discount;
    dueDate = other.dueDate;
    comment = other.comment;
    paymentPurpose = other.paymentPurpose;
    numEntries = other.numEntries;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public boolean equalsTo(BaseInvoice other) {
    return EqChain.start()
        .eq(number, other.number)
        .eq(date, other.date)
        .eqId(state, other.state)
        .eq(author, other.author)
        .eqId(legalEntity, other.legalEntity)
        .eq(orderId, other.orderId)
        .eq(orderNumber, other.orderNumber)
        .eq(buyer, other.buyer)
        .eq(amount, other.amount)
        .eq(curr, other.curr)
        .eq(discount, other.discount)
        .eq(dueDate, other.dueDate)
        .eq(comment, other.comment)
        .eq(paymentPurpose, other.paymentPurpose)
        .result();
  }
}
