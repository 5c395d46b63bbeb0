/*
 * Saves reconciliation reports between a legal entity and a corporate customer for a date range,
 * and gathers the rows such a report shows. loadData collects billed invoices, paid invoices with
 * their payments, active refund requests and completed refunds for that pair and period. It then
 * merges and sorts them into one list, numbers the rows from 1, and adds the closing balance of
 * the latest earlier report as the starting balance. Reports are stored with their period, parties
 * and balances, while the creation time and author are taken from the clock and the current user
 * at insert.
 */
package financial.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import common.base.HasId;
import common.base.Money;
import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;
import core.model.User;

import dao.Dao;

import financial.invoice.Invoice;
import financial.model.CashlessRefund;
import financial.model.ContractorLegalEntity;
import financial.model.ReconciliationReport;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import tourism.model.LegalEntityBase;

import util.sql.SqlUpdate;

public class ReconciliationReportDao extends Dao.Persisted<ReconciliationReport> {

	@Override
	public SqlSelect select(Conn conn) {
		SqlSelect query = new SqlSelect("reconciliation_report", conn);
		query.select("id");
		query.select("datetime");
		query.select("author");
		query.select("author.name");
		query.select("from");
		query.select("till");
		query.select("legal_entity");
		query.select("legal_entity.name");
		query.select("legal_entity.legal_name");
		query.select("corporate_customer");
		query.select("corporate_customer.legal_name");
		query.select("corporate_customer.inn");
		query.select("corporate_customer.contract_number");
		query.select("corporate_customer.contract_date");
		query.select("opening_balance");
		query.select("closing_balance");
		query.orderBy("id");
		return query;
	}

	@Override
	public ReconciliationReport model(SqlSelect query, int index) throws SQLException {
		LegalEntityBase legalEntity = new LegalEntityBase(
				query.getInt("legal_entity"),
				query.getString("legal_entity.name"),
				query.getString("legal_entity.legal_name")
		);
		// The customer is read as a contractor legal entity, and its contract date is passed on as
		// read, without a fallback.
		ContractorLegalEntity corporateCustomer = new ContractorLegalEntity(
				query.getInt("corporate_customer"),
				query.getString("corporate_customer.legal_name"),
				query.getString("corporate_customer.inn"),
				query.getString("corporate_customer.contract_number"),
				query.getLocalDate("corporate_customer.contract_date")
		);
		// A missing creation time falls back to the current time, and a missing period date falls
		// back to the current date.
		return new ReconciliationReport(
				query.getInt("id"),
				query.getZonedDateTime("datetime").orElseGet(ZonedDateTime::now),
				new User(query.getInt("author"), query.getString("author.name")),
				query.getLocalDate("from").orElseGet(LocalDate::now),
				query.getLocalDate("till").orElseGet(LocalDate::now),
				legalEntity,
				corporateCustomer,
				query.getMoney("opening_balance"),
				query.getMoney("closing_balance")
		);
	}

	@Override
	protected int insert(ReconciliationReport report, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("reconciliation_report", conn);
		// The creation time and author come from the clock and the current user rather than from
		// the report, and update never changes them.
		update.set("datetime", ZonedDateTime.now());
		update.set("author", AppCore.currentUserId());
		update.set("from", report.from);
		update.set("till", report.till);
		update.set("legal_entity", report.legalEntity);
		update.set("corporate_customer", report.corporateCustomer);
		update.set("opening_balance", report.openingBalance);
		update.set("closing_balance", report.closingBalance);
		return update.inserted();
	}

	@Override
	protected void update(ReconciliationReport old, ReconciliationReport newVersion, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("reconciliation_report", conn);
		update.setIfChanged("from", old.from, newVersion.from);
		update.setIfChanged("till", old.till, newVersion.till);
		update.setIfChanged("legal_entity", old.legalEntity, newVersion.legalEntity);
		update.setIfChanged("corporate_customer", old.corporateCustomer, newVersion.corporateCustomer);
		update.setIfChanged("opening_balance", old.openingBalance, newVersion.openingBalance);
		update.setIfChanged("closing_balance", old.closingBalance, newVersion.closingBalance);
		// Only the columns that differ between the two versions are written, to the row with the
		// old version's id.
		update.condition("id", old.id);
		update.update();
	}

