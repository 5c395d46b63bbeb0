/*
 * Immutable billing details: tax identifiers inn, kpp and ogrn, an address and a nested
 * BankAccount. equalsTo chains all five fields through EqChain and returns the combined result.
 */
package customer.corporate.model;

import common.base.EqChain;
import common.base.Equivalence;

public class BillingInfo implements Equivalence<BillingInfo> {
  public final String inn;
  public final String kpp;
  public final String ogrn;
  public final String address;
  public final BankAccount bankAccount;

  public BillingInfo(
    String inn,
    String kpp,
    String ogrn,
    String address,
    BankAccount bankAccount
  ) {
    this.inn = inn;
    this.kpp = kpp;
    this.ogrn = ogrn;
    this.address = address;
    this.bankAccount = bankAccount;
  }


  @Override
  public boolean equalsTo(BillingInfo that) {
    return EqChain.start()
      .eq(this.inn, that.inn)
      .eq(this.kpp, that.kpp)
      .eq(this.ogrn, that.ogrn)
      .eq(this.address, that.address)
      .eq(this.bankAccount, that.bankAccount)
      .result();
  }
}
