/*
 * Models a reconciliation report between a legal entity and a corporate customer over an inclusive
 * date range, with opening and closing balances and a list of rows. Each Row is one document line.
 * Its type decides whether the amount counts as debit or credit and which dictionary labels
 * describe it. Rows sort by date, then type, then document number. The constructor always leaves
 * rows empty.
 */
package financial.model;

import common.base.EqChain;
import common.base.Equivalence;
import common.base.HasId;
import common.base.Money;

import core.model.User;

import financial.Dict;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import tourism.model.LegalEntityBase;

import util.Util;

public class ReconciliationReport implements Equivalence<ReconciliationReport>, HasId
{
  /**
   * PK.
   */
  public final int id;

  /**
   * Время создания отчета.
   */
  public final ZonedDateTime datetime;

  /**
   * Сотрудник.
   */
  public final User author;

  /**
   * С
   */
  public final LocalDate from;

  /**
   * По
   */
  public final LocalDate till;

  public final LegalEntityBase legalEntity;

  public final ContractorLegalEntity corporateCustomer;

  /**
   * Сальдо на начало
   */
  public final Money openingBalance;

  /**
   * Сальдо на конец
   */
  public final Money closingBalance;

  /**
   * Set to Collections.emptyList(), which is immutable, so adding to it throws
   * UnsupportedOperationException.
   */
  public final List<Row> rows;

  /**
   * Declaration order matters because compareTo uses ordinals: on the same date Invoice sorts
   * first, then RefundRequest, PayOff and Refund.
   */
  public static enum RowType
  {
    Invoice, RefundRequest, PayOff, Refund
  }

  public static class Row implements Comparable<Row>
  {
    public final int num;
    public final RowType type;

    public final String documentNumber;
    public final LocalDate documentDate;
    public final Money amount;
    public final String rationale;
    public final int documentId;

    public Row(int num, RowType type, int documentId, String documentNumber, LocalDate documentDate, Money amount, String rationale)
    {
      this.num = num;
      this.type = type;
      this.documentId = documentId;
      this.documentNumber = documentNumber;
      this.documentDate = documentDate;
      this.amount = amount;
      this.rationale = rationale;
    }

    /**
     * Returns a copy with only num changed and leaves this row as it is, since every field is
     * final.
     */
    public Row num(int num)
    {
      return new Row(num, type, documentId, documentNumber, documentDate, amount, rationale);
    }

    @Override
    public int compareTo(Row other)
    {
      int res = documentDate.compareTo(other.documentDate);
      if (res == 0)
      {
        res = type.ordinal() - other.type.ordinal();
        if (res == 0)
        {
          // When Util.toInt yields values for both numbers, they compare numerically, so "9" sorts
          // before "10". Otherwise plain string order applies, where "10" would come first.
          Optional<Integer> n = Util.toInt(documentNumber);
          Optional<Integer> on = Util.toInt(other.documentNumber);
          if (n.isPresent() && on.isPresent())
            res = n.get() - on.get();
          else
            res = documentNumber.compareTo(other.documentNumber);
        }
      }
      return res;
    }

    public boolean isDebit()
    {
      // Invoice and Refund amounts go to debit, and RefundRequest and PayOff amounts go to credit,
      // so each row fills exactly one of the two columns.
      return type == RowType.Invoice || type == RowType.Refund;
    }

    public Money debit()
    {
      return isDebit() ? amount : Money.ZERO;
    }

    public Money credit()
    {
      return isDebit() ? Money.ZERO : amount;
    }

    public String documentWithNumber()
    {
      // Every type except Invoice, RefundRequest included, takes the payment-order label.
      String key = type == RowType.Invoice ? "invoiceNumber" : "paymentOrderNumber";
      return Dict.$(key, documentNumber);
    }

    public String document()
    {
      switch (type)
      {
        case Invoice:
          return Dict.$("invoice");
        case PayOff:
        case Refund:
          return Dict.$("paymentOrderAbbr");

        default:
          // RefundRequest has no document label.
          return "";
      }
    }

    public String description()
    {
      // A refund request shows its rationale text instead of a document number.
      if (type == RowType.RefundRequest)
        return rationale;

      if (type == RowType.Refund)
        return Dict.$("refund") + "(" + documentWithNumber() + ")";

      return documentWithNumber();
    }
  }

  public ReconciliationReport(int id, ZonedDateTime datetime, User author, LocalDate from, LocalDate till, LegalEntityBase legalEntity,
                              ContractorLegalEntity corporateCustomer, Money openingBalance, Money closingBalance)
  {
    this.id = id;
    this.datetime = datetime;
    this.author = author;
    this.from = from;
    this.till = till;
    this.legalEntity = legalEntity;
    this.corporateCustomer = corporateCustomer;
    this.openingBalance = openingBalance;
    this.closingBalance = closingBalance;

    rows = Collections.emptyList();
  }

  @Override
  public int getId()
  {
    return id;
  }

  @Override
  public boolean equalsTo(ReconciliationReport other)
  {
    // Compares the period, both entities by id and both balances; id, creation time, author and
    // rows play no part.
    return EqChain.start()
            .eq(from, other.from).eq(till, other.till)
            .eqId(legalEntity, other.legalEntity).eqId(corporateCustomer, other.corporateCustomer)
            .eq(openingBalance, other.openingBalance).eq(closingBalance, other.closingBalance)
            .result();
  }

  public boolean includes(LocalDate date)
  {
    // Both ends are inclusive: from and till themselves give compareTo 0 and are included, while
    // the day after till is not.
    return date.compareTo(from) >= 0 && date.compareTo(till) <= 0;
  }
}
