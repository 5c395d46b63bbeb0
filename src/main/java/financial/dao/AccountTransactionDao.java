/*
 * Persists bank account transactions and reconciles them with invoices, supplier invoices and
 * cashless refunds. It also records the matching movements in reg_accounts and refreshes the order
 * payment percentages and digests. An imported statement goes through save, which splits new rows
 * into reconciled and not reconciled, writes both kinds, and then registers payments for the
 * reconciled ones using their generated ids. Later reconciliation goes through attachInvoices or
 * attachCashlessRefund and then transactAccountPayment, which loads the linked documents again and
 * applies the same state changes. cancelAccountPayment undoes those changes. Each public operation
 * that opens a transaction rolls back on SQLException and restores auto-commit in finally.
 */
package financial.dao;

import agent.order.payment.OrderCompositeCosts;
import agent.order.payment.OrderCostsLoader;
import agent.order.payment.Paid;
import agent.order.payment.PaymentBalanceFinder;

import bl.ConfigurationDao;

import changelog.ChangelogSession;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import common.base.Money;
import common.base.date.DateUtils;
import common.base.util.CollectionUtils;
import common.base.util.Pair;
import common.date.LocalDateInterval;
import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;

import dao.Dao;

import financial.invoice.Invoice;
import financial.invoice.InvoiceDao;
import financial.model.AccountInfo;
import financial.model.AccountTransaction;
import financial.model.BankStatement;
import financial.model.CashlessRefund;
import financial.model.CashlessRefundInfo;
import financial.model.PrimaryDoc;
import financial.model.SupplierInvoiceMatch;
import financial.model.TransactionType;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import order.CompositeAmount;
import order.dao.InvoiceBriefDao;

import schema.SchemaUtils;

import util.sql.SqlUpdate;

public class AccountTransactionDao extends Dao.Persisted<AccountTransaction> {

	/**
	 * Sets every column through putTransactionValues and returns the id that inserted() reports
	 * for the new bank_account_transaction row.
	 */
	@Override
	protected int insert(AccountTransaction model, Conn conn) throws SQLException {
		return putTransactionValues(model, new SqlUpdate("bank_account_transaction", conn)).inserted();
	}

	/**
	 * Fills a single row of column values on the given statement and returns that same statement,
	 * so callers can chain it, add a batch or set more columns. The correspondent fields are
	 * written to flat columns, and only the legal entity id of accountInfo is stored.
	 */
	private static SqlUpdate putTransactionValues(AccountTransaction model, SqlUpdate sql) {
		sql.set("legal_entity", model.accountInfo.legalEntityId);
		sql.set("date", model.date);
		sql.set("type", model.type);
		sql.set("document_type", model.document.type);
		sql.set("document_number", model.document.number);
		sql.set("document_date", model.document.date);
		sql.set("amount", model.amount);
		sql.set("balance", model.balance);
		sql.set("payment_purpose", model.paymentPurpose);
		sql.set("reconciled", model.reconciled);
		sql.set("name", model.correspondent.name);
		sql.set("inn", model.correspondent.inn);
		sql.set("account_number", model.correspondent.accountNumber);
		sql.set("bank", model.correspondent.bank);
		sql.set("bik", model.correspondent.bik);
		sql.set("corresponent_account", model.correspondent.corresponentAccount);
		sql.set("kpp", model.correspondent.kpp);
		return sql;
	}

	/**
	 * Writes only the columns whose values differ between the original and the new model, then
	 * updates the row with newModel.id. The two date columns are compared as Optional so that a
	 * null date on either side can still be compared.
	 */
	@Override
	protected void update(AccountTransaction originModel, AccountTransaction newModel, Conn conn) throws SQLException {
		SqlUpdate sql = new SqlUpdate("bank_account_transaction", conn);
		sql.setIfChanged("legal_entity", originModel.accountInfo.legalEntityId, newModel.accountInfo.legalEntityId);
		sql.setIfChangedLocalDate("date", Optional.ofNullable(originModel.date), Optional.ofNullable(newModel.date));
		sql.setIfChanged("type", originModel.type, newModel.type);
		sql.setIfChanged("document_type", originModel.document.type, newModel.document.type);
		sql.setIfChanged("document_number", originModel.document.number, newModel.document.number);
		sql.setIfChangedLocalDate("document_date", Optional.ofNullable(originModel.document.date), Optional.ofNullable(newModel.document.date));
		sql.setIfChanged("amount", originModel.amount, newModel.amount);
		sql.setIfChanged("balance", originModel.balance, newModel.balance);
		sql.setIfChanged("payment_purpose", originModel.paymentPurpose, newModel.paymentPurpose);
		sql.setIfChanged("reconciled", originModel.reconciled, newModel.reconciled);
		sql.setIfChanged("name", originModel.correspondent.name, newModel.correspondent.name);
		sql.setIfChanged("inn", originModel.correspondent.inn, newModel.correspondent.inn);
		sql.setIfChanged("account_number", originModel.correspondent.accountNumber, newModel.correspondent.accountNumber);
		sql.setIfChanged("bank", originModel.correspondent.bank, newModel.correspondent.bank);
		sql.setIfChanged("bik", originModel.correspondent.bik, newModel.correspondent.bik);
		sql.setIfChanged("corresponent_account", originModel.correspondent.corresponentAccount, newModel.correspondent.corresponentAccount);
		sql.setIfChanged("kpp", originModel.correspondent.kpp, newModel.correspondent.kpp);
		sql.updateWithId(newModel.id);
	}

