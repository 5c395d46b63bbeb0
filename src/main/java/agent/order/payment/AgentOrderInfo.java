/*
 * Holds, in final fields, the header data of a traveler order that payment code uses: dates,
 * tourists, customer, contract, legal entity, prepayment, discount and flags. Invoice entries are
 * not stored. They are built on demand by a supplier that the creator passes in, so each call to
 * createInvoiceEntries runs that supplier again.
 */
package agent.order.payment;

import common.base.Currency;
import common.base.Money;
import common.date.OptDate;

import customer.corporate.model.CorporateCustomerContract;

import financial.invoice.InvoiceEntry;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import tourism.model.LegalEntityBase;

public class AgentOrderInfo {

  public final int id;
  public final String number;
  public final OptDate date;
  public final OptDate tourStart;
  public final OptDate tourEnd;
  public final String countries;
  public final String firstTourist;
  public final int numTourists;
  public final int customerId;
  public final String customerName;
  public final Optional<CorporateCustomerContract> contract;
  public final LegalEntityBase legalEntity;
  /**
   * The type codes are read by the methods below: 1 is a customer and 2 a corporate customer. Any
   * other value makes both of them false.
   */
  public final int customerType;
  public final boolean isCampOrder;
  public final Money prepayment;
  public final Currency prepaymentCurr;
  public final boolean isCostDetailed;
  public final Money discount;
  /**
   * The supplier is private, so invoice entries can be reached only through createInvoiceEntries.
   */
  private final Supplier<List<InvoiceEntry>> invoiceEntryCreator;

  /**
   * Arguments are stored as given, without checks. The argument order differs from the field
   * order: customerType comes before legalEntity.
   */
  public AgentOrderInfo(int id, String number, OptDate date, OptDate tourStart, OptDate tourEnd, String countries,
                        String firstTourist, int numTourists, int customerId, String customerName,
                        Optional<CorporateCustomerContract> contract, int customerType, LegalEntityBase legalEntity,
                        boolean isCampOrder, Money prepayment, Currency prepaymentCurr,
                        boolean isCostDetailed, Money discount,
                        Supplier<List<InvoiceEntry>> invoiceEntryCreator) {
    this.id = id;
    this.number = number;
    this.date = date;
    this.tourStart = tourStart;
    this.tourEnd = tourEnd;
    this.countries = countries;
    this.firstTourist = firstTourist;
    this.numTourists = numTourists;
    this.customerId = customerId;
    this.customerName = customerName;
    this.contract = contract;
    this.customerType = customerType;
    this.legalEntity = legalEntity;
    this.isCampOrder = isCampOrder;
    this.prepayment = prepayment;
    this.prepaymentCurr = prepaymentCurr;
    this.isCostDetailed = isCostDetailed;
    this.discount = discount;
    this.invoiceEntryCreator = invoiceEntryCreator;
  }

  public boolean isCorporateCustomer() {
    return customerType == 2;
  }

  public boolean isCustomer() {
    return customerType == 1;
  }

  public List<InvoiceEntry> createInvoiceEntries() {
    // The supplier is called on each invocation, so the result is not cached.
    return invoiceEntryCreator.get();
  }
}
