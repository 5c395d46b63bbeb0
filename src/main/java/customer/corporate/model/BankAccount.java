/*
 * Immutable bank account details: account number, bank name, correspondent account and bik.
 * equalsTo compares all four fields in turn through EqChain, and show renders them as a four-line
 * labeled text.
 */
package customer.corporate.model;

import common.base.EqChain;
import common.base.Equivalence;

public class BankAccount implements Equivalence<BankAccount> {
  /**
   * Shared instance whose four fields are all empty strings.
   */
  public static final BankAccount EMPTY = new BankAccount("", "", "", "");
  public final String number;
  public final String bank;
  public final String correspondentAccount;
  public final String bik;
  public BankAccount(
    String number,
    String bank,
    String correspondentAccount,
    String bik
  ) {
    this.number = number;
    this.bank = bank;
    this.correspondentAccount = correspondentAccount;
    this.bik = bik;
  }

  @Override
  public boolean equalsTo(BankAccount that) {
    return EqChain.start()
      .eq(this.number, that.number)
      .eq(this.bank, that.bank)
      .eq(this.correspondentAccount, that.correspondentAccount)
      .eq(this.bik, that.bik)
      .result();
  }


  public String show() {
    // The lines come out as number, bank, bik, then correspondent account, which is not the
    // constructor's argument order.
    return String.format("Р/с: %s\nБанк: %s\nБИК: %s\nКорр.счет: %s",
      number, bank, bik, correspondentAccount);
  }
}