	/**
	 * Reads the transaction columns plus the legal_entity.* columns, which model() turns into the
	 * AccountInfo of each transaction.
	 */
	@Override
	public SqlSelect select(Conn conn) {
		SqlSelect query = new SqlSelect("bank_account_transaction", conn);
		query.select("id");
		query.select("legal_entity");
		query.select("legal_entity.legal_name");
		query.select("legal_entity.inn");
		query.select("legal_entity.settlement_account");
		query.select("legal_entity.bank");
		query.select("date");
		query.select("type");
		query.select("document_type");
		query.select("document_number");
		query.select("document_date");
		query.select("amount");
		query.select("balance");
		query.select("payment_purpose");
		query.select("reconciled");
		query.select("name");
		query.select("inn");
		query.select("account_number");
		query.select("bank");
		query.select("bik");
		query.select("corresponent_account");
		query.select("kpp");
		return query;
	}

	/**
	 * A null document_date or date comes back as today, so a loaded model always carries a date.
	 * The AccountInfo built here always uses Detail.Name, whatever loadAccounts would choose.
	 */
	@Override
	public AccountTransaction model(SqlSelect query, int row) throws SQLException {
		AccountInfo accountInfo = new AccountInfo(
				query.getString("legal_entity.settlement_account"),
				query.getString("legal_entity.bank"),
				query.getString("legal_entity.legal_name"),
				query.getString("legal_entity.inn"),
				query.getInt("legal_entity"),
				AccountInfo.Detail.Name
		);
		AccountTransaction.Document document = new AccountTransaction.Document(
				query.getString("document_type"),
				query.getString("document_number"),
				query.getLocalDate("document_date").orElseGet(DateUtils::today)
		);
		AccountTransaction.Correspondent correspondent = new AccountTransaction.Correspondent(
				query.getString("name"),
				query.getString("inn"),
				query.getString("account_number"),
				query.getString("bank"),
				query.getString("bik"),
				query.getString("corresponent_account"),
				query.getString("kpp")
		);
		return new AccountTransaction(
				query.getInt("id"),
				accountInfo,
				query.getLocalDate("date").orElseGet(DateUtils::today),
				TransactionType.getById(query.getInt("type")),
				document,
				correspondent,
				query.getMoney("amount"),
				query.getMoney("balance"),
				query.getString("payment_purpose"),
				query.getBoolean("reconciled")
		);
	}

	/**
	 * Returns the accounts of legal entities whose settlement account and bank are both non-empty,
	 * with the accounts of the configured main legal entity first.
	 */
	public static List<AccountInfo> loadAccounts(Conn conn) throws SQLException {
		SqlSelect query = new SqlSelect("legal_entities", conn);
		query.select("id");
		query.select("settlement_account");
		query.select("bank");
		query.select("legal_name");
		query.select("inn");
		query.not("settlement_account", "");
		query.not("bank", "");
		int mainLeId = ConfigurationDao.getInt("main_legal_entity", conn);
		List<AccountInfo> models = query.fetch(r -> new AccountInfo(
				r.getString("settlement_account"),
				r.getString("bank"),
				r.getString("legal_name"),
				r.getString("inn"),
				r.getInt("id"),
				AccountInfo.Detail.Bank
		));
		// Models are built with Detail.Bank and switched only when detectDetail picks another
		// detail, which avoids a needless copy in the common case.
		AccountInfo.Detail d = detectDetail(models);
		if (d != AccountInfo.Detail.Bank) {
			models = models.stream().map(m -> m.with(d)).collect(Collectors.toList());
		}
		// Guava's sortedCopy is a stable sort, so accounts that are not of the main legal entity
		// keep the order that fetch returned.
		return Ordering.from(accountComparator(mainLeId)).sortedCopy(models);
	}

	private static AccountInfo.Detail detectDetail(List<AccountInfo> accounts) {
		// With zero or one account there is nothing to tell apart, so the bank detail is enough.
		if (accounts.size() <= 1) {
			return AccountInfo.Detail.Bank;
		}
		// When more than one distinct legal entity is present, each account is labelled by entity
		// name. For example, accounts of entities 1 and 2 give Name, while two accounts of entity
		// 1 give Bank.
		boolean multiLe = accounts.stream().map(a -> a.legalEntityId).distinct().count() > 1;
		return multiLe ? AccountInfo.Detail.Name : AccountInfo.Detail.Bank;
	}

	// accounts of the main legal entity go first
	private static Comparator<AccountInfo> accountComparator(int mainLeId) {
		// Any account of the main legal entity sorts before any other account. Every other pair
		// compares as equal.
		return (a1, a2) -> {
			if (a1.legalEntityId == mainLeId) {
				return -1;
			} else if (a2.legalEntityId == mainLeId) {
				return 1;
			}
			return 0;
		};
	}

	/**
	 * Loads the transactions of a single legal entity whose date lies in the interval, mapping
	 * each row through model().
	 */
	public static List<AccountTransaction> load(int legalEntityId, LocalDateInterval interval, Conn conn) throws SQLException {
		AccountTransactionDao dao = new AccountTransactionDao();
		SqlSelect query = dao.select(conn);
		query.condition("date", interval.start, interval.end);
		query.condition("legal_entity", legalEntityId);
		return query.fetch(r -> dao.model(r, 0));
	}

	public static void save(BankStatement statement, Multimap<AccountTransaction, PrimaryDoc> matches,
	                        Set<AccountTransaction> manuallyReconciled, Conn conn) throws SQLException, IOException {
		// An empty statement returns before a database transaction is begun, so nothing is
		// written, not even the imported file.
		if (statement.transactions.isEmpty()) {
			return;
		}
		conn.begin();
		try {
			// value1 holds the new transactions whose amounts agree with their matched documents
			// or that the user reconciled by hand. value2 holds the rest.
			Pair<List<AccountTransaction>, List<AccountTransaction>> newTxns = CollectionUtils.partition(statement.newTransactions(),
					tx -> isAmountMatched(tx, matches) || manuallyReconciled.contains(tx));

			List<AccountTransaction> automaticallyReconciled = newTxns.value1;
			List<AccountTransaction> notReconciled = newTxns.value2;

			// Unreconciled rows need no generated ids, so they go in one batch. Reconciled rows
			// are inserted one by one because registerAccountPayments needs each new id.
			insertAccountTransactionsInBatch(notReconciled, conn);
			Map<AccountTransaction, AccountTransaction> reconciledIds = insertAccountTransactions(automaticallyReconciled, conn);
			// Rows already stored are rewritten from the statement.
			// updateAccountTransactionsInBatch requires each of them to carry a non-zero id.
			updateAccountTransactionsInBatch(statement.transactionsToUpdate(), conn);
			storeImportedBankStatement(statement, conn);
			// Runs last, after the reconciled rows exist, so reg_accounts, supplier invoices and
			// link rows can reference their ids.
			registerAccountPayments(reconciledIds, matches, manuallyReconciled, conn);

			conn.commit();
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			conn.restoreAutoCommit();
		}
	}

