/*
 * Extends the invoice header with customer, contract, billing, order, VAT and template data plus
 * the list of entries. with() swaps the entries and rebuilds the header through base() so
 * numEntries matches the new list size. equalsTo checks header equivalence first and then these
 * extra fields, matching related objects by id where the chain uses eqId or getId. The nested
 * State enum gives the stored numeric ids of invoice states and the set treated as active.
 */
package financial.invoice;

import com.google.common.collect.ImmutableList;

import common.base.Currency;
import common.base.EqChain;
import common.base.HasId;
import common.base.Money;
import common.base.util.EnumUtils;

import customer.corporate.model.BaseCorporateCustomer;
import customer.corporate.model.BillingInfo;
import customer.corporate.model.CorporateCustomerContract;
import customer.model.BaseCustomer;

import financial.Dict;
import financial.model.InvoiceTemplate;

import java.util.List;
import java.util.Optional;

import order.model.BilledOrder;

public final class Invoice extends BaseInvoice {

  public final Optional<BaseCorporateCustomer> corporateCustomer;
  public final Optional<CorporateCustomerContract> corporateCustomerContract;
  public final Optional<BaseCustomer> customer;
  public final BillingInfo billingInfo;
  public final BilledOrder order;
  public final Money equivAmount;

  public final Currency equivCurr;
  public final String description;
  public final int quantity;
  public final InvoiceEntry.Unit unit;
  public final Money vat;
  public final VatType vatType;
  public final Optional<InvoiceTemplate> template;

  public final boolean privateEntrepreneur;

  public final List<InvoiceEntry> entries;

  @SuppressWarnings("squid:S107")
  public Invoice(
      BaseInvoice base,
      Optional<BaseCorporateCustomer> corporateCustomer,
      Optional<CorporateCustomerContract> contract,
      Optional<BaseCustomer> customer,
      BillingInfo billingInfo,
      BilledOrder order,
      String description,
      Money equivAmount,
      Currency equivCurr,
      int quantity,
      InvoiceEntry.Unit unit,
      Money vat,
      VatType vatType,
      Optional<InvoiceTemplate> template,
      List<InvoiceEntry> entries) {
    super(base);
    this.corporateCustomer = corporateCustomer;
    corporateCustomerContract = contract;
    this.customer = customer;
    this.billingInfo = billingInfo;
    this.order = order;
    this.description = description;
    this.equivAmount = equivAmount;
    this.equivCurr = equivCurr;
    // A quantity of 0 is stored as 1; any other value, negative included, is kept as given.
    this.quantity = quantity != 0 ? quantity : 1;
    this.unit = unit;
    this.vat = vat;
    this.vatType = vatType;
    this.template = template;
    // Derived once from the buyer text, and only when a corporate customer is present.
    privateEntrepreneur = isPrivateEntrepreneur(base, corporateCustomer.isPresent());
    this.entries = entries;
  }

  /**
   * The new list's size becomes numEntries; a list of 3 entries gives a copy whose header reports
   * 3 even if the original reported 5.
   */
  public Invoice with(List<InvoiceEntry> newEntris) {
    return new Invoice(
        base(newEntris.size()),
        corporateCustomer,
        corporateCustomerContract,
        customer,
        billingInfo,
        order,
        description,
        equivAmount,
        equivCurr,
        quantity,
        unit,
        vat,
        vatType,
        template,
        newEntris);
  }

  protected BaseInvoice base(int numEntries) {
    return new BaseInvoice(
        id,
        number,
        date,
        author,
        state,
        legalEntity,
        buyer,
        orderNumber,
        orderId,
        amount,
        curr,
        discount,
        dueDate,
        comment,
        paymentPurpose,
        numEntries);
  }

  private boolean isPrivateEntrepreneur(BaseInvoice base, boolean corporate) {
    if (corporate) {
      // Lower-cases the buyer name and checks for either of two fixed prefixes, each ending in a
      // space, so a buyer equal to a bare prefix word does not match.
      String tmp = base.buyer.toLowerCase();
      return tmp.startsWith("ип ")
          || tmp.startsWith("индивидуальный предприниматель ");
    } else {
      return false;
    }
  }

  @Override
  public boolean equalsTo(BaseInvoice base) {
    // Any other BaseInvoice, including a plain BaseInvoice, is never equivalent to an Invoice.
    if (base instanceof Invoice) {
      Invoice other = (Invoice) base;
      return EqChain.start()
          .check(super.equalsTo(other))
          .eqOptId(corporateCustomer, other.corporateCustomer)
          .eqOptId(corporateCustomerContract, other.corporateCustomerContract)
          .eqOptId(customer, other.customer)
          .eq(billingInfo, other.billingInfo)
          .eq(order.getId(), other.order.getId())
          .eq(equivAmount, other.equivAmount)
          .eq(equivCurr, other.equivCurr)
          .eq(description, other.description)
          .eq(quantity, other.quantity)
          .eqId(unit, other.unit)
          .eq(vat, other.vat)
          .eq(vatType.getId(), other.vatType.getId())
          .eq(numEntries, other.numEntries)
          .eqEntity(template, other.template)
          .check(equal(entries, other.entries))
          .result();
    } else {
      return false;
    }
  }
  
  /**
   * A corporate customer decides first; the private customer is consulted only when no corporate
   * one is set, and with neither the invoice counts as resident.
   */
  public boolean nonResident() {
    if (corporateCustomer.isPresent()) {
      return corporateCustomer.get().nonResident;
    } else if (customer.isPresent()) {
      return customer.get().nonResident;
    }
    return false;
  }

  public enum State implements HasId {
    /**
     * Ids are the stored values and do not follow declaration order: PartiallyPaid is 3 and
     * Cancelled is 2, so ordinal() cannot stand in for them.
     */
    Billed(0),
    Paid(1),
    PartiallyPaid(3),
    Cancelled(2);

    private final int id;
    private final String label;

    State(int id) {
      this.id = id;
      label = EnumUtils.getLabel(this, Dict.get());
    }

    @Override
    public int getId() {
      return id;
    }

    public static State getById(int id) {
      // Passes Billed as the fallback for an id that matches no constant.
      return EnumUtils.getById(id, values(), Billed);
    }

    @Override
    public String toString() {
      return label;
    }

    public static List<State> active() {
      // Cancelled is left out; the catalog's archive filter uses this set.
      return ImmutableList.of(Billed, PartiallyPaid, Paid);
    }
  }
}
