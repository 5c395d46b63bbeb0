/*
 * Maps refunds between the cashless_refund table and CashlessRefund models. select names the
 * columns and joined fields, model builds one refund from a result row, and insert and update
 * write a new row or only the columns that changed. After a refund is persisted, the invoice
 * digest of its order is recomputed. remove marks a row as Removed through its state column
 * instead of deleting it, so removed refunds stay in the table.
 */
package financial.dao;

import base.model.Location;

import common.base.Currency;
import common.base.date.DateUtils;
import common.db.Conn;
import common.db.SqlSelect;

import core.model.User;

import customer.corporate.model.BaseCorporateCustomer;

import dao.Dao;

import financial.model.CashlessRefund;
import financial.model.OrderRef;
import financial.model.TransactionInfo;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Optional;

import order.dao.InvoiceBriefDao;

import tourism.model.LegalEntityBase;

import util.sql.SqlUpdate;

public class CashlessRefundDao extends Dao.Persisted<CashlessRefund> {

	@Override
	public SqlSelect select(Conn conn) {
		// Dotted names such as author.name read a field of the row that the column refers to.
		// model reads each of them back under the same name, so a column added here must also be
		// read there.
		SqlSelect query = new SqlSelect("cashless_refund", conn);
		query.select("id");
		query.select("date");
		query.select("state");
		query.select("author");
		query.select("author.name");
		query.select("legal_entity");
		query.select("legal_entity.name");
		query.select("legal_entity.legal_name");
		query.select("corporate_customer");
		query.select("corporate_customer.name");
		query.select("corporate_customer.phone");
		query.select("corporate_customer.email");
		query.select("corporate_customer.contact_person");
		query.select("corporate_customer.legal_name");
		query.select("corporate_customer.inn");
		query.select("corporate_customer.kpp");
		query.select("corporate_customer.legal_address");
		query.select("corporate_customer.simplified_taxation");
		query.select("corporate_customer.num_contracts");
		query.select("corporate_customer.non_resident");
		query.select("order");
		query.select("order.number");
		query.select("rationale");
		query.select("payment_purpose");
		query.select("amount");
		query.select("curr");
		query.select("curr.name");
		query.select("equiv_amount");
		query.select("equiv_curr");
		query.select("equiv_curr.name");
		query.select("bank_account_transaction");
		query.select("bank_account_transaction.date");
		query.select("bank_account_transaction.document_number");
		query.select("bank_account_transaction.document_date");
		query.select("comment");
		return query;
	}

	@Override
	public CashlessRefund model(SqlSelect query, int index) throws SQLException {
		LegalEntityBase legalEntity = new LegalEntityBase(query.getInt("legal_entity"), query.getString("legal_entity.name"), query.getString("legal_entity.legal_name"));
		// The customer's location is not read from this table, so it is always set to
		// Location.undefined().
		BaseCorporateCustomer corporateCustomer = new BaseCorporateCustomer(query.getInt("corporate_customer"), query.getString("corporate_customer.name"), query.getString("corporate_customer.phone"), query.getString("corporate_customer.email"), query.getString("corporate_customer.contact_person"), query.getInt("corporate_customer.num_contracts"), query.getBoolean("corporate_customer.non_resident"), Location.undefined());
		OrderRef order = new OrderRef(query.getInt("order"), query.getString("order.number"));
		// A transaction is attached only when the stored id is non-zero; otherwise the result
		// stays empty. A missing transaction date or document date falls back to today.
		Optional<TransactionInfo> transaction = Optional.empty();
		if (query.getInt("bank_account_transaction") != 0) {
			transaction = Optional.of(new TransactionInfo(query.getInt("bank_account_transaction"), query.getLocalDate("bank_account_transaction.date").orElseGet(DateUtils::today), query.getString("bank_account_transaction.document_number"), query.getLocalDate("bank_account_transaction.document_date").orElseGet(DateUtils::today)));
		}
		// A missing refund date falls back to the current date, and the state id is mapped through
		// CashlessRefund.State.getById. The main currency is built directly from its id and name,
		// while the equivalent currency is resolved with Currency.get from its name and id.
		return new CashlessRefund(query.getInt("id"), query.getLocalDate("date").orElseGet(LocalDate::now), CashlessRefund.State.getById(query.getInt("state")), new User(query.getInt("author"), query.getString("author.name")), legalEntity, corporateCustomer, order, query.getString("rationale"), query.getString("payment_purpose"), query.getMoney("amount"), new Currency(query.getInt("curr"), query.getString("curr.name")), query.getMoney("equiv_amount"), Currency.get(query.getString("equiv_curr.name"), query.getInt("equiv_curr")), transaction, query.getString("comment"));
	}

