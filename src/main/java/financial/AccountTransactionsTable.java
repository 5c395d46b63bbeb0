/*
 * Defines the columns of the bank transactions table and how each transaction fills them. The
 * adapter splits the amount into an income or expenditure column by transaction type, shortens
 * legal-form names in the correspondent column, and flattens the payment purpose onto one line.
 */
package financial;

import common.base.Money;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.component.table.MyTable;

import financial.model.AccountTransaction;

import java.time.LocalDate;

import static financial.model.TransactionType.In;
import static financial.model.TransactionType.Out;

public class AccountTransactionsTable extends MyTable<AccountTransaction> {
	public AccountTransactionsTable() {
		column("date", LocalDate.class, Dict.$("date"));

		column("document", Dict.$("document"));
		column("name", Dict.$("correspondent"));
		column("payment_purpose", Dict.$("paymentPurpose"));

		// Each amount appears in exactly one of these two columns; the other cell is null.
		column("income", Money.class, Dict.$("accountIn"));
		column("expenditure", Money.class, Dict.$("accountOut"));
		column("balance", Money.class, Dict.$("balance"));

		setMultiSelectEnabled(false);
		setRowSelectionAllowed(true);
		setColumnSelectionAllowed(false);

		// Payment purpose gets 90 of the 100 relative width units, leaving 5 each for document and
		// name.
		setRelativeWidth("document", 5);
		setRelativeWidth("name", 5);
		setRelativeWidth("payment_purpose", 90);

		updateColumnSizes();
		setColumnValueAdapter(columnValueAdapter());
	}

	private ColumnValueAdapter<AccountTransaction> columnValueAdapter() {
		return (t, column) -> {
			switch (column) {
				case "date":
					return t.date;
				case "document":
					return t.document.toString();
				case "name":
					return abbrFormOfOwnership(t.correspondent.name);
				case "payment_purpose":
					// Line breaks become spaces so a multi-line purpose fits in one row.
					return t.paymentPurpose.replace('\n', ' ');
				case "income":
					return t.type == In ? t.amount : null;
				case "expenditure":
					return t.type == Out ? t.amount : null;
				case "balance":
					return t.balance;
				default:
					return null;
			}
		};
	}

	/**
	 * Shortens the Russian terms for limited liability company and individual entrepreneur to
	 * their abbreviations. Only the capitalised and all-uppercase spellings shown are replaced;
	 * other casings stay as they are.
	 */
	private String abbrFormOfOwnership(String name) {
		return name
				.replace("Общество с ограниченной ответственностью", "ООО")
				.replace("ОБЩЕСТВО С ОГРАНИЧЕННОЙ ОТВЕТСТВЕННОСТЬЮ", "ООО")
				.replace("Индивидуальный предприниматель", "ИП")
				.replace("ИНДИВИДУАЛЬНЫЙ ПРЕДПРИНИМАТЕЛЬ", "ИП");
	}
}