	private static boolean isAmountMatched(AccountTransaction tx, Multimap<AccountTransaction, PrimaryDoc> matches) {
		// A transaction counts as matched only when it has documents in the multimap and
		// amountsMatch accepts those documents.
		return matches.containsKey(tx) && tx.amountsMatch(matches.get(tx));
	}

	/**
	 * Applies the documents currently linked to a stored transaction. If none are linked, the
	 * method commits without changing anything.
	 */
	public static void transactAccountPayment(AccountTransaction txn, Conn conn) throws SQLException {
		conn.begin();
		try {
			List<PrimaryDoc> docs = loadPrimaryDocs(txn, conn);
			if (docs.size() > 0) {
				// These order ids are refreshed at the end: through the customer payment info and
				// invoice digest, or through the supplier invoice digest.
				List<Integer> customerOrders = docs.stream().map(pd -> pd.orderId).collect(Collectors.toList());
				// A refund is applied only when it is the sole document. loadPrimaryDocs returns a
				// linked refund on its own, so this matches that case.
				boolean refund = docs.size() == 1 && docs.get(0).isRefund();
				ChangelogSession session = new ChangelogSession();
				// Every document gets a reg_accounts movement for its own amount, and the
				// transaction is flagged reconciled, before the type-specific state changes.
				moveRegAccounts(docs, txn, conn, session);
				markReconciled(txn, conn, session);
				if (refund) {
					markRefundsAsDone(docs, conn, session);
				} else if (txn.type == TransactionType.Out) {
					markSupplierInvoicesAsPaid(docs, txn, conn, session);
				} else if (txn.type == TransactionType.In) {
					for (PrimaryDoc doc : docs) {
						// Incoming payments do not set an invoice state directly. InvoiceDao
						// recalculates the state of each linked invoice.
						changeInvoiceState(doc, conn);
					}
				}
				// Refunds and incoming payments touch customer orders. Any other case is treated
				// as an outgoing supplier payment.
				if (refund || txn.type == TransactionType.In) {
					updateCustomerPaymentInfo(customerOrders, conn, session);
					InvoiceBriefDao.updateInvoicesDigest(customerOrders, conn, session);
				} else {
					InvoiceBriefDao.updateSupplierInvoicesDigest(customerOrders, conn, session);
				}
			}
			conn.commit();
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			conn.restoreAutoCommit();
		}
	}

	/**
	 * Queues one Refunded update per document on a shared statement and runs them together,
	 * recorded in the given changelog session.
	 */
	private static void markRefundsAsDone(List<PrimaryDoc> docs, Conn conn, ChangelogSession session) throws SQLException {
		SqlUpdate sql = new SqlUpdate("cashless_refund", conn, session);
		for (PrimaryDoc doc : docs) {
			markRefundAsDone(doc, sql);
		}
		sql.update();
	}

	/**
	 * Marks every document's supplier invoice Paid and points it at the transaction, in a single
	 * batched update.
	 */
	private static void markSupplierInvoicesAsPaid(List<PrimaryDoc> docs, AccountTransaction txn, Conn conn, ChangelogSession session)
			throws SQLException {
		SqlUpdate sql = new SqlUpdate("supplier_invoice", conn, session);
		for (PrimaryDoc doc : docs) {
			markSupplierInvoiceAsPaid(doc, txn, sql);
		}
		sql.update();
	}

	/**
	 * Builds a reg_accounts row for each document using the document amounts, never the plain
	 * transaction amount, and inserts them in one batch.
	 */
	private static void moveRegAccounts(List<PrimaryDoc> docs, AccountTransaction txn, Conn conn, ChangelogSession session) throws SQLException {
		SqlUpdate insert = new SqlUpdate("reg_accounts", conn, session);
		for (PrimaryDoc doc : docs) {
			moveRegAccounts(doc, txn, false, insert);
		}
		insert.insert();
	}

	/**
	 * Adds one link row between an invoice and the transaction. tx must already carry its database
	 * id.
	 */
	private static void linkInvoiceWithBankTransaction(PrimaryDoc doc, AccountTransaction tx, SqlUpdate sql) {
		sql.set("invoice", doc.getId());
		sql.set("bank_account_transaction", tx.getId());
		sql.addBatch();
	}

	private static void changeInvoiceState(PrimaryDoc doc, Conn conn) throws SQLException {
		new InvoiceDao().updateState(doc.getId(), conn);
	}

	private static void markSupplierInvoiceAsPaid(PrimaryDoc doc, AccountTransaction txn, SqlUpdate sql) {
		// Sets state and transaction together, so a supplier invoice marked Paid here always
		// points to the transaction that paid it.
		sql.set("state", Invoice.State.Paid);
		sql.set("bank_account_transaction", txn.id);
		sql.condition("id", doc.id);
		sql.addBatch();
	}

	private static void markRefundAsDone(PrimaryDoc doc, SqlUpdate sql) {
		// Only the state changes. Unlike supplier invoices, the refund's transaction link is left
		// as it is.
		sql.set("state", CashlessRefund.State.Refunded);
		sql.condition("id", doc.id);
		sql.addBatch();
	}

