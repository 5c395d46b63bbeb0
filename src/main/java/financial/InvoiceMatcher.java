/*
 * Links the new transactions of a bank statement to primary documents. match first extracts
 * invoice references from each transaction's payment purpose, then runs three independent lookups
 * whose results are merged into one multimap. Incoming transactions are matched by invoice number
 * against customer invoices, and outgoing ones by supplier, number and date against supplier
 * invoices. Outgoing transactions are also matched against customer refunds. Each lookup batches
 * its keys into one DAO call before matching in memory, and Result returns the extracted
 * references alongside the found documents.
 */
package financial;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import common.base.Money;
import common.db.Conn;

import financial.dao.AccountTransactionDao;
import financial.model.AccountTransaction;
import financial.model.BankStatement;
import financial.model.CashlessRefundInfo;
import financial.model.InvoiceMatch;
import financial.model.PrimaryDoc;
import financial.model.SupplierInvoiceMatch;
import financial.model.TransactionType;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class InvoiceMatcher {
	public static final class Result {
		public final Multimap<AccountTransaction, InvoiceMatch> invoiceMatches;
		public final Multimap<AccountTransaction, PrimaryDoc> foundPrimaryDocs;

		public Result(Multimap<AccountTransaction, InvoiceMatch> invoiceMatches,
				Multimap<AccountTransaction, PrimaryDoc> foundPrimaryDocs) {
			this.invoiceMatches = invoiceMatches;
			this.foundPrimaryDocs = foundPrimaryDocs;
		}
	}

	public Result match(BankStatement statement, Conn conn) throws SQLException {
		Multimap<AccountTransaction, InvoiceMatch> invoiceMatches = ArrayListMultimap.create();
		Multimap<AccountTransaction, PrimaryDoc> foundPrimaryDocs = ArrayListMultimap.create();
		List<AccountTransaction> transactions = statement.newTransactions();
		for (AccountTransaction t: transactions) {
			// A Multimap keeps no key with an empty collection, so transactions with no extracted
			// invoice are absent from invoiceMatches.keySet(). The invoice lookups below therefore
			// skip them, while the refund lookup uses the full transaction list.
			invoiceMatches.putAll(t, InvoiceExtractor.findInvoices(t.paymentPurpose));
		}
		foundPrimaryDocs.putAll(matchCustomerInvoices(invoiceMatches, conn));
		foundPrimaryDocs.putAll(matchSupplierInvoices(invoiceMatches, conn));

		foundPrimaryDocs.putAll(matchCustomerRefunds(transactions, conn));
		return new Result(invoiceMatches, foundPrimaryDocs);
	}

	private Multimap<AccountTransaction, PrimaryDoc> matchCustomerRefunds(
			List<AccountTransaction> transactions, Conn conn)
					throws SQLException {
		Multimap<AccountTransaction, PrimaryDoc> matches = ArrayListMultimap.create();
		// Refunds are loaded from the earliest outgoing transaction date minus three days. With no
		// outgoing transactions nothing is loaded and the result is empty.
		Optional<LocalDate> loadFromDate = transactions.stream()
				.filter(t -> t.type == TransactionType.Out)
				.map(t -> t.date)
				.min(LocalDate::compareTo);
		if (loadFromDate.isPresent()) {
			Map<CashlessRefundInfo, CashlessRefundInfo> refunds =
					AccountTransactionDao.loadCustomerRefunds(loadFromDate.get().minusDays(3), conn);
			for (AccountTransaction t: transactions) {
				// Probe object carrying only INN, payment purpose and amount, with the rest
				// zeroed. It finds a refund only if CashlessRefundInfo's equality treats it as
				// equal to a loaded key, and the stored value then supplies the document fields.
				CashlessRefundInfo obj = new CashlessRefundInfo(0, t.correspondent.inn,
						t.paymentPurpose, t.amount,
						0, Money.ZERO, 0, 0, 0);
				if (t.type == TransactionType.Out && refunds.containsKey(obj)) {
					CashlessRefundInfo ref = refunds.get(obj);
					matches.put(t, new PrimaryDoc(ref.id, "", t.date, PrimaryDoc.Type.Refund, ref.amount,
							ref.currId, ref.equiv, ref.equivCurrId, ref.corporateCustomerId, ref.orderId, 0));
				}
			}
		}
		return matches;
	}

	private Multimap<AccountTransaction, PrimaryDoc> matchSupplierInvoices(
			Multimap<AccountTransaction, InvoiceMatch> invoiceMatches, Conn conn)
					throws SQLException {
		Multimap<AccountTransaction, PrimaryDoc> matches = ArrayListMultimap.create();
		Set<AccountTransaction> transactions = invoiceMatches.keySet();
		// Supplier ids are resolved once for the distinct non-empty INNs of outgoing transactions.
		// INNs with no supplier are absent from the map, and their transactions are skipped below.
		Map<String, Integer> supplierIdsByInn = AccountTransactionDao.getSupplierIdsByInn(
				filter(transactions, TransactionType.Out)
						.filter(t -> !t.correspondent.inn.isEmpty())
						.map(t -> t.correspondent.inn)
						.distinct()
						.collect(Collectors.toList()), conn);
		// supplier invoice in database
		Map<SupplierInvoiceMatch, PrimaryDoc> invoices = findSupplierInvoices(invoiceMatches, supplierIdsByInn, conn);
		for (AccountTransaction t: transactions) {
			if (t.type == TransactionType.Out && supplierIdsByInn.containsKey(t.correspondent.inn)) {
				int supplierId = supplierIdsByInn.get(t.correspondent.inn);
				invoiceMatches.get(t).forEach(i -> {
					// The key must equal a found invoice on number, date and supplier id together,
					// the same shape used for the batch query in findSupplierInvoices.
					SupplierInvoiceMatch match = new SupplierInvoiceMatch(i.number, i.date, supplierId);
					if (invoices.containsKey(match)) {
						matches.put(t, invoices.get(match));
					}
				});
			}
		}
		return matches;
	}

	private Map<SupplierInvoiceMatch, PrimaryDoc> findSupplierInvoices(
			Multimap<AccountTransaction, InvoiceMatch> invoiceMatches,
			Map<String, Integer> supplierIdsByInn, Conn conn) throws SQLException {
		Set<AccountTransaction> transactions = invoiceMatches.keySet();
		// Collects one key per extracted invoice of each outgoing transaction whose INN maps to a
		// supplier, for a single DAO query.
		List<SupplierInvoiceMatch> objs = Lists.newArrayList();
		for (AccountTransaction t: transactions) {
			if (t.type == TransactionType.Out && !t.correspondent.inn.isEmpty()) {
				Collection<InvoiceMatch> ii = invoiceMatches.get(t);
				if (supplierIdsByInn.containsKey(t.correspondent.inn)) {
					int supplierId = supplierIdsByInn.get(t.correspondent.inn);
					objs.addAll(ii.stream()
							.map(i -> new SupplierInvoiceMatch(i.number, i.date, supplierId))
							.collect(Collectors.toList()));
				}
			}
		}
		return AccountTransactionDao.findSupplierInvoices(objs, conn);
	}

	private Multimap<AccountTransaction, PrimaryDoc> matchCustomerInvoices(
			Multimap<AccountTransaction, InvoiceMatch> invoiceMatches, Conn conn)
					throws SQLException {
		Multimap<AccountTransaction, PrimaryDoc> matches = ArrayListMultimap.create();
		Set<AccountTransaction> transactions = invoiceMatches.keySet();
		// Customer invoices are matched by number only, ignoring the extracted date. One query
		// covers every number from incoming transactions.
		Map<String, PrimaryDoc> invoices = AccountTransactionDao.findInvoicesByNumber(
				filter(transactions, TransactionType.In).flatMap(t -> invoiceMatches
						.get(t).stream().map(i -> i.number))
						.collect(Collectors.toList()), conn);
		for (AccountTransaction t: transactions) {
			if (t.type == TransactionType.In) {
				for (InvoiceMatch i: invoiceMatches.get(t)) {
					if (invoices.containsKey(i.number)) {
						matches.put(t, invoices.get(i.number));
					}
				}
			}
		}
		return matches;
	}

	private Stream<AccountTransaction> filter(Set<AccountTransaction> transactions,
			TransactionType type) {
		return transactions.stream().filter(t -> t.type == type);
	}

	/**
	 * Exactly one document returns its amount as is, without adding to Money.ZERO. Otherwise
	 * amounts are summed from ZERO, so an empty collection gives ZERO.
	 */
	public static Money total(Collection<PrimaryDoc> docs) {
		Money amount = Money.ZERO;
		if (docs.size() == 1) {
			amount = docs.iterator().next().amount;
		}
		else {
			for (PrimaryDoc d: docs) {
				amount = amount.add(d.amount);
			}
		}
		return amount;
	}
}