	/**
	 * Lists corporate customers with a non-empty legal name, sorted by legal name, each with its
	 * INN and contract details.
	 */
	public List<ContractorLegalEntity> loadContractors(Conn conn) throws SQLException {
		SqlSelect query = new SqlSelect("corporate_customers", conn);
		query.select("id");
		query.select("legal_name");
		query.select("inn");
		query.select("contract_number");
		query.select("contract_date");
		query.not("legal_name", "");
		query.orderBy("legal_name");
		return query.fetch(rs -> new ContractorLegalEntity(
				rs.getInt("id"),
				rs.getString("legal_name"),
				rs.getString("inn"),
				rs.getString("contract_number"),
				rs.getLocalDate("contract_date")
		));
	}

	/**
	 * Result of loadData: the numbered report rows and the closing balance of the latest earlier
	 * report, which is empty when there is none.
	 */
	public static class Data {

		/** sorted and numbered rows */
		public final List<ReconciliationReport.Row> rows;
		public final Optional<Money> lastBalance;

		public Data(List<ReconciliationReport.Row> rows, Optional<Money> lastBalance) {
			this.rows = rows;
			this.lastBalance = lastBalance;
		}

	}

	/**
	 * The four lists are merged, sorted by Row's natural ordering, and only then numbered, so the
	 * numbers follow the sorted order. The starting balance is looked up separately, from the
	 * report's from date.
	 */
	public Data loadData(ReconciliationReport reconciliationReport, Conn conn) throws SQLException {
		List<ReconciliationReport.Row> billed = loadBilled(reconciliationReport, conn);
		List<ReconciliationReport.Row> paid = loadPaid(reconciliationReport, conn);
		List<ReconciliationReport.Row> refund = loadRefundRequests(reconciliationReport, conn);
		List<ReconciliationReport.Row> refunded = loadRefunded(reconciliationReport, conn);
		List<ReconciliationReport.Row> notSorted = Lists.newArrayListWithCapacity(paid.size() + billed.size());
		notSorted.addAll(billed);
		notSorted.addAll(refund);
		notSorted.addAll(paid);
		notSorted.addAll(refunded);
		List<ReconciliationReport.Row> sorted = Ordering.natural().immutableSortedCopy(notSorted);
		Optional<LastReconciliation> lastReconciliation = getLastReconciliation(reconciliationReport.legalEntity, reconciliationReport.corporateCustomer, reconciliationReport.from, conn);
		return new Data(enumerate(sorted), lastReconciliation.map(lr -> lr.closingBalance));
	}

	/**
	 * Builds a new list of rows made by num, numbered 1, 2, 3 and so on in list order; for
	 * example, three sorted rows get the numbers 1 to 3. Empty input returns an immutable empty
	 * list.
	 */
	private List<ReconciliationReport.Row> enumerate(List<ReconciliationReport.Row> rows) {
		if (rows.isEmpty()) {
			return Collections.emptyList();
		}
		int count = 1;
		List<ReconciliationReport.Row> result = Lists.newArrayListWithCapacity(rows.size());
		for (ReconciliationReport.Row row : rows) {
			result.add(row.num(count++));
		}
		return result;
	}

	/**
	 * Selects invoices of the pair in Billed state dated from..till, one Invoice row each. Rows
	 * are created with number 0 and numbered later by enumerate, and a missing invoice date falls
	 * back to till.
	 */
	private List<ReconciliationReport.Row> loadBilled(ReconciliationReport reconciliationReport, Conn conn) throws SQLException {
		SqlSelect subquery = new SqlSelect("invoice", conn);
		subquery.select("id");
		subquery.select("number");
		subquery.select("date");
		subquery.select("amount");
		subquery.condition("legal_entity", new HasId[]{reconciliationReport.legalEntity});
		subquery.condition("corporate_customer", new HasId[]{reconciliationReport.corporateCustomer});
		subquery.condition("date", reconciliationReport.from, reconciliationReport.till);
		subquery.condition("state", new HasId[]{Invoice.State.Billed});
		subquery.orderBy("date");
		return subquery.fetch(rs -> new ReconciliationReport.Row(
				0, ReconciliationReport.RowType.Invoice,
				rs.getInt("id"),
				rs.getString("number"),
				rs.getLocalDate("date").orElseGet(() -> reconciliationReport.till),
				rs.getMoney("amount"),
				""
		));
	}