	/**
	 * Undoes transactAccountPayment in three steps: delete the movements, restore document states
	 * and order figures, then clear the reconciled flag. All three run inside one database
	 * transaction.
	 */
	public static void cancelAccountPayment(AccountTransaction txn, Conn conn) throws SQLException {
		conn.begin();
		try {
			ChangelogSession session = new ChangelogSession();
			cancelRegAccountsMovements(txn, conn, session);
			revertInvoicesToBilled(txn, conn, session);
			unmarkReconciled(txn, conn, session);
			conn.commit();
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			conn.restoreAutoCommit();
		}
	}

	/**
	 * Sets reconciled to true for the single row with the transaction's id, recorded in the
	 * changelog session.
	 */
	private static void markReconciled(AccountTransaction txn, Conn conn, ChangelogSession session) throws SQLException {
		SqlUpdate upd = new SqlUpdate("bank_account_transaction", conn, session);
		upd.set("reconciled", true);
		upd.condition("id", txn.id);
		upd.update();
	}

	private static void unmarkReconciled(AccountTransaction txn, Conn conn, ChangelogSession session) throws SQLException {
		SqlUpdate upd = new SqlUpdate("bank_account_transaction", conn, session);
		upd.set("reconciled", false);
		upd.condition("id", txn.id);
		upd.update();
	}

	/**
	 * Removes every reg_accounts row whose document is this transaction, and only those. The
	 * document_type condition keeps ids from other document tables from matching.
	 */
	private static void cancelRegAccountsMovements(AccountTransaction txn, Conn conn, ChangelogSession session) throws SQLException {
		SqlUpdate delete = new SqlUpdate("reg_accounts", conn, session);
		delete.condition("document", txn.id);
		delete.condition("document_type", regOffset("document", "bank_account_transaction"));
		delete.delete();
	}

	/**
	 * Order ids are collected before any state changes. For supplier invoices the query filters on
	 * the Paid state, so after the reset below it would find nothing.
	 */
	private static void revertInvoicesToBilled(AccountTransaction txn, Conn conn, ChangelogSession session) throws SQLException {
		List<Integer> customerOrders = getAffectedOrders(txn, conn);
		if (txn.type == TransactionType.Out) {
			// Only supplier invoices of this transaction that are still Paid go back to Billed.
			// Other states are left alone.
			SqlUpdate upd = new SqlUpdate("supplier_invoice", conn);
			upd.set("state", Invoice.State.Billed);
			upd.condition("bank_account_transaction", txn.id);
			upd.condition("state", Invoice.State.Paid);
			upd.update();
		} else {
			// For incoming payments the link rows stay in place. Each linked invoice has its state
			// recalculated by InvoiceDao instead of being set to a fixed value.
			List<Integer> invoiceIds = getInvoiceIds(txn.id, conn);
			InvoiceDao invoiceDao = new InvoiceDao();
			for (Integer invoiceId : invoiceIds) {
				invoiceDao.updateState(invoiceId, conn);
			}
		}
		if (txn.type == TransactionType.In) {
			updateCustomerPaymentInfo(customerOrders, conn, session);
			InvoiceBriefDao.updateInvoicesDigest(customerOrders, conn, session);
		} else {
			updateSupplierPaymentInfo(customerOrders, conn, session);
			InvoiceBriefDao.updateSupplierInvoicesDigest(customerOrders, conn, session);
		}
	}

	/**
	 * Returns the ids of every invoice linked to the transaction through the link table, whatever
	 * the invoice's state.
	 */
	private static List<Integer> getInvoiceIds(int txnId, Conn conn) throws SQLException {
		SqlSelect query = new SqlSelect("bank_account_transaction_invoices", conn);
		query.select("invoice");
		query.condition("bank_account_transaction", txnId);
		return query.getIntList("invoice");
	}

	/**
	 * For an incoming transaction this returns the orders of linked invoices that are Paid or
	 * PartiallyPaid. Otherwise it returns the traveler orders of supplier invoices marked Paid by
	 * this transaction. The list may contain an order more than once.
	 */
	private static List<Integer> getAffectedOrders(AccountTransaction txn, Conn conn) throws SQLException {
		if (txn.type == TransactionType.In) {
			SqlSelect query = new SqlSelect("bank_account_transaction_invoices", conn);
			query.select("invoice.order");
			query.condition("bank_account_transaction", txn.id);
			query.condition("invoice.state", Invoice.State.Paid, Invoice.State.PartiallyPaid);
			return query.getIntList("invoice.order");
		} else {
			SqlSelect query = new SqlSelect("supplier_invoice", conn);
			query.select("order_service.traveler_order");
			query.condition("bank_account_transaction", txn.id);
			query.condition("state", Invoice.State.Paid);
			return query.getIntList("order_service.traveler_order");
		}
	}

