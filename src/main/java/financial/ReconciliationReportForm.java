/*
 * Edits a reconciliation report between a chosen legal entity and a contractor for a date period.
 * Once both dates and both parties are set, update() asks the DAO for the period's rows and last
 * balance and fills the table. updateTotals() then recomputes turnover and the closing balance
 * from the opening balance plus those rows. The opening balance has a debit field and a credit
 * field; a non-zero entry in one clears the other. getData() folds them into one signed amount,
 * positive for debit, and putData() splits it back. print() fills a spreadsheet template from the
 * same values, and closing an opened document form runs update() again.
 */
package financial;

import base.reporting.dao.DocumentOutputPathsDao;
import base.reporting.model.PrintDocumentType;

import beans.field.CurrencyField;
import beans.field.DateField;

import com.google.common.collect.ImmutableList;

import common.base.Money;
import common.base.date.DateUtils;
import common.base.util.Log;
import common.beans.RequiredField;
import common.db.Conn;
import common.swing.component.MyLabel;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.table.MyTable;
import common.swing.form.FormBuilder;

import core.forms.FastForm;
import core.model.User;

import financial.dao.ReconciliationReportDao;
import financial.invoice.InvoiceForm;
import financial.model.ContractorLegalEntity;
import financial.model.ReconciliationReport;

import forms.FormClosedEvent;
import forms.FormManager;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JComponent;

import report.model.BasicDatasource;
import report.model.TableDatasource;
import report.output.ExcelReportBuilder;

import tourism.dao.LegalEntityDao;
import tourism.model.LegalEntityBase;

public class ReconciliationReportForm extends FastForm<ReconciliationReport, ReconciliationReportForm.Data> {
	MyCombobox<LegalEntityBase> legalEntity = MyCombobox.create();
	MyCombobox<ContractorLegalEntity> contractor = MyCombobox.create();
	DateField from = DateField.create();
	DateField till = DateField.create();
	/**
	 * Debit and credit sides of the opening balance; openingBalance() reads them as a single
	 * signed amount.
	 */
	CurrencyField openingBalanceDebit = CurrencyField.create().width(95);
	CurrencyField openingBalanceCredit = CurrencyField.create().width(95);
	/**
	 * These labels show "0" until updateTotals() rewrites them from calcTotals().
	 */
	MyLabel turnoverDebit = MyLabel.create("0").bold();
	MyLabel turnoverCredit = MyLabel.create("0").bold();
	MyLabel closingBalanceDebit = MyLabel.create("0").bold();
	MyLabel closingBalanceCredit = MyLabel.create("0").bold();
	MyTable<ReconciliationReport.Row> table = MyTable.create();
	private final ReconciliationReportDao dao = new ReconciliationReportDao();
	/**
	 * Empty for a new report, so getData() stamps the current time. putData() stores the loaded
	 * report's time so that saving it again keeps that time.
	 */
	private Optional<ZonedDateTime> datetime = Optional.empty();

	/**
	 * Lists read by loadLists() on a connection and handed to loadedLists(), which puts them into
	 * the two combo boxes.
	 */
	public static class Data {
		public final List<LegalEntityBase> legalEntities;
		public final List<ContractorLegalEntity> contractors;

		public Data(List<LegalEntityBase> legalEntities, List<ContractorLegalEntity> contractors) {
			this.legalEntities = legalEntities;
			this.contractors = contractors;
		}
	}

	@Override
	public int getMinWidth() {
		return 640;
	}

	@Override
	public int getMinHeight() {
		return 450;
	}

	@Override
	protected JComponent build() {
		// The two trailing right-aligned 95px columns are shared by the opening balance fields,
		// the turnover labels and the closing balance labels, so debit and credit values line up
		// under each other.
		var builder = new FormBuilder("$label, $lcgap, $field, 5px, $label, 10px, right:95px, 5px, right:95px").usePreciseLayout();
		builder.complexField(label("periodFrom"), from, label("till"), till);
		builder.field(label("legalEntity"), legalEntity);
		builder.field(label("contractor"), contractor);
		builder.separator();
		builder.skipColumns(2);
		builder.field(MyLabel.create(Dict.$("openingBalance") + ":"));
		builder.nextColumn();
		builder.field(openingBalanceDebit.withHint(Dict.$("debit")), openingBalanceCredit.withHint(Dict.$("credit")));
		builder.panel(table);
		builder.setRowGap("5px");
		builder.skipColumns(2);
		builder.field(MyLabel.create(Dict.$("turnoverForPeriod") + ":"));
		builder.nextColumn();
		builder.field(turnoverDebit, turnoverCredit);
		builder.firstColumn();
		builder.skipColumns(2);
		builder.field(MyLabel.create(Dict.$("closingBalance") + ":"));
		builder.nextColumn();
		builder.field(closingBalanceDebit, closingBalanceCredit);
		builder.separator();
		builder.panel(label(), FormBuilder.GLUE,
				buttonDict("print", this::print),
				FormBuilder.UNRELATED_GAP,
				saveButton(),
				cancelButton());
		return builder.getPanel();
	}