	private List<ReconciliationReport.Row> loadPaid(ReconciliationReport reconciliationReport, Conn conn) throws SQLException {
		List<ReconciliationReport.Row> result = Lists.newArrayList();
		// The period becomes the half-open range from the start of from to the start of the day
		// after till. This way, timestamps on the till day itself still match.
		ZonedDateTime from = SqlSelect.dayStart(reconciliationReport.from);
		ZonedDateTime till = SqlSelect.followingDayStart(reconciliationReport.till);
		SqlSelect query = new SqlSelect("bank_account_transaction_invoices", conn);
		query.select("invoice.id");
		query.select("invoice.number");
		query.select("invoice.date");
		query.select("invoice.amount");
		query.select("bank_account_transaction");
		query.select("bank_account_transaction.document_number");
		query.select("bank_account_transaction.document_date");
		query.select("bank_account_transaction.amount");
		query.condition("invoice.legal_entity", new HasId[]{reconciliationReport.legalEntity});
		query.condition("invoice.corporate_customer", new HasId[]{reconciliationReport.corporateCustomer});
		// A link matches when either the payment document date or the invoice date lies in the
		// range. A matching link can therefore bring an in-period invoice, an in-period payment,
		// or both.
		query.conditionWithParams("[bank_account_transaction.document_date] >= ? and [bank_account_transaction.document_date] < ? " +
				" or [invoice.date] >= ? and [invoice.date] < ?", from, till, from, till);
		query.condition("invoice.state", new HasId[]{Invoice.State.Paid});
		query.orderBy("bank_account_transaction.document_date");
		// Holds the invoice ids already added. An invoice linked to several payments comes back in
		// several result rows but gets only one Invoice row.
		Set<Integer> added = Sets.newHashSet();
		while (query.next()) {
			LocalDate invoiceDate = query.getLocalDate("invoice.date").orElseGet(LocalDate::now);
			LocalDate transactionDate = query.getLocalDate("bank_account_transaction.document_date").orElseGet(LocalDate::now);
			int invoiceId = query.getInt("invoice.id");
			// For example, an invoice dated before the period but paid inside it adds only a
			// PayOff row. An invoice dated inside the period and paid by two transactions adds one
			// Invoice row and two PayOff rows. Missing dates count as today for these checks.
			if (reconciliationReport.includes(invoiceDate) && !added.contains(invoiceId)) {
				result.add(new ReconciliationReport.Row(
						0, ReconciliationReport.RowType.Invoice,
						invoiceId,
						query.getString("invoice.number"),
						query.getLocalDate("invoice.date").orElseGet(() -> reconciliationReport.till),
						query.getMoney("invoice.amount"),
						""
				));
				added.add(invoiceId);
			}
			if (reconciliationReport.includes(transactionDate)) {
				result.add(new ReconciliationReport.Row(
						0, ReconciliationReport.RowType.PayOff,
						query.getInt("bank_account_transaction"),
						query.getString("bank_account_transaction.document_number"),
						query.getLocalDate("bank_account_transaction.document_date").orElseGet(() -> reconciliationReport.till),
						query.getMoney("bank_account_transaction.amount"),
						""
				));
			}
		}
		return result;
	}

	/**
	 * Refunds of the pair still in Active state and dated from..till become RefundRequest rows,
	 * with an empty number and the rationale as their text.
	 */
	private List<ReconciliationReport.Row> loadRefundRequests(ReconciliationReport reconciliationReport, Conn conn) throws SQLException {
		SqlSelect query = new SqlSelect("cashless_refund", conn);
		query.select("id");
		query.select("date");
		query.select("amount");
		query.select("rationale");
		query.condition("legal_entity", new HasId[]{reconciliationReport.legalEntity});
		query.condition("corporate_customer", new HasId[]{reconciliationReport.corporateCustomer});
		query.condition("date", reconciliationReport.from, reconciliationReport.till);
		query.condition("state", new HasId[]{CashlessRefund.State.Active});
		query.orderBy("date");
		return query.fetch(rs -> new ReconciliationReport.Row(
				0, ReconciliationReport.RowType.RefundRequest,
				rs.getInt("id"),
				"",
				rs.getLocalDate("date").orElseGet(() -> reconciliationReport.till),
				rs.getMoney("amount"),
				rs.getString("rationale")
		));
	}