	/**
	 * Statement rows that save has just reconciled are applied here. The map keys are the models
	 * that carry the new database ids, and the values are the original models used as keys in
	 * txnDocs and manuallyReconciled. The four statements share one changelog session and are
	 * flushed only after every document has been queued.
	 */
	private static void registerAccountPayments(Map<AccountTransaction, AccountTransaction> transactionIds,
	                                            Multimap<AccountTransaction, PrimaryDoc> txnDocs,
	                                            Set<AccountTransaction> manuallyReconciled,
	                                            Conn conn) throws SQLException {
		ChangelogSession session = new ChangelogSession();
		SqlUpdate updSupplierInvoice = new SqlUpdate("supplier_invoice", conn, session);
		SqlUpdate updCashlessRefund = new SqlUpdate("cashless_refund", conn, session);
		SqlUpdate insRegAccounts = new SqlUpdate("reg_accounts", conn, session);
		SqlUpdate insBankDocs = new SqlUpdate("bank_account_transaction_invoices", conn, session);
		// Sets collect each order only once, even when several documents of the same order are
		// paid.
		Set<Integer> customerOrders = Sets.newHashSet();
		Set<Integer> supplierOrders = Sets.newHashSet();
		for (AccountTransaction txn : transactionIds.keySet()) {
			AccountTransaction updatedTxn = transactionIds.get(txn);
			// Document lookup and the manual check use the original model, because the multimap
			// and the set were filled before any id existed.
			for (PrimaryDoc doc : txnDocs.get(updatedTxn)) {
				if (doc.type == PrimaryDoc.Type.Refund) {
					markRefundAsDone(doc, updCashlessRefund);
					customerOrders.add(doc.orderId);
				} else if (doc.isInvoice()) {
					// Writes use txn, the model that carries the generated id, so rows reference
					// the inserted transaction.
					linkInvoiceWithBankTransaction(doc, txn, insBankDocs);
					customerOrders.add(doc.orderId);
				} else if (doc.isSupplierInvoice()) {
					markSupplierInvoiceAsPaid(doc, txn, updSupplierInvoice);
					supplierOrders.add(doc.orderId);
				}
				// Every document gets a movement. For manually reconciled transactions the plain
				// transaction amount is moved instead of the document amount.
				moveRegAccounts(doc, txn, manuallyReconciled.contains(updatedTxn), insRegAccounts);
			}
		}
		updSupplierInvoice.update();
		updCashlessRefund.update();
		insRegAccounts.insert();
		insBankDocs.insert();
		// Invoice states are recalculated only after insBankDocs has inserted the link rows, so
		// each recalculation sees its new link.
		for (AccountTransaction txn : transactionIds.keySet()) {
			for (PrimaryDoc doc : txnDocs.get(transactionIds.get(txn))) {
				if (doc.isInvoice()) {
					changeInvoiceState(doc, conn);
				}
			}
		}
		updateCustomerPaymentInfo(customerOrders, conn, session);
		updateSupplierPaymentInfo(supplierOrders, conn, session);
		InvoiceBriefDao.updateInvoicesDigest(customerOrders, conn, session);
		InvoiceBriefDao.updateSupplierInvoicesDigest(supplierOrders, conn, session);
	}

	// when movePlainTransactionAmount is set, the whole transaction amount is moved instead of the document amounts
	private static void moveRegAccounts(PrimaryDoc doc, AccountTransaction txn, boolean movePlainTransactionAmount, SqlUpdate sql) {
		// Incoming payments move the negated document amounts and other types move them unchanged.
		// For example, an In transaction with a document of 100 writes -100.
		Money amount = txn.type == TransactionType.In ? doc.amount.negate() : doc.amount;
		Money equivAmount = txn.type == TransactionType.In ? doc.equivAmount.negate() : doc.equivAmount;
		// When this flag is set, both amount and equivAmount become the negated transaction
		// amount, replacing the document-based values.
		if (movePlainTransactionAmount) {
			amount = equivAmount = txn.amount.negate();
		}
		// Supplier invoices refer to the contractors table. Every other document type refers to
		// corporate_customers, and contractor_type records which one.
		String contractorTable = doc.type == PrimaryDoc.Type.SuppliersInvoice ? "contractors" : "corporate_customers";
		sql.set("date", txn.date);
		// date is the transaction date, while datetime and author record when and by whom the
		// movement was written.
		sql.set("datetime", DateUtils.now());
		sql.set("author", AppCore.currentUserId());
		sql.set("document", txn.id);
		sql.set("document_type", regOffset("document", "bank_account_transaction"));
		sql.set("legal_entity", txn.accountInfo.legalEntityId);
		sql.set("contractor", doc.corresponentId);
		sql.set("contractor_type", regOffset("contractor", contractorTable));
		sql.set("analytics", doc.orderId);
		sql.set("analytics_type", regOffset("analytics", "traveler_order"));
		sql.set("analytics2", doc.orderServiceId);
		// analytics2 holds the order service id, which is 0 for invoices and refunds, and its type
		// column is always 0 here.
		sql.set("analytics2_type", 0);
		sql.set("amount", amount);
		sql.set("curr", doc.currId);
		sql.set("equiv_amount", equivAmount);
		sql.set("equiv_curr", doc.equivCurr);
		sql.addBatch();
	}

	/**
	 * Returns the value SchemaUtils gives for the given reg_accounts reference column and target
	 * table. Callers store it in the matching *_type column next to the referenced id.
	 */
	private static int regOffset(String field, String table) {
		return SchemaUtils.getOffset("reg_accounts", field, table);
	}

	/**
	 * Stores the statement header together with the whole source file read into memory. A failed
	 * file read throws IOException.
	 */
	private static void storeImportedBankStatement(BankStatement statement, Conn conn) throws IOException, SQLException {
		SqlUpdate sql = new SqlUpdate("imported_bank_statements", conn);
		sql.set("author", AppCore.currentUserId());
		sql.set("datetime", DateUtils.now());
		sql.set("from", statement.header.interval.start);
		sql.set("to", statement.header.interval.end);
		sql.set("legal_entity", statement.header.legalEntityId);
		sql.set("account_number", statement.header.accountNumber);
		sql.set("filename", statement.sourceFile.getName());
		sql.set("file", Files.toByteArray(statement.sourceFile));
		sql.insert();
	}

	/**
	 * Inserts each row on its own, so that inserted() can return that row's generated id. The
	 * returned map goes from the model carrying the id to the original model passed in.
	 */
	private static Map<AccountTransaction, AccountTransaction> insertAccountTransactions(List<AccountTransaction> accounts, Conn conn) throws SQLException {
		Map<AccountTransaction, AccountTransaction> transactionIds = Maps.newHashMap();
		for (AccountTransaction origModel : accounts) {
			SqlUpdate insert = new SqlUpdate("bank_account_transaction", conn);
			putTransactionValues(origModel, insert);
			// Rows inserted here are passed true for reconciled through setNew.
			insert.setNew("reconciled", true);
			AccountTransaction newModel = origModel.withId(insert.inserted());
			transactionIds.put(newModel, origModel);
		}
		return transactionIds;
	}