	@Override
	protected void init() {
		table.column("num", Integer.class, Dict.$("seqNumber")).width(40).center();
		table.column("date", LocalDate.class, Dict.$("date"));
		table.column("document", Dict.$("document"));
		table.column("debit", Money.class, Dict.$("debit")).width(100);
		table.column("credit", Money.class, Dict.$("credit")).width(100);
		table.setDefaultFixedColumnWidths();
		table.updateStructure();
		// Maps each column id registered above to a value from the row; any other id yields null.
		table.setColumnValueAdapter((row, column) -> switch (column) {
			case "num" -> row.num;
			case "date" -> row.documentDate;
			case "document" -> row.description();
			case "debit" -> row.debit();
			case "credit" -> row.credit();
			default -> null;
		});
		table.onDoubleClick(this::openDocument);
		from.onChange(this::update);
		till.onChange(this::update);
		legalEntity.onSelectionChange(selected -> update());
		contractor.onSelectionChange(entity -> update());
		// A non-zero debit entry clears any credit entry, so only one side carries the opening
		// balance; a zero entry leaves the other side as it is. Totals are recomputed from the
		// rows already in the table, without reloading them.
		openingBalanceDebit.onValueChange(money -> {
			if (!money.isZero() && openingBalanceCredit.isDefined()) {
				openingBalanceCredit.clear();
			}
			updateTotals();
		});
		openingBalanceCredit.onValueChange(money -> {
			if (!money.isZero() && openingBalanceDebit.isDefined()) {
				openingBalanceDebit.clear();
			}
			updateTotals();
		});
	}

	@Override
	protected void initNew() {
		// A contractor passed by the caller is preselected. The till date defaults to today, while
		// the from date is left to loadedLists() or the user.
		if (formContext.containsParam("contractor")) {
			contractor.setSelected(formContext.<ContractorLegalEntity>getParam("contractor"));
		}
		till.setLocalDate(DateUtils.today());
	}

	@Override
	protected Data loadLists(Conn conn) throws SQLException {
		List<LegalEntityBase> legalEntities = abbreviateLegalEntities(new LegalEntityDao.Base().load(conn));
		var contractors = dao.loadContractors(conn);
		return new Data(legalEntities, contractors);
	}

	/**
	 * Rebuilds each entity and uses the ownership-type abbreviation of its legal name as the
	 * display name when FinancialUtils returns a non-empty one; otherwise the entity keeps its
	 * name.
	 */
	private List<LegalEntityBase> abbreviateLegalEntities(List<LegalEntityBase> list) {
		return list.stream()
				.map(entity -> {
					String abbr = FinancialUtils.abbrOwnershipType(entity.legalName);
					return new LegalEntityBase(entity.id, abbr.isEmpty() ? entity.name : abbr, abbr, entity.main);
				})
				.collect(Collectors.toList());
	}

	@Override
	protected void loadedLists(Data data) {
		legalEntity.addAll(data.legalEntities);
		// Runs only when no entity is selected yet; the entity flagged main is then chosen. If a
		// contractor is already selected, the last reconciliation between the two parties up to
		// today is fetched asynchronously, and the period start becomes the day after its end. For
		// example, a last report ending on 31 March sets from to 1 April.
		if (legalEntity.notSelected()) {
			data.legalEntities.stream().filter(LegalEntityBase::isMain).findFirst().ifPresent(mainEntity -> {
				legalEntity.setSelected(mainEntity);
				contractor.selected()
						.ifPresent(entity -> exec(() -> dao.getLastReconciliation(mainEntity, entity, DateUtils.today(), conn())).onSuccess(
								optional -> optional.ifPresent(reconciliation -> from.setLocalDate(reconciliation.till.plusDays(1)))));
			});
		}
		contractor.addAll(data.contractors);
	}