	private List<ReconciliationReport.Row> loadRefunded(ReconciliationReport reconciliationReport, Conn conn) throws SQLException {
		List<ReconciliationReport.Row> result = Lists.newArrayList();
		ZonedDateTime from = SqlSelect.dayStart(reconciliationReport.from);
		ZonedDateTime till = SqlSelect.followingDayStart(reconciliationReport.till);
		SqlSelect query = new SqlSelect("cashless_refund", conn);
		query.select("id");
		query.select("date");
		query.select("rationale");
		query.select("amount");
		query.select("bank_account_transaction");
		query.select("bank_account_transaction.document_number");
		query.select("bank_account_transaction.document_date");
		query.select("bank_account_transaction.amount");
		query.condition("legal_entity", new HasId[]{reconciliationReport.legalEntity});
		query.condition("corporate_customer", new HasId[]{reconciliationReport.corporateCustomer});
		// As in loadPaid, a refund matches when either its own date or its transaction's document
		// date lies in the widened range.
		query.conditionWithParams("[bank_account_transaction.document_date] >= ? and [bank_account_transaction.document_date] < ? " +
				" or [date] >= ? and [date] < ?", from, till, from, till);
		query.condition("state", new HasId[]{CashlessRefund.State.Refunded});
		query.orderBy("bank_account_transaction.document_date");
		// Each matched refund adds two rows carrying its rationale: a RefundRequest row dated by
		// the refund, and a Refund row dated by the transaction document. Neither date is checked
		// again here, so both rows are added even when only one of the dates lies in the period.
		while (query.next()) {
			ReconciliationReport.Row refundRequest = new ReconciliationReport.Row(
					0, ReconciliationReport.RowType.RefundRequest,
					query.getInt("id"),
					"",
					query.getLocalDate("date").orElseGet(() -> reconciliationReport.till),
					query.getMoney("amount"),
					query.getString("rationale")
			);
			ReconciliationReport.Row refund = new ReconciliationReport.Row(
					0, ReconciliationReport.RowType.Refund,
					query.getInt("bank_account_transaction"),
					query.getString("bank_account_transaction.document_number"),
					query.getLocalDate("bank_account_transaction.document_date").orElseGet(() -> reconciliationReport.till),
					query.getMoney("bank_account_transaction.amount"),
					query.getString("rationale")
			);
			result.add(refundRequest);
			result.add(refund);
		}
		return result;
	}

	/**
	 * Holds the closing balance and end date of the report that comes before a new period.
	 */
	public final class LastReconciliation {

		public final Money closingBalance;
		public final LocalDate till;

		public LastReconciliation(Money closingBalance, LocalDate till) {
			this.closingBalance = closingBalance;
			this.till = till;
		}

	}

	/**
	 * Finds the report of the same legal entity and customer whose till is the latest date between
	 * a fixed lower bound and the day before from, and returns its closing balance and till. For
	 * example, for a report starting on the 10th, a report ending on the 9th qualifies but one
	 * ending on the 10th does not. Returns empty when no report matches.
	 */
	public Optional<LastReconciliation> getLastReconciliation(LegalEntityBase legalEntity,
															 ContractorLegalEntity corporateCustomer,
															 LocalDate from, Conn conn) throws SQLException {
		Optional<LastReconciliation> result = Optional.empty();
		SqlSelect query = new SqlSelect("reconciliation_report", conn);
		query.select("closing_balance");
		query.select("till");
		query.orderByDesc("till");
		query.condition("legal_entity", new HasId[]{legalEntity});
		query.condition("corporate_customer", new HasId[]{corporateCustomer});
		query.condition("till", LocalDate.of(2010, 1, 1), from.minusDays(1));
		// Only the first row, the one with the latest till, is read.
		if (query.next()) {
			Money closingBalance = query.getMoney("closing_balance");
			LocalDate till = query.getLocalDate("till").orElseGet(LocalDate::now);
			result = Optional.of(new LastReconciliation(closingBalance, till));
			query.close();
		}
		return result;
	}

}