	/**
	 * Sends every row in a single batch insert. Generated ids are not read back.
	 */
	private static void insertAccountTransactionsInBatch(Iterable<AccountTransaction> accounts, Conn conn) throws SQLException {
		SqlUpdate insert = new SqlUpdate("bank_account_transaction", conn);
		for (AccountTransaction model : accounts) {
			putTransactionValues(model, insert);
			insert.addBatch();
		}
		insert.insert();
	}

	private static void updateAccountTransactionsInBatch(Iterable<AccountTransaction> accounts, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("bank_account_transaction", conn);
		for (AccountTransaction model : accounts) {
			// Fails with IllegalArgumentException for a model that was never stored, because id 0
			// would address no row.
			Preconditions.checkArgument(model.getId() != 0);
			putTransactionValues(model, update);
			update.condition("id", model.getId());
			update.addBatch();
		}
		update.update();
	}

	/**
	 * Looks up contractor ids by the INN of their legal entity, querying in pages of 25 INNs.
	 */
	public static Map<String, Integer> getSupplierIdsByInn(List<String> inns, Conn conn) throws SQLException {
		return execWithPaging(inns, 25, (list, _conn) -> {
			SqlSelect query = new SqlSelect("contractors", _conn);
			query.select("legal_entity.inn");
			query.select("id");
			query.conditionWithStrings("legal_entity.inn", list);
			return query.getStringToInt();
		}, conn);
	}

	/**
	 * Deletes only the link row for this invoice and transaction pair. The invoice state and
	 * reg_accounts are not changed here.
	 */
	public static void detachInvoice(PrimaryDoc doc, int transactionId, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("bank_account_transaction_invoices", conn);
		update.condition("invoice", doc.getId());
		update.condition("bank_account_transaction", transactionId);
		update.delete();
	}

	public static Map<CashlessRefundInfo, CashlessRefundInfo> loadCustomerRefunds(LocalDate start, Conn conn) throws SQLException {
		// Each refund maps to itself, so a caller holding an equal CashlessRefundInfo can get this
		// loaded instance back.
		Map<CashlessRefundInfo, CashlessRefundInfo> cache = Maps.newHashMap();
		SqlSelect query = selectCashlessRefundInfo(conn);
		// Only Active refunds dated from start up to today, whose corporate customer has a
		// non-empty INN, are loaded.
		query.condition("state", CashlessRefund.State.Active);
		query.condition("date", start, LocalDate.now());
		query.not("corporate_customer.inn", "");
		while (query.next()) {
			CashlessRefundInfo model = new CashlessRefundInfo(
					query.getInt("id"),
					query.getString("corporate_customer.inn"),
					query.getString("payment_purpose"),
					query.getMoney("amount"),
					query.getInt("curr"),
					query.getMoney("equiv_amount"),
					query.getInt("equiv_curr"),
					query.getInt("corporate_customer"),
					query.getInt("order")
			);
			cache.put(model, model);
		}
		return cache;
	}

	private static SqlSelect selectCashlessRefundInfo(Conn conn) {
		SqlSelect query = new SqlSelect("cashless_refund", conn);
		query.select("id");
		query.select("date");
		query.select("corporate_customer");
		query.select("corporate_customer.inn");
		query.select("payment_purpose");
		query.select("amount");
		query.select("curr");
		query.select("equiv_amount");
		query.select("equiv_curr");
		query.select("order");
		return query;
	}

	/**
	 * Runs one query over a slice of the input list and returns its results keyed for merging.
	 */
	@FunctionalInterface
	private interface Query<K, V, FV> {
		public Map<K, V> execute(List<FV> list, Conn conn) throws SQLException;
	}

	/**
	 * An empty list returns an empty map without querying. A list of at most pageSize items runs
	 * one query. A longer list runs exactly two: the first pageSize items, then all the rest at
	 * once. For example, 60 items with page 25 give queries of 25 and 35 items. Merging uses
	 * putAll, so a key returned by the second query replaces one from the first.
	 */
	public static <K, V, FV> Map<K, V> execWithPaging(List<FV> list, int pageSize, Query<K, V, FV> query, Conn conn) throws SQLException {
		if (list.isEmpty()) {
			return Collections.emptyMap();
		} else if (list.size() > pageSize) {
			Map<K, V> result = Maps.newHashMap();
			result.putAll(query.execute(list.subList(0, pageSize), conn));
			result.putAll(query.execute(list.subList(pageSize, list.size()), conn));
			return result;
		} else {
			return query.execute(list, conn);
		}
	}

	/**
	 * Returns Billed or PartiallyPaid invoices keyed by number. When two rows share a number, the
	 * one read last stays in the map.
	 */
	public static Map<String, PrimaryDoc> findInvoicesByNumber(List<String> numbers, Conn conn) throws SQLException {
		return execWithPaging(numbers, 25, (list, _conn) -> {
			SqlSelect query = selectInvoiceInfo("invoice", "", _conn);
			query.condition("state", Invoice.State.Billed, Invoice.State.PartiallyPaid);
			query.conditionWithStrings("number", list);
			Map<String, PrimaryDoc> map = Maps.newHashMap();
			while (query.next()) {
				map.put(query.getString("number"), modelInvoiceDoc(query));
			}
			return map;
		}, conn);
	}

	/**
	 * Reads invoice columns without a table prefix, as selected from the invoice table itself.
	 */
	private static PrimaryDoc modelInvoiceDoc(SqlSelect query) throws SQLException {
		return modelInvoiceDoc("", query);
	}

