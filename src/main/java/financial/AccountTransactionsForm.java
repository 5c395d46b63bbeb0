/*
 * Lists bank account transactions for the selected company account and date interval, with a
 * search by correspondent and import of bank statement files. Changing the account, the interval
 * or the search text leads to update, which loads matching rows in the background and keeps the
 * previously selected row selected. A statement arrives through the button or by drag-and-drop. An
 * importer is chosen by file extension, and the parsed header's account number is matched against
 * the loaded accounts. Existing transactions for the statement period are then loaded and the
 * bank_statement form is opened. When that form closes, the interval is switched to one covering
 * the statement and the list is refreshed. The chosen interval is saved and restored per user.
 */
package financial;

import base.component.DateIntervalField;
import base.model.DateInterval;

import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import common.base.util.FileUtils;
import common.date.LocalDateInterval;
import common.db.impl.DateFilter;
import common.db.impl.IntFilter;
import common.db.impl.TextFilter;
import common.swing.component.MyButton;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.SearchField;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.FileDrop;

import config.LocalConfiguration;

import core.forms.Form;

import dao.Dao;

import financial.dao.AccountTransactionDao;
import financial.model.AccountInfo;
import financial.model.AccountTransaction;
import financial.model.BankStatement;

import forms.FormClosedEvent;
import forms.FormListener;
import forms.FormManager;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JPanel;

import tourism.UserParams;

import static common.base.StreamUtils.streamOf;
import static common.base.util.CollectionUtils.list;
import static common.base.util.FileUtils.selectFile;
import static common.swing.form.FormBuilder.GLUE;
import static common.swing.form.FormBuilder.UNRELATED_GAP;
import static common.swing.form.FormBuilder.oneColumn;
import static common.swing.util.Colors.DARK_GREEN;
import static util.Messenger.error;
import static util.Messenger.message;

