/*
 * Supplier invoice record extending BaseSupplierInvoice with an author, legal entity, supplier,
 * service, amounts in an invoice currency and an equivalent currency, the related billed order and
 * payment details. The id, number, dates and state go to the superclass, and the rest is kept here
 * as final fields. equalsTo decides when two invoices carry the same content.
 */
package financial.model;

import common.base.Currency;
import common.base.EqChain;
import common.base.Money;
import common.date.OptDate;

import core.model.User;

import financial.PaymentForm;
import financial.invoice.Invoice;

import java.io.File;
import java.util.Optional;

import order.model.BilledOrder;

import tourism.model.LegalEntityBase;
import tourism.model.Supplier;

import common.base.IdName;

public class SupplierInvoice extends BaseSupplierInvoice
{
  public final User author;
  public final LegalEntityBase legalEntity;
  public final Supplier supplier;
  public final Money amount;
  public final Currency curr;
  public final Money equivAmount;
  public final Currency equivCurr;
  public final BilledOrder order;
  public final IdName service;

  public final String comment;
  /**
   * Empty when no bank-account transaction is linked; equalsTo compares it through eqOptId.
   */
  public final Optional<TransactionInfo> bankAccountTransaction;
  public final int paymentDocumentId;
  public final PaymentForm paymentMethod;
  public final OptDate paymentDate;
  public final String filename;
  /**
   * Kept separately from filename. Only filename takes part in equalsTo, so the attached file
   * itself never affects equality.
   */
  public final Optional<File> file;

  public SupplierInvoice(int id, String number, OptDate date, Invoice.State state, User author, LegalEntityBase legalEntity, OptDate dueDate,
                         Supplier supplier, IdName service, Money amount, Currency curr, Money equivAmount, Currency equivCurr,
                         BilledOrder order, String comment, Optional<TransactionInfo> bankAccountTransaction, int paymentDocumentId,
                         PaymentForm paymentMethod, OptDate paymentDate, String filename, Optional<File> file)
  {
    super(id, number, date, state, dueDate);

    this.author = author;
    this.legalEntity = legalEntity;
    this.supplier = supplier;
    this.service = service;
    this.amount = amount;
    this.curr = curr;
    this.equivAmount = equivAmount;
    this.equivCurr = equivCurr;
    this.order = order;
    this.comment = comment;
    this.bankAccountTransaction = bankAccountTransaction;
    this.paymentDocumentId = paymentDocumentId;
    this.paymentMethod = paymentMethod;
    this.paymentDate = paymentDate;
    this.filename = filename;
    this.file = file;
  }

  @Override
  public boolean equalsTo(BaseSupplierInvoice other)
  {
    // Any other BaseSupplierInvoice subtype is never equal to this one, even when the base fields
    // match.
    if (other instanceof SupplierInvoice)
    {
      SupplierInvoice o = (SupplierInvoice)other;
      // Id, comment, paymentMethod and file are left out, so two invoices that differ only in
      // those count as equal. The linked objects use eqId, while author, amounts, currencies and
      // dates use eq.
      return EqChain.start()
              .eq(this.number, o.number)
              .eq(this.date, o.date)
              .eqId(this.state, o.state)
              .eq(this.author, o.author)
              .eqId(this.legalEntity, o.legalEntity)
              .eq(this.dueDate, o.dueDate)
              .eqId(this.supplier, o.supplier)
              .eqId(this.service, o.service)
              .eqId(this.order, o.order)
              .eq(this.amount, o.amount)
              .eq(this.curr, o.curr)
              .eq(this.equivAmount, o.equivAmount)
              .eq(this.equivCurr, o.equivCurr)
              .eq(this.paymentDocumentId, o.paymentDocumentId)
              .eq(this.paymentDate, o.paymentDate)
              .eqOptId(this.bankAccountTransaction, o.bankAccountTransaction)
              .eq(this.filename, o.filename)
              .result();
    }
    else
      return false;
  }
}
