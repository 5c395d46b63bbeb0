/*
 * Holds a bank account as four final strings that equals and hashCode compare field by field. A
 * shared all-empty instance stands for no account.
 */
package tourism.contractor;

import java.util.Objects;

public class BankAccount {
	private static final BankAccount EMPTY = new BankAccount("", "", "", "");

	public BankAccount(String accountNumber, String bankName, String bik, String correspondentAccount) {
		this.accountNumber = accountNumber;
		this.bankName = bankName;
		this.bik = bik;
		this.correspondentAccount = correspondentAccount;
	}

	public static BankAccount empty() {
		return EMPTY;
	}

	/**
	 * True only when all four strings are empty. Every field must be non-null, because a null
	 * field throws here and in equals.
	 */
	public boolean isEmpty() {
		return accountNumber.isEmpty() && bankName.isEmpty() && bik.isEmpty() && correspondentAccount.isEmpty();
	}

	@SuppressWarnings("RedundantIfStatement")
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Uses getClass rather than instanceof, so a subclass instance never equals a plain
		// BankAccount.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		BankAccount that = (BankAccount) o;

		if (!accountNumber.equals(that.accountNumber)) {
			return false;
		}
		if (!bankName.equals(that.bankName)) {
			return false;
		}
		if (!bik.equals(that.bik)) {
			return false;
		}
		if (!correspondentAccount.equals(that.correspondentAccount)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return Objects.hash(accountNumber, bankName, bik, correspondentAccount);
	}

	public final String accountNumber;
	public final String bankName;
	public final String bik;
	public final String correspondentAccount;
}
