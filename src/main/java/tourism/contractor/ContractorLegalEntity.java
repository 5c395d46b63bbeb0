/*
 * Represents a contractor's legal entity: its name and addresses, inn, kpp, a BankAccount and
 * simplified-taxation data. Instances come from three places: the constructor,
 * createFromUncleanData (which trims entered strings) and load (which reads one database row and
 * falls back to the shared empty instance). equals and hashCode cover only the five strings and
 * the bank account. The taxation flag, notice number and notice date are compared separately by
 * simplifiedTaxationDataIsEqualTo, so a full comparison needs both calls.
 */
package tourism.contractor;

import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.Date;

import common.base.util.StringUtils;

public class ContractorLegalEntity {
    public ContractorLegalEntity(String name,
                                 String address,
                                 String postalAddress,
                                 String inn,
                                 String kpp,
                                 BankAccount bankAccount,
                                 boolean simplifiedTaxation,
                                 String simplifiedTaxationNoticeNumber,
                                 Date simplifiedTaxationNoticeDate) {
	    this.name = name;
	    this.address = address;
	    this.postalAddress = postalAddress;
	    this.inn = inn;
	    this.kpp = kpp;
	    this.bankAccount = bankAccount;
	    this.simplifiedTaxation = simplifiedTaxation;
	    this.simplifiedTaxationNoticeNumber = simplifiedTaxationNoticeNumber;
	    this.simplifiedTaxationNoticeDate = simplifiedTaxationNoticeDate;
    }

    /**
     * Trims name, address, postalAddress, inn and kpp, e.g. " 123 " becomes "123". The notice
     * number is passed on unchanged, and a null in any of the five trimmed strings throws
     * NullPointerException.
     */
    public static ContractorLegalEntity createFromUncleanData(String name,
                                                              String address,
                                                              String postalAddress,
                                                              String inn,
                                                              String kpp,
                                                              BankAccount bankAccount,
                                                              boolean simplifiedTaxation,
                                                              String simplifiedTaxationNoticeNumber,
                                                              Date simplifiedTaxationNoticeDate) {
	    return new ContractorLegalEntity(name.trim(),
		    address.trim(),
		    postalAddress.trim(),
		    inn.trim(),
		    kpp.trim(),
		    bankAccount,
		    simplifiedTaxation,
		    simplifiedTaxationNoticeNumber,
		    simplifiedTaxationNoticeDate);
    }

    /**
     * Shorter form for entities without simplified taxation: the flag is false, the notice number
     * is empty and the date is null.
     */
    public static ContractorLegalEntity createFromUncleanData(String name,
                                                              String address,
                                                              String postalAddress,
                                                              String inn,
                                                              String kpp,
                                                              BankAccount bankAccount) {
	    return createFromUncleanData(name, address, postalAddress, inn, kpp, bankAccount, false, "", null);
    }

    /**
     * Checks the five strings and the bank account but not the taxation data, so an entity with
     * only the taxation flag set still counts as empty.
     */
    public boolean isEmpty() {
        return StringUtils.isEmpty(name) &&
                StringUtils.isEmpty(address) &&
                StringUtils.isEmpty(postalAddress) &&
                StringUtils.isEmpty(inn) &&
                StringUtils.isEmpty(kpp) &&
                bankAccount.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        // Uses instanceof, unlike BankAccount.equals, so a subclass instance can compare equal.
        if (null == obj || !(obj instanceof ContractorLegalEntity)) {
	        return false;
        }
        ContractorLegalEntity other = (ContractorLegalEntity) obj;
        return name.equals(other.name) &&
	        address.equals(other.address) &&
	        postalAddress.equals(other.postalAddress) &&
	        inn.equals(other.inn) &&
	        kpp.equals(other.kpp) &&
	        bankAccount.equals(other.bankAccount);
    }

	boolean simplifiedTaxationDataIsEqualTo(ContractorLegalEntity other) {
		// The flag test passes when both flags match. Dates match when both are null, or when both
		// are set and compareTo returns 0; one null and one set is a mismatch. The notice number
		// is compared with equals on this side, so it must not be null here.
		return (simplifiedTaxation && other.simplifiedTaxation || !simplifiedTaxation && !other.simplifiedTaxation) &&
			simplifiedTaxationNoticeNumber.equals(other.simplifiedTaxationNoticeNumber) &&
			((simplifiedTaxationNoticeDate == null && other.simplifiedTaxationNoticeDate == null) ||
				(simplifiedTaxationNoticeDate != null && other.simplifiedTaxationNoticeDate != null &&
					simplifiedTaxationNoticeDate.compareTo(other.simplifiedTaxationNoticeDate) == 0));
	}

	@Override
    public int hashCode() {
        // XOR of the same six hashes that equals uses, so equal objects get equal hashes. Two
        // fields holding the same string cancel out, e.g. name and address both "A" add nothing.
        return name.hashCode() ^ address.hashCode() ^ postalAddress.hashCode() ^ inn.hashCode() ^ kpp.hashCode() ^ bankAccount.hashCode();
    }

	public static ContractorLegalEntity load(int id, Conn dbConnection) throws SQLException {
		// When no row has this id, the shared empty instance is returned rather than null.
		ContractorLegalEntity result = ContractorLegalEntity.empty;
		SqlSelect select = new SqlSelect("contractor_legal_entities", dbConnection);
		select.select("name");
		select.select("address");
		select.select("postal_address");
		select.select("inn");
		select.select("kpp");
		select.select("bank_account_number");
		select.select("bank_name");
		select.select("bank_bik");
		select.select("bank_correspondent_account");
		select.select("simplified_taxation");
		select.select("simplified_taxation_notice_number");
		select.select("simplified_taxation_notice_date");

		select.condition("id", id);
		// Values go straight to the constructor without trimming, and the four bank columns become
		// a new BankAccount.
		if (select.next()) {
			result = new ContractorLegalEntity(select.getString("name"),
				select.getString("address"),
				select.getString("postal_address"),
				select.getString("inn"),
				select.getString("kpp"),
				new BankAccount(select.getString("bank_account_number"),
					select.getString("bank_name"),
					select.getString("bank_bik"),
					select.getString("bank_correspondent_account")),
				select.getBoolean("simplified_taxation"),
				select.getString("simplified_taxation_notice_number"),
				select.getJavaDate("simplified_taxation_notice_date"));
		}
		select.close();
		return result;
	}

	public final String name;
	public final String address;
	public final String postalAddress;
	public final String inn;
	public final String kpp;
	public final BankAccount bankAccount;

	public final boolean simplifiedTaxation;
	public final String simplifiedTaxationNoticeNumber;
	public final Date simplifiedTaxationNoticeDate;

	/**
	 * Shared blank entity with empty strings, the empty BankAccount, no simplified taxation and no
	 * notice date.
	 */
	public static final ContractorLegalEntity empty = new ContractorLegalEntity("", "", "", "", "", BankAccount.empty(), false, "", null);
}