	@Override
	protected ReconciliationReport getData() {
		// Builds the report from the form: the stored time or now, the loaded report's author or
		// an undefined user, the two period dates, both parties, the signed opening balance and
		// the closing balance from the current rows. The date get() calls need both dates to be
		// set, which update() checks before calling.
		return new ReconciliationReport(id(),
				datetime.orElseGet(ZonedDateTime::now),
				loadedData.map(report -> report.author).orElseGet(User::undefined),
				from.getLocalDate().get(),
				till.getLocalDate().get(),
				legalEntity.getSelected(),
				contractor.getSelected(),
				openingBalance(),
				closingBalance());
	}

	private Money openingBalance() {
		// A defined debit field is returned as it is; otherwise the credit amount is negated, so a
		// credit of 150 gives -150.
		return openingBalanceDebit.isDefined() ? openingBalanceDebit.getMoney() : openingBalanceCredit.getMoney().negate();
	}

	private Money closingBalance() {
		return calcTotals().closingBalance;
	}

	/**
	 * Walks the table rows once: debit rows add to the balance and to debit turnover, and every
	 * other row subtracts from the balance and adds to credit turnover. Example: an opening
	 * balance of -150, a debit row of 400 and a credit row of 100 give turnovers of 400 and 100
	 * and a closing balance of 150.
	 */
	private Totals calcTotals() {
		Money balance = openingBalance();
		Money debit = Money.ZERO;
		Money credit = Money.ZERO;
		for (ReconciliationReport.Row row : table.getRows()) {
			if (row.isDebit()) {
				balance = balance.add(row.amount);
				debit = debit.add(row.amount);
			} else {
				balance = balance.subtract(row.amount);
				credit = credit.add(row.amount);
			}
		}
		return new Totals(debit, credit, balance);
	}

	@Override
	protected void putData(ReconciliationReport report) {
		datetime = Optional.of(report.datetime);
		from.setLocalDate(report.from);
		till.setLocalDate(report.till);
		legalEntity.setSelected(report.legalEntity);
		contractor.setSelected(report.corporateCustomer);
		// A positive balance goes into the debit field and a negative one, negated, into the
		// credit field; zero leaves both fields untouched.
		if (report.openingBalance.compareTo(Money.ZERO) > 0) {
			openingBalanceDebit.setValue(report.openingBalance);
		} else if (report.openingBalance.compareTo(Money.ZERO) < 0) {
			openingBalanceCredit.setValue(report.openingBalance.negate());
		}
	}

	@Override
	protected ReconciliationReportDao dao() {
		return dao;
	}

	@Override
	protected List<RequiredField> required() {
		return ImmutableList.of(req(from, Dict.$("periodStart")),
				req(till, Dict.$("periodEnd")),
				req(legalEntity, Dict.$("legalEntity")),
				req(contractor, Dict.$("contractor")));
	}

	private void update() {
		// Rows are loaded only when both dates and both parties are set; otherwise the table is
		// emptied. The query is built with getData(), so it includes the current opening balance.
		// A non-zero last balance from the DAO is written into the field that matches its sign,
		// and a zero or missing one keeps what is already entered.
		if (from.isFilled() && till.isFilled() && legalEntity.isSelected() && contractor.isSelected()) {
			exec(() -> dao.loadData(getData(), conn())).onSuccess(data -> {
				data.lastBalance.ifPresent(money -> {
					if (money.signum() > 0) {
						openingBalanceDebit.setValue(money);
					} else if (money.signum() < 0) {
						openingBalanceCredit.setValue(money.negate());
					}
				});
				table.setRows(data.rows);
				updateTotals();
			});
		} else {
			table.clear();
		}
	}

	/**
	 * Result of calcTotals(). The two accessors split the signed closing balance into a
	 * non-negative debit side or credit side, and zero counts as debit.
	 */
	private static class Totals {
		public final Money turnoverDebit;
		public final Money turnoverCredit;
		public final Money closingBalance;

		public Totals(Money turnoverDebit, Money turnoverCredit, Money closingBalance) {
			this.turnoverDebit = turnoverDebit;
			this.turnoverCredit = turnoverCredit;
			this.closingBalance = closingBalance;
		}

		public Money closingBalanceDebit() {
			return closingBalance.compareTo(Money.ZERO) >= 0 ? closingBalance : Money.ZERO;
		}

		public Money closingBalanceCredit() {
			return closingBalance.compareTo(Money.ZERO) >= 0 ? Money.ZERO : closingBalance.negate();
		}
	}

