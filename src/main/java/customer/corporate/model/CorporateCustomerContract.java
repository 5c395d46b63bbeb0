/*
 * A customer contract with an id from WithId, a number, an optional date, a commission amount and
 * a commission type. toString shows the number, followed by " от " and the short-year date when a
 * date is present. info appends the commission as a percentage unless it is zero. equalsTo ignores
 * the id.
 */
package customer.corporate.model;

import common.base.EqChain;
import common.base.Equivalence;
import common.base.HasId;
import common.base.Money;
import common.date.OptDate;

import tourism.tourml.model.WithId;

public class CorporateCustomerContract
  extends WithId
  implements HasId, Equivalence<CorporateCustomerContract> {

  public final String number;
  public final OptDate date;
  public final Money commission;
  public final CommissionType commissionType;

  public CorporateCustomerContract(
    int id,
    String number,
    OptDate date,
    Money commission,
    CommissionType commissionType
  ) {
    super(id);
    this.number = number;
    this.date = date;
    this.commission = commission;
    this.commissionType = commissionType;
  }

  @Override
  public boolean equalsTo(CorporateCustomerContract that) {
    return EqChain.start()
      .eq(this.number, that.number)
      .eq(this.date, that.date)
      .eq(this.commission, that.commission)
      .check(this.commissionType == that.commissionType)
      .result();
  }

  @Override
  public String toString() {
    if (date.isPresent())
      return number + " от " + date.formatShortYear();
    return number;
  }

  public String info() {
    // Two spaces separate the contract text from the percent figure; a zero commission adds
    // nothing.
    return toString() + (
      commission.isZero() ? ""
        : "  " + commission.formatWithLastFractionalZeroCut() + "%"
    );
  }
}