public class AccountTransactionsForm
		extends Form
		implements FormListener {
	/**
	 * UserParams key under which the interval's enum name is saved.
	 */
	private static final String ACCOUNT_TRANSACTIONS_INTERVAL = "account-transactions-interval";
	private static final DateInterval DEFAULT_INTERVAL = DateInterval.LastThreeDays;

	SearchField searchField = SearchField.create(Dict.$("searchByContractor"));
	/**
	 * Every selection change reloads the table.
	 */
	MyCombobox<AccountInfo> account =
			MyCombobox.<AccountInfo>create().width(250).onSelectionChange(info -> update());
	DateIntervalField interval =
			DateIntervalField.create(DEFAULT_INTERVAL, interval -> update());
	/**
	 * Stays disabled until loadAccounts finds at least one account.
	 */
	MyButton importBankStatementButton =
			buttonDict("importBankStatement", this::importBankStatement).disabled();

	AccountTransactionsTable table = new AccountTransactionsTable();

	ComponentBar invoiceBar = new ComponentBar();

	/**
	 * Kept from build so that initAfterBuild can attach the file drop target to the whole panel.
	 */
	private JPanel form;

	@Override
	public int getMinWidth() {
		return 800;
	}

	@Override
	protected JComponent build() {
		FormBuilder builder = oneColumn();

		builder.compositePanel(
				searchField,
				UNRELATED_GAP,
				label("period"),
				interval,
				UNRELATED_GAP,
				label("account"),
				account,
				UNRELATED_GAP,
				importBankStatementButton
		);

		builder.panel(table);
		builder.compositePanel(invoiceBar, GLUE, closeButton());

		return form = builder.getPanel();
	}

	@Override
	protected void init() {
		loadAccounts();
		// Reconciled transactions are drawn in green.
		table.setCellRendererHandler((component, transaction, rowIndex, columnIndex, selected) -> {
			if (transaction.reconciled)
				component.setForeground(DARK_GREEN);
		});
		// Double-clicking opens the transaction's own form; openedFormClosed reloads the list when
		// it closes.
		table.onDoubleClick(() ->
				table.selected().ifPresent(transaction ->
						FormManager.open("bank_account_transaction", transaction.id, this)));
		// Three or more characters widen the period to AllTime, and clearing the text while on
		// AllTime goes back through selectLast. Neither of these branches calls update itself; any
		// other change reloads directly. Example: typing "abc" with LastThreeDays selected only
		// switches the interval.
		searchField.setActions(
				() -> {
					if (searchField.text().length() >= 3 && interval.getSelected() != DateInterval.AllTime)
						interval.setSelected(DateInterval.AllTime);
					else if (searchField.text().isEmpty() && interval.getSelected() == DateInterval.AllTime)
						interval.selectLast();
					else
						update();
				}, () -> {
				}, () -> {
				}
		);
	}

	@Override
	protected void initAfterBuild() {
		installBankStatmentFileDrop();
	}

	/**
	 * A missing saved name selects the default. A name that DateInterval.find does not match falls
	 * back to the default that is passed to it.
	 */
	@Override
	protected void loadParameters() throws SQLException {
		String intervalName = UserParams.getString(ACCOUNT_TRANSACTIONS_INTERVAL, conn());
		if (intervalName.isEmpty()) interval.setSelected(DEFAULT_INTERVAL);
		else interval.setSelected(DateInterval.find(intervalName, DEFAULT_INTERVAL));
	}

	@Override
	protected void saveParameters() throws SQLException {
		// A null interval is not saved, and the previously stored name stays.
		if (interval.getSelected() != null)
			UserParams.setParam(ACCOUNT_TRANSACTIONS_INTERVAL, interval.getSelected().name(), conn());
	}

	/**
	 * Replaces the combobox items. With no accounts the user is asked to add them and import stays
	 * disabled; otherwise import is enabled and the first account is selected.
	 */
	private void loadAccounts() {
		exec(() -> AccountTransactionDao.loadAccounts(conn()))
				.onSuccess(accounts -> {
					account.clear();
					account.addAll(accounts);
					if (accounts.isEmpty())
						message(Dict.$("msg.addCompanyAccounts"), this);
					else {
                        importBankStatementButton.setEnabled(true);
                        account.selectFirst();
                    }
				});
	}

	/**
	 * Builds the filters and reloads the rows. A search of three or more characters replaces the
	 * account filter, so it searches across all accounts: all-digit text such as "7701" filters by
	 * inn, and other text such as "Acme" filters by name. Shorter text filters only by the
	 * selected account's legal entity. Rows are ordered by date, then id.
	 */
	protected void update() {
		if (account.notSelected()) return;
		LocalDateInterval interval = this.interval.getLocalDateInterval();
		DateFilter dateFilter = DateFilter.of("date", interval.start, interval.end);

		String searchByCorrespondentText = searchField.text();
		ImmutableList where =
				searchByCorrespondentText.length() >= 3 ?
						(CharMatcher.digit().matchesAllOf(searchByCorrespondentText) ?
								ImmutableList.of(dateFilter, TextFilter.create("inn", searchByCorrespondentText)) :
								ImmutableList.of(dateFilter, TextFilter.create("name", searchByCorrespondentText))) :
						ImmutableList.of(dateFilter, IntFilter.create("legal_entity", account.getSelected().legalEntityId));

		Dao.OrderBy orderBy = Dao.OrderBy.create().orderBy("date").orderBy("id").get();

		// The selection is captured before the reload so the same id can be selected again among
		// the new rows.
		Optional<AccountTransaction> selection = table.getSelected();

		exec(() -> new AccountTransactionDao().load(conn(), where, orderBy))
				.onSuccess(rows -> {
					table.setRows(rows);
					if (selection.isPresent())
						table.find(r -> r.id == selection.get().getId())
								.ifPresent(found -> table.selectRow(found.index));
				});
	}

	/**
	 * Files with the supported extensions dropped on the form are each imported, just as files
	 * picked in the chooser are.
	 */
	private void installBankStatmentFileDrop() {
		ImmutableSet<String> exts = ImmutableSet.copyOf(supportedExts());
		new FileDrop(form, exts, true, files -> files.forEach(this::importBankStatement));
	}

	private List<String> supportedExts() {
		return list("txt", "dat");
	}

	/**
	 * The chooser opens in the last used directory, and the chosen file's parent directory is
	 * remembered for next time.
	 */
	private void importBankStatement() {
		selectFile(Dict.$("msg.chooseBankStatementFile"), getComponent(), lastDir(), supportedExts(), Dict.$("bankStatementFormats"))
				.ifPresent((file) -> {
					importBankStatement(file);
					storeLastDir(file);
				});
	}

	private Optional<File> lastDir() {
		return LocalConfiguration.getStringOpt("bank-statement-dir").map(File::new);
	}

	private void storeLastDir(File file) {
		LocalConfiguration.storeValue("bank-statement-dir", file.getParentFile().getAbsolutePath());
	}

    /**
     * importData returns either a parse error or a statement. The statement goes on to account
     * matching; an error is shown as a localized message.
     */
    private void importBankStatement(File file) {
		BankStatementImporter importer = getBankStatementImporter(file);
		importer.importData(file)
				.withRight(this::importBankStatement)
				.withLeft(e -> error(importError(e), this));
	}

	/**
	 * A .dat file uses the IFOBS importer, which needs the selected account's number and legal
	 * entity. A .txt file uses the 1C importer. Any other extension throws.
	 */
	private BankStatementImporter getBankStatementImporter(File file) {
		AccountInfo selected = account.getSelected();
		BankStatementImporter importer;
		String ext = FileUtils.getExt(file);
		switch (ext) {
			case "dat":
				importer = new BankStatementIFOBSImporter(selected.number, selected.legalEntityId);
				break;
			case "txt":
				importer = new BankStatement1cImporter();
				break;
			default:
				throw new IllegalArgumentException("Unsupported bank statement import file format");
		}
		return importer;
	}

	/**
	 * Maps each parse error kind to a localized message, passing the parser's detail where one
	 * exists. Unlisted kinds show the raw message.
	 */
	private String importError(BankStatementImporter.ParseError e) {
		switch (e.error) {
			case ReadFile:
				return Dict.$("error.readFile");
			case NoData:
				return Dict.$("error.noDataToImport");
			case NoHallmark:
				return Dict.$("error.wrongBankStatementData");
			case UnsupportedExchangeFormatVersion:
				return Dict.$("error.unsupportedExchangeFormatVersion", e.message);
			case MissingHeaderFields:
				return Dict.$("error.missingHeaderFields", e.message);
			case MissingTransactionFields:
				return Dict.$("error.missingTransactionFields", e.message);
			case NoTransactionsWithAccount:
				return Dict.$("error.noTransactionsWithSelectedAccount", e.message);
			case ParseDate:
				return Dict.$("error.parseDate", e.message);
			case ParseMoney:
				return Dict.$("error.parseMoney", e.message);
			default:
				return e.message;
		}
	}

	/**
	 * The statement's own account number decides the account, whatever is selected in the
	 * combobox. Existing transactions for that account's legal entity over the statement period
	 * are attached before the review form opens. The statement is passed under "bank-statement" so
	 * openedFormClosed can recognise it.
	 */
	private void importBankStatement(BankStatement bankStatement) {
		BankStatement.Header header = bankStatement.header;
		Optional<AccountInfo> currentAccount =
				streamOf(account.getItems())
						.filter(a -> a.number.equals(header.accountNumber))
						.findFirst();
		if (currentAccount.isPresent())
			exec(() -> AccountTransactionDao.load(currentAccount.get().legalEntityId, header.interval, conn()))
					.onSuccess(existingTransactions ->
							FormManager.open("bank_statement", this, "bank-statement", bankStatement.with(existingTransactions, currentAccount.get())));
		else
			message(Dict.$("msg.unknownAccountNumber", bankStatement.header.accountNumber), this);
	}

	/**
	 * Accounts are reloaded after either configuration form closes, since company accounts may
	 * have changed there.
	 */
	@Override
	public void formClosed(FormClosedEvent event) {
		String objectName = event.getObjectName();
        if ("single_user_configuration".equals(objectName) || "multi_user_configuration".equals(objectName))
            loadAccounts();
	}

	@Override
	public void openedFormClosed(FormClosedEvent event) {
		if (event.getContext().containsParam("bank-statement"))
			findIntervalAndUpdate(((BankStatement) event.getContext().getParam("bank-statement")).header.interval);
		else if ("bank_account_transaction".equals(event.getObjectName()))
			update();
	}

	/**
	 * Picks the first DateInterval constant, in declaration order, that contains the statement
	 * period; if none does, nothing changes. update is called explicitly only when the field then
	 * reports that constant as selected.
	 */
	private void findIntervalAndUpdate(LocalDateInterval interval) {
		for (DateInterval di : DateInterval.values()) {
			if (di.contains(interval)) {
				this.interval.setSelected(di);
				if (di == this.interval.getSelected())
					update();
				break;
			}
		}
	}
}