	@Override
	protected int insert(CashlessRefund refund, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("cashless_refund", conn);
		// Writes every column of the refund; inserted() returns the id of the new row.
		update.setNew("date", refund.date);
		update.setNew("state", refund.state);
		update.setNew("author", refund.author);
		update.setNew("legal_entity", refund.legalEntity);
		update.setNew("corporate_customer", refund.corporateCustomer);
		update.setNew("order", refund.order);
		update.setNew("rationale", refund.rationale);
		update.setNew("payment_purpose", refund.paymentPurpose);
		update.setNew("amount", refund.amount);
		update.setNew("curr", refund.curr);
		update.setNew("equiv_amount", refund.equivAmount);
		update.setNew("equiv_curr", refund.equivCurr);
		update.setNew("bank_account_transaction", refund.bankAccountTransaction);
		update.setNew("comment", refund.comment);
		return update.inserted();
	}

	@Override
	protected void update(CashlessRefund oldVersion, CashlessRefund newVersion, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("cashless_refund", conn);
		// Only columns whose old and new values differ are set. The row is then updated by
		// newVersion's id, so both versions must describe the same refund.
		update.setIfChanged("date", oldVersion.date, newVersion.date);
		update.setIfChanged("state", oldVersion.state, newVersion.state);
		update.setIfChanged("author", oldVersion.author, newVersion.author);
		update.setIfChanged("legal_entity", oldVersion.legalEntity, newVersion.legalEntity);
		update.setIfChanged("corporate_customer", oldVersion.corporateCustomer, newVersion.corporateCustomer);
		update.setIfChanged("order", oldVersion.order, newVersion.order);
		update.setIfChanged("rationale", oldVersion.rationale, newVersion.rationale);
		update.setIfChanged("payment_purpose", oldVersion.paymentPurpose, newVersion.paymentPurpose);
		update.setIfChanged("amount", oldVersion.amount, newVersion.amount);
		update.setIfChanged("curr", oldVersion.curr, newVersion.curr);
		update.setIfChanged("equiv_amount", oldVersion.equivAmount, newVersion.equivAmount);
		update.setIfChanged("equiv_curr", oldVersion.equivCurr, newVersion.equivCurr);
		// The optional transaction is compared by id, using 0 when there is none. For example,
		// linking transaction 42 to a refund without one compares 0 with 42 and writes 42, and
		// removing the link writes 0.
		update.setIfChanged("bank_account_transaction", oldVersion.bankAccountTransaction.map(info -> info.id).orElse(0).intValue(), newVersion.bankAccountTransaction.map(info -> info.id).orElse(0).intValue());
		update.setIfChanged("comment", oldVersion.comment, newVersion.comment);
		update.updateWithId(newVersion.id);
	}

	/**
	 * Soft removal by id: only the state becomes Removed and the row stays. Queries that filter on
	 * other states, such as the reconciliation report's Active and Refunded queries, no longer
	 * match it.
	 */
	public static void remove(int refundId, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("cashless_refund", conn);
		update.set("state", CashlessRefund.State.Removed);
		update.updateWithId(refundId);
	}

	@Override
	protected void persisted(CashlessRefund refund, Conn conn) throws SQLException {
		// Recomputes the invoice digest of the refund's order, keyed by order id, using the same
		// connection.
		InvoiceBriefDao.updateInvoicesDigest(refund.order.id, conn);
	}

}