	private void updateTotals() {
		Totals totals = calcTotals();
		turnoverDebit.setText(totals.turnoverDebit.format(2));
		turnoverCredit.setText(totals.turnoverCredit.format(2));
		// Uses the same split as Totals: a zero or positive balance appears on the debit side, a
		// negative one negated on the credit side. Amounts are formatted with two decimals, while
		// the empty side shows a plain 0.
		if (totals.closingBalance.compareTo(Money.ZERO) >= 0) {
			closingBalanceDebit.setText(totals.closingBalance.format(2));
			closingBalanceCredit.setText("0");
		} else {
			closingBalanceDebit.setText("0");
			closingBalanceCredit.setText(totals.closingBalance.negate().format(2));
		}
	}

	/**
	 * Fills a datasource with the period, using today for an empty date, the party names, the
	 * contractor's tax number and contract, the opening balances with zero mapped through
	 * zeroToNull, and the totals. It adds one sub-row per table row and renders the template to
	 * the reports output directory. The cursor is restored in finally, and SQL and IO errors are
	 * only logged.
	 */
	private void print() {
		var datasource = new BasicDatasource();
		showWaitCursor();
		try {
			var contractor = this.contractor.getSelected();
			datasource.setValue("НачалоПериода", this.from.getLocalDate().orElseGet(DateUtils::today));
			datasource.setValue("КонецПериода", this.till.getLocalDate().orElseGet(DateUtils::today));
			datasource.setValue("Фирма", this.legalEntity.getSelected().legalName);
			datasource.setValue("Контрагент", contractor.legalName);
			datasource.setValue("Контрагент.ИНН", contractor.inn);
			datasource.setValue("Договор.Номер", contractor.contractNumber);
			datasource.setValue("Договор.Дата", contractor.contractDate.orElse(null));
			var totals = calcTotals();
			datasource.setValue("НС.Дебет", openingBalanceDebit.getMoney().zeroToNull());
			datasource.setValue("НС.Кредит", openingBalanceCredit.getMoney().zeroToNull());
			datasource.setValue("Обороты.Дебет", totals.turnoverDebit);
			datasource.setValue("Обороты.Кредит", totals.turnoverCredit);
			datasource.setValue("КС.Дебет", totals.closingBalanceDebit());
			datasource.setValue("КС.Кредит", totals.closingBalanceCredit());
			var rowsDatasource = new TableDatasource();
			for (ReconciliationReport.Row row : table.getRows()) {
				var rowDatasource = rowsDatasource.addRow();
				rowDatasource.setValue("НомерПП", row.num);
				rowDatasource.setValue("Документ", row.document());
				rowDatasource.setValue("Документ.Номер", row.documentNumber);
				rowDatasource.setValue("Документ.Дата", row.documentDate);
				rowDatasource.setValue("Основание", row.rationale);
				rowDatasource.setValue("ЗапросНаВозврат", row.type == ReconciliationReport.RowType.RefundRequest);
				rowDatasource.setValue("Возврат", row.type == ReconciliationReport.RowType.Refund);
				rowDatasource.setValue("Дебет", row.debit().zeroToNull());
				rowDatasource.setValue("Кредит", row.credit().zeroToNull());
			}
			int rowCount = table.getRowCount();
			// Pads the list with blank rows up to ten, so 3 rows get 7 blanks; with ten or more
			// rows nothing is added.
			if (rowCount < 10) {
				IntStream.rangeClosed(rowCount + 1, 10).forEach(i -> rowsDatasource.addRow());
			}
			datasource.setSub("Операции", rowsDatasource);
			new ExcelReportBuilder("agent/financial/АктСверки.xls", datasource, conn())
					.buildAndShow(DocumentOutputPathsDao.getOutputDir(PrintDocumentType.Reports, conn()));
		} catch (SQLException | IOException e) {
			Log.write(e);
		} finally {
			showDefaultCursor();
		}
	}

	/**
	 * Invoices and refund requests open in their own forms. Every other row type opens as a bank
	 * account transaction by document id, with this form passed as the parent.
	 */
	private void openDocument() {
		table.selected().ifPresent(row -> {
			switch (row.type) {
				case Invoice -> InvoiceForm.open(row.documentId, this, conn());
				case RefundRequest -> CashlessRefundForm.open(row.documentId, this, conn());
				default -> FormManager.open("bank_account_transaction", row.documentId, this);
			}
		});
	}

	@Override
	public void openedFormClosed(FormClosedEvent event) {
		update();
	}
}
