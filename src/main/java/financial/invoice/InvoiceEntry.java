/*
 * Models one priced line of an invoice, optionally tied to tourists and to the entry it was split
 * from. split turns an entry covering several tourists into one entry per tourist with the money
 * divided evenly, and appendLastName adds a single tourist's surname to the name; both build new
 * entries with id 0 and number 0, so they carry no stored id or number. Unit gives the stored ids
 * of the quantity unit.
 */
package financial.invoice;

import com.google.common.base.Splitter;

import common.base.Currency;
import common.base.EqChain;
import common.base.Equivalence;
import common.base.HasId;
import common.base.Money;
import common.base.util.EnumUtils;

import financial.Dict;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import order.pack.Tourist;
import order.service.ServiceType;

public class InvoiceEntry implements Equivalence<InvoiceEntry>, HasId {

  public final int id;

  public final int number;
  public final String name;
  public final Unit unit;
  public final int quantity;
  public final Money amount;
  public final Money equivAmount;
  public final Currency equivCurr;
  public final int orderCostId;
  public final Optional<ServiceType> serviceType;
  public final List<Tourist> tourists;
  public final Optional<InvoiceEntry> sourceEntry;

  /**
   * Full form used for split results; the shorter constructor below sets no tourists and no source
   * entry.
   */
  public InvoiceEntry(
      int id,
      int number,
      Optional<ServiceType> st,
      String name,
      Unit unit,
      int quantity,
      Money amount,
      Money equivAmount,
      Currency equivCurr,
      List<Tourist> tourists,
      int orderCostId,
      Optional<InvoiceEntry> sourceEntry) {
    this.id = id;
    this.number = number;
    serviceType = st;
    this.name = name;
    this.unit = unit;
    this.quantity = quantity;
    this.amount = amount;
    this.equivAmount = equivAmount;
    this.equivCurr = equivCurr;
    this.orderCostId = orderCostId;
    this.tourists = tourists;
    this.sourceEntry = sourceEntry;
  }

  public InvoiceEntry(
      int id,
      int number,
      Optional<ServiceType> st,
      String name,
      Unit unit,
      int quantity,
      Money amount,
      Money equivAmount,
      Currency equivCurr,
      int orderCostId) {
    this.id = id;
    this.number = number;
    this.name = name;
    this.unit = unit;
    this.quantity = quantity;
    this.amount = amount;
    this.equivAmount = equivAmount;
    this.equivCurr = equivCurr;
    this.orderCostId = orderCostId;
    serviceType = st;
    tourists = Collections.emptyList();
    sourceEntry = Optional.empty();
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public boolean equalsTo(InvoiceEntry other) {
    return EqChain.start()
        .eq(number, other.number)
        .eq(name, other.name)
        .eqId(unit, other.unit)
        .eq(quantity, other.quantity)
        .eq(amount, other.amount)
        .eq(equivAmount, other.equivAmount)
        .eq(equivCurr, other.equivCurr)
        .result();
  }

  public Money price() {
    // Divides only when quantity is above 1: amount 300 with quantity 3 gives 100, while quantity
    // 1, 0 or negative returns the amount unchanged, so zero is never a divisor.
    return quantity > 1 ? amount.divide(quantity) : amount;
  }

  public List<InvoiceEntry> split() {
    // With zero or one tourist the entry is kept whole; otherwise 3 tourists on an amount of 300
    // give three entries of 100 each, quantity 1, each pointing back to this entry.
    if (tourists.size() <= 1) return Collections.singletonList(appendLastName());
    return tourists.stream().map(this::withTourist).collect(Collectors.toList());
  }

  private InvoiceEntry withTourist(Tourist tourist) {
    int size = tourists.size();
    // Both money values are divided by the tourist count, not by quantity, and the original
    // quantity is replaced by 1.
    Money amountPart = amount.divide(size);
    Money equivAmountPart = equivAmount.divide(size);
    String name = this.name;
    // A tourist with an empty name adds nothing to the entry name.
    if (!tourist.name.isEmpty()) {
      String surname = lastName(tourist);
      name = name + " " + surname;
    }

    return new InvoiceEntry(
        0,
        0,
        serviceType,
        name,
        unit,
        1,
        amountPart,
        equivAmountPart,
        equivCurr,
        Collections.singletonList(tourist),
        orderCostId,
        Optional.of(this));
  }

  public InvoiceEntry appendLastName() {
    // Returns this same instance when there is nothing to append, so id and number survive only in
    // that case.
    if (tourists.isEmpty()) return this;
    String surname = lastName(tourists.get(0));
    if (surname.isEmpty()) return this;
    return new InvoiceEntry(
        0,
        0,
        serviceType,
        name + " " + surname,
        unit,
        quantity,
        amount,
        equivAmount,
        equivCurr,
        tourists,
        orderCostId,
        sourceEntry);
  }

  private String lastName(Tourist tourist) {
    String name = tourist.name;
    // Takes the first space-separated token as the surname, so "Doe John" gives "Doe"; with no
    // tokens the raw name is returned.
    List<String> list = Splitter.on(" ").omitEmptyStrings().splitToList(tourist.name);
    if (list.size() > 0) name = list.get(0);
    return name;
  }

  public enum Unit implements HasId {
    Piece(1),
    Day(2);

    public final int id;
    public final String label;

    Unit(int id) {
      this.id = id;
      label = EnumUtils.getLabel(this, Dict.get());
    }

    @Override
    public int getId() {
      return id;
    }

    @Override
    public String toString() {
      return label;
    }

    public static Unit getById(int id) {
      // Unknown ids fall back to Piece.
      return EnumUtils.getById(id, values(), Piece);
    }
  }
}