	/**
	 * The prefix p lets the same reader handle invoice columns reached through the link table,
	 * such as "invoice.". A null date becomes today.
	 */
	private static PrimaryDoc modelInvoiceDoc(String p, SqlSelect query) throws SQLException {
		String number = query.getString(p + "number");
		int id = query.getInt(p + "id");
		LocalDate date = query.getLocalDate(p + "date").orElse(DateUtils.today());
		Money amount = query.getMoney(p + "amount");
		int currId = query.getInt(p + "curr");
		Money equivAmount = query.getMoney(p + "equiv_amount");
		int equivCurrId = query.getInt(p + "equiv_curr");
		int customerId = query.getInt(p + "corporate_customer");
		// A corporate customer id of 0 means none is set, so the plain customer column is used
		// instead.
		if (customerId == 0) {
			customerId = query.getInt(p + "customer");
		}
		int orderId = query.getInt(p + "order");
		// Invoices carry no order service, so the last argument is 0.
		return new PrimaryDoc(id, number, date, PrimaryDoc.Type.Invoice, amount, currId, equivAmount, equivCurrId, customerId, orderId, 0);
	}

	/**
	 * Selects invoice columns from table, each prefixed with p. Passing "invoice." reads them
	 * through the link table.
	 */
	private static SqlSelect selectInvoiceInfo(String table, String p, Conn conn) {
		SqlSelect query = new SqlSelect(table, conn);
		query.select(p + "id");
		query.select(p + "number");
		query.select(p + "date");
		query.select(p + "state");
		query.select(p + "amount");
		query.select(p + "curr");
		query.select(p + "equiv_amount");
		query.select(p + "equiv_curr");
		query.select(p + "customer");
		query.select(p + "corporate_customer");
		query.select(p + "order");
		return query;
	}

	/**
	 * Returns Billed supplier invoices keyed by the caller's own SupplierInvoiceMatch instances,
	 * querying numbers in pages of 25.
	 */
	public static Map<SupplierInvoiceMatch, PrimaryDoc> findSupplierInvoices(List<SupplierInvoiceMatch> invoices, Conn conn)
			throws SQLException {
		return execWithPaging(invoices, 25, (list, _conn) -> {
			// The lookup cache is filled from the full input list, while the number filter uses
			// only the current page.
			Map<SupplierInvoiceMatch, SupplierInvoiceMatch> cache = Maps.newHashMap();
			invoices.forEach(i -> cache.put(i, i));
			List<String> numbers = list.stream().map(sim -> sim.number).collect(Collectors.toList());
			SqlSelect query = selectSupplierInvoiceInfo(_conn);
			query.condition("state", Invoice.State.Billed);
			query.conditionWithStrings("number", numbers);
			Map<SupplierInvoiceMatch, PrimaryDoc> docs = Maps.newHashMap();
			while (query.next()) {
				// The probe holds the row's number and supplier and an empty Optional. A row is
				// kept only when the probe equals one of the caller's matches under
				// SupplierInvoiceMatch.equals.
				SupplierInvoiceMatch match = new SupplierInvoiceMatch(query.getString("number"), Optional.empty(), query.getInt("supplier"));
				if (cache.containsKey(match)) {
					docs.put(cache.get(match), modelSupplierInvoiceDoc(query));
				}
			}
			return docs;
		}, conn);
	}

	/**
	 * Here the supplier is stored as the counterparty. The order comes from the supplier invoice's
	 * order service, and that order service id is kept as well.
	 */
	private static PrimaryDoc modelSupplierInvoiceDoc(SqlSelect query) throws SQLException {
		String number = query.getString("number");
		int id = query.getInt("id");
		LocalDate date = query.getLocalDate("date").orElse(DateUtils.today());
		int supplierId = query.getInt("supplier");
		Money amount = query.getMoney("amount");
		int currId = query.getInt("curr");
		Money equivAmount = query.getMoney("equiv_amount");
		int equivCurrId = query.getInt("equiv_curr");
		int orderId = query.getInt("order_service.traveler_order");
		int orderServiceId = query.getInt("order_service");
		return new PrimaryDoc(id, number, date, PrimaryDoc.Type.SuppliersInvoice, amount, currId, equivAmount, equivCurrId, supplierId, orderId, orderServiceId);
	}

	private static SqlSelect selectSupplierInvoiceInfo(Conn conn) {
		SqlSelect query = new SqlSelect("supplier_invoice", conn);
		query.select("id");
		query.select("number");
		query.select("date");
		query.select("state");
		query.select("supplier");
		query.select("amount");
		query.select("curr");
		query.select("equiv_amount");
		query.select("equiv_curr");
		query.select("order_service");
		query.select("order_service.traveler_order");
		return query;
	}

