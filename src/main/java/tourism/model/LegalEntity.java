/*
 * Legal entity with registration, management and bank details on top of LegalEntityBase's id, name
 * and legal name. equalsTo compares every text field except the id. fullName derives a display
 * form from the legal name alone.
 */
package tourism.model;

import bl.calc.EmbeddedFunctionCalculator;

import common.base.EqChain;
import common.base.Equivalence;

public class LegalEntity extends LegalEntityBase<LegalEntity> implements Equivalence<LegalEntity> {


	public final String federalRegisterNumber;
	public final String director;
	public final String directorInGenitive;
	public final String chiefAccountant;
	public final String legalAddress;
	public final String inn;
	public final String kpp;
	public final String ogrn;
	public final String settlementAccount;
	public final String bank;
	public final String bankCorrespondentAccount;
	public final String bik;
	public final String payerInfo;


	public LegalEntity(LegalEntityBase lep, String federalRegisterNumber, String director,
			String directorInGenitive, String chiefAccountant, String legalAddress,
			String inn, String kpp, String ogrn,
			String settlementAccount, String bank, String bankCorrespondentAccount, String bik,
			String payerInfo) {
		// Only id, name and legalName are taken from lep. This picks LegalEntityBase's
		// three-argument constructor, so main here is always false whatever lep holds.
		super(lep.id, lep.name, lep.legalName);
		this.federalRegisterNumber = federalRegisterNumber;
		this.director = director;
		this.directorInGenitive = directorInGenitive;
		this.chiefAccountant = chiefAccountant;
		this.legalAddress = legalAddress;
		this.inn = inn;
		this.kpp = kpp;
		this.ogrn = ogrn;
		this.settlementAccount = settlementAccount;
		this.bank = bank;
		this.bankCorrespondentAccount = bankCorrespondentAccount;
		this.bik = bik;
		this.payerInfo = payerInfo;
	}


	@Override
	public boolean equalsTo(LegalEntity other) {
		// The id and the main flag are not compared. Two rows that differ only in those count as
		// equivalent, so this can spot unchanged content across saves.
		return EqChain.start()
				.eq(name, other.name)
				.eq(legalName, other.legalName)
				.eq(federalRegisterNumber, other.federalRegisterNumber)
				.eq(director, other.director)
				.eq(directorInGenitive, other.directorInGenitive)
				.eq(chiefAccountant, other.chiefAccountant)
				.eq(legalAddress, other.legalAddress)
				.eq(inn, other.inn)
				.eq(kpp, other.kpp)
				.eq(ogrn, other.ogrn)
				.eq(settlementAccount, other.settlementAccount)
				.eq(bank, other.bank)
				.eq(bankCorrespondentAccount, other.bankCorrespondentAccount)
				.eq(bik, other.bik)
				.eq(payerInfo, other.payerInfo)
				.result();
	}


	/**
	 * Result depends only on legalName. None of the registration or bank fields affect it.
	 */
	public String fullName() {
		return EmbeddedFunctionCalculator.propertyFullName(legalName);
	}


}
