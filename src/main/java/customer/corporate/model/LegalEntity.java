/*
 * Immutable legal details of an organisation: full name, the inn, kpp, ogrn and okpo codes, a
 * legal address, a simplified-taxation flag, a bank account and management. equalsTo compares all
 * nine fields through EqChain. isEmpty compares against an instance where every string is blank,
 * the flag is false and the nested account and management are blank too. show renders labeled
 * lines, then the bank account's and the management's own show output.
 */
package customer.corporate.model;

import common.base.EqChain;
import common.base.Equivalence;

import tourism.model.Management;

public final class LegalEntity implements Equivalence<LegalEntity> {
  public final String legalName;
  public final String inn;
  public final String kpp;
  public final String ogrn;
  public final String okpo;
  public final String address;
  public final boolean simplifiedTaxation;
  public final BankAccount bankAccount;
  public final Management management;

  public LegalEntity(
    String legalName,
    String inn,
    String kpp,
    String ogrn,
    String okpo,
    String address,
    boolean simplifiedTaxation,
    BankAccount bankAccount,
    Management management
  ) {
    this.legalName = legalName;
    this.inn = inn;
    this.kpp = kpp;
    this.ogrn = ogrn;
    this.okpo = okpo;
    this.address = address;
    this.simplifiedTaxation = simplifiedTaxation;
    this.bankAccount = bankAccount;
    this.management = management;
  }

  @Override
  public boolean equalsTo(LegalEntity that) {
    return EqChain.start()
      .eq(this.legalName, that.legalName)
      .eq(this.inn, that.inn)
      .eq(this.kpp, that.kpp)
      .eq(this.ogrn, that.ogrn)
      .eq(this.okpo, that.okpo)
      .eq(this.address, that.address)
      .eq(this.simplifiedTaxation, that.simplifiedTaxation)
      .eq(this.bankAccount, that.bankAccount)
      .eq(this.management, that.management)
      .result();
  }

  public boolean isEmpty() {
    // Each call builds a new blank comparison value, including new nested BankAccount and
    // Management objects rather than BankAccount.EMPTY.
    return this.equalsTo(new LegalEntity("", "", "", "", "", "", false,
      new BankAccount("", "", "", ""),
      new Management("", "", "")));
  }

  public String show() {
    // bankAccount and management must be non-null, since show is called on each of them.
    return String.format("Полное наименование: %s\nИНН: %s\nКПП: %s\n" +
        "ОГРН: %s\nОКПО: %s\nЮр. адрес: %s\n%s\n%s",
      legalName, inn, kpp, ogrn, okpo, address,
      bankAccount.show(), management.show());
  }
}