	/**
	 * Loads documents of one type by id. For Refund only ids.get(0) is read, so an empty list
	 * throws IndexOutOfBoundsException. Any other type yields an empty list.
	 */
	public static List<PrimaryDoc> loadPrimaryDocs(PrimaryDoc.Type documentType, List<Integer> ids, Conn conn) throws SQLException {
		if (documentType == PrimaryDoc.Type.Invoice) {
			SqlSelect query = selectInvoiceInfo("invoice", "", conn);
			query.condition("id", ids);
			return query.fetch(AccountTransactionDao::modelInvoiceDoc);
		} else if (documentType == PrimaryDoc.Type.SuppliersInvoice) {
			SqlSelect query = selectSupplierInvoiceInfo(conn);
			query.condition("id", ids);
			return query.fetch(AccountTransactionDao::modelSupplierInvoiceDoc);
		} else if (documentType == PrimaryDoc.Type.Refund) {
			return selectCashlessRefundInfo(conn)
					.withId(ids.get(0))
					.fetch(AccountTransactionDao::modelCashlessRefundDoc);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Returns the documents linked to a stored transaction, as used by transactAccountPayment.
	 */
	public static List<PrimaryDoc> loadPrimaryDocs(AccountTransaction txn, Conn conn) throws SQLException {
		if (txn.type == TransactionType.In) {
			SqlSelect select = selectInvoiceInfo("bank_account_transaction_invoices", "invoice.", conn);
			select.condition("bank_account_transaction", txn.id);
			// Only invoices in an active state are returned. Their amounts are then reduced by
			// what has already been paid.
			select.condition("invoice.state", Invoice.State.active());
			List<PrimaryDoc> docs = select.fetch(q -> modelInvoiceDoc("invoice.", q));
			List<PrimaryDoc> paidReducedDocs = Lists.newArrayList();
			for (PrimaryDoc doc : docs) {
				Pair<Money, Money> paid = InvoiceDao.getPaid(doc.getId(), conn);
				// Each document keeps only its outstanding part. For example, an invoice of 1000
				// with 400 already paid comes back with amount 600, and the equivalent amount is
				// reduced the same way.
				paidReducedDocs.add(doc.withAmounts(
						doc.amount.subtract(paid.value1),
						doc.equivAmount.subtract(paid.value2)
				));
			}
			return paidReducedDocs;
		} else {
			// For every other transaction type, a refund that is not Removed takes precedence and
			// is returned alone. Supplier invoices are read only when no such refund exists.
			SqlSelect select = selectCashlessRefundInfo(conn);
			select.condition("bank_account_transaction", txn.id);
			select.not("state", CashlessRefund.State.Removed);
			Optional<PrimaryDoc> docOpt = select.fetchFirst(AccountTransactionDao::modelCashlessRefundDoc);
			if (docOpt.isPresent()) {
				return Collections.singletonList(docOpt.get());
			}
			SqlSelect supplierInvoiceSelect = selectSupplierInvoiceInfo(conn);
			supplierInvoiceSelect.condition("bank_account_transaction", txn.id);
			supplierInvoiceSelect.condition("state", Invoice.State.active());
			return supplierInvoiceSelect.fetch(AccountTransactionDao::modelSupplierInvoiceDoc);
		}
	}

	/**
	 * A refund has no number of its own, so its id written as text serves as one. A null date
	 * becomes the current date, and the order service is 0.
	 */
	private static PrimaryDoc modelCashlessRefundDoc(SqlSelect query) throws SQLException {
		return new PrimaryDoc(
				query.getInt("id"),
				String.valueOf(query.getInt("id")),
				query.getLocalDate("date").orElseGet(LocalDate::now),
				PrimaryDoc.Type.Refund,
				query.getMoney("amount"),
				query.getInt("curr"),
				query.getMoney("equiv_amount"),
				query.getInt("equiv_curr"),
				query.getInt("corporate_customer"),
				query.getInt("order"),
				0
		);
	}

	/**
	 * An empty list returns at once. For incoming transactions a link row is inserted for each
	 * invoice id, with no state check.
	 */
	public static void attachInvoices(List<Integer> invoices, AccountTransaction txn, Conn conn) throws SQLException {
		if (invoices.isEmpty()) {
			return;
		}
		if (txn.type == TransactionType.In) {
			SqlUpdate insert = new SqlUpdate("bank_account_transaction_invoices", conn);
			for (int invoice : invoices) {
				insert.set("bank_account_transaction", txn.id);
				insert.set("invoice", invoice);
				insert.addBatch();
			}
			insert.insert();
		} else {
			// For other transactions the supplier invoices are pointed at the transaction, but
			// only those still Billed. Ids in any other state are skipped without error.
			SqlUpdate update = new SqlUpdate("supplier_invoice", conn);
			update.set("bank_account_transaction", txn.id);
			update.condition("id", invoices);
			update.condition("state", Invoice.State.Billed);
			update.update();
		}
	}

	public static void attachCashlessRefund(List<Integer> refunds, AccountTransaction txn, Conn conn) throws SQLException {
		if (refunds.isEmpty()) {
			return;
		}
		// Only Active refunds in the list are linked. Others keep their current transaction link.
		SqlUpdate update = new SqlUpdate("cashless_refund", conn);
		update.set("bank_account_transaction", txn.id);
		update.condition("id", refunds);
		update.condition("state", CashlessRefund.State.Active);
		update.update();
	}

	private static void updateCustomerPaymentInfo(Collection<Integer> customerOrders, Conn conn, ChangelogSession session)
			throws SQLException {
		// Orders missing from the costs or paid maps count as zero. client_paid_percent is the
		// client's paid amount as a percentage of the order total cost.
		Map<Integer, OrderCompositeCosts> costs = OrderCostsLoader.getOrderCosts(customerOrders, conn);
		Map<Integer, Paid> paid = PaymentBalanceFinder.getPaid(customerOrders, conn);
		SqlUpdate update = new SqlUpdate("traveler_order", conn, session);
		for (int order : customerOrders) {
			OrderCompositeCosts cost = costs.getOrDefault(order, OrderCompositeCosts.zero());
			update.set("client_paid_percent", paid.getOrDefault(order, Paid.zero()).client.percentOf(cost.getOrderTotalCost()));
			update.condition("id", order);
			update.addBatch();
		}
		update.update();
	}

	public static void updateSupplierPaymentInfo(Collection<Integer> customerOrders, Conn conn, ChangelogSession session)
			throws SQLException {
		// Matches updateCustomerPaymentInfo, but writes supplier_paid_percent, the suppliers' paid
		// amount as a percentage of the order net cost. The parameter receives supplier order ids
		// from registerAccountPayments and revertInvoicesToBilled.
		Map<Integer, OrderCompositeCosts> costs = OrderCostsLoader.getOrderCosts(customerOrders, conn);
		Map<Integer, Paid> paid = PaymentBalanceFinder.getPaid(customerOrders, conn);
		SqlUpdate update = new SqlUpdate("traveler_order", conn, session);
		for (int order : customerOrders) {
			OrderCompositeCosts cost = costs.getOrDefault(order, OrderCompositeCosts.zero());
			Paid paidOrder = paid.getOrDefault(order, Paid.zero());
			CompositeAmount netCost = cost.getOrderNetCost();
			update.set("supplier_paid_percent", paidOrder.suppliers().percentOf(netCost));
			update.condition("id", order);
			update.addBatch();
		}
		update.update();
	}
}
