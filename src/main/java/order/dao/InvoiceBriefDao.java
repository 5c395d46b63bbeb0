/*
 * Maintains two JSON digest columns on traveler_order: `invoices`, holding customer invoices plus
 * cashless refunds, and `supplier_invoices`. Each digest has a single-order form and a batch form.
 * The single-order form rebuilds the digest with one query per source. The batch form loads all
 * given orders with one query per source, groups the rows by order id in multimaps and writes one
 * batched update under a changelog session. Cancelled invoices and removed refunds are excluded,
 * and refunds are mapped onto `InvoiceBrief`, so both lists share one JSON shape, which
 * `BaseOrderDao` parses back.
 */
package order.dao;

import changelog.ChangelogSession;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;

import common.base.Currency;
import common.base.json.JsonBuilder;
import common.db.Conn;
import common.db.SqlSelect;

import financial.invoice.Invoice;
import financial.model.CashlessRefund;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import order.model.InvoiceBrief;

import util.sql.SqlUpdate;

public class InvoiceBriefDao {

	/**
	 * Unlike the batch form, this always writes a JSON object, even when both lists are empty.
	 */
	public static void updateInvoicesDigest(int orderId, Conn conn) throws SQLException {
		List<InvoiceBrief> invoices = loadInvoiceBriefs(orderId, conn);
		List<InvoiceBrief> refunds = loadRefundBriefs(orderId, conn);

		JsonBuilder builder = new JsonBuilder();
		builder.field("invoices", InvoiceBrief.toJsonList(invoices));
		builder.field("refunds", InvoiceBrief.toJsonList(refunds));

		SqlUpdate qu = new SqlUpdate("traveler_order", conn);
		qu.set("invoices", builder.toString());
		qu.updateWithId(orderId);
	}

	public static void updateInvoicesDigest(Collection<Integer> orderIds,
											Conn conn, ChangelogSession session) throws SQLException {
		// No query or update runs for an empty id set.
		if (orderIds.isEmpty()) {
			return;
		}
		Multimap<Integer, InvoiceBrief> invoices = loadInvoiceBriefs(orderIds, conn);
		Multimap<Integer, InvoiceBrief> refunds = loadRefundBriefs(orderIds, conn);

		SqlUpdate qu = new SqlUpdate("traveler_order", conn, session);
		// Every requested id gets a batch row, including ids with no rows, because a Guava
		// multimap returns an empty collection for an absent key; a digest that no longer has
		// entries is therefore overwritten.
		for (int orderId : orderIds) {
			Collection<InvoiceBrief> orderInvoices = invoices.get(orderId);
			Collection<InvoiceBrief> orderRefunds = refunds.get(orderId);
			String value;
			// An order with neither invoices nor refunds gets an empty string instead of JSON with
			// two empty arrays.
			if (orderInvoices.isEmpty() && orderRefunds.isEmpty()) {
				value = "";
			} else {
				JsonBuilder builder = new JsonBuilder();
				builder.field("invoices", InvoiceBrief.toJsonList(orderInvoices));
				builder.field("refunds", InvoiceBrief.toJsonList(orderRefunds));
				value = builder.toString();
			}
			qu.set("invoices", value);
			qu.condition("id", orderId);
			qu.addBatch();
		}
		// All rows built in the loop are sent in one batched update.
		qu.update();
	}

	public static void updateSupplierInvoicesDigest(int orderId, Conn conn) throws SQLException {
		List<InvoiceBrief> invoices = loadSupplierInvoiceBriefs(orderId, conn);

		JsonBuilder builder = new JsonBuilder();
		builder.field("invoices", InvoiceBrief.toJsonList(invoices));

		SqlUpdate qu = new SqlUpdate("traveler_order", conn);
		qu.set("supplier_invoices", builder.toString());
		qu.updateWithId(orderId);
	}

	public static void updateSupplierInvoicesDigest(Collection<Integer> orderIds,
													Conn conn, ChangelogSession session) throws SQLException {
		if (orderIds.isEmpty()) {
			return;
		}
		Multimap<Integer, InvoiceBrief> invoices = loadSupplierInvoiceBriefs(orderIds, conn);

		SqlUpdate qu = new SqlUpdate("traveler_order", conn, session);
		for (int orderId : orderIds) {
			Collection<InvoiceBrief> orderIb = invoices.get(orderId);
			String value;
			if (orderIb.isEmpty()) {
				value = "";
			} else {
				JsonBuilder builder = new JsonBuilder();
				builder.field("invoices", InvoiceBrief.toJsonList(orderIb));
				value = builder.toString();
			}
			qu.set("supplier_invoices", value);
			qu.condition("id", orderId);
			qu.addBatch();
		}
		qu.update();
	}

	private static List<InvoiceBrief> loadInvoiceBriefs(int orderId, Conn conn) throws SQLException {
		SqlSelect qs = selectInvoiceBrief(conn);
		qs.condition("order", orderId);
		List<InvoiceBrief> invoices = qs.fetch(InvoiceBriefDao::invoiceBriefModel);
		// Single-order briefs are sorted by `InvoiceBrief`'s natural order. The batch loaders keep
		// the query's row order instead.
		return Ordering.natural().sortedCopy(invoices);
	}

	private static Multimap<Integer, InvoiceBrief> loadInvoiceBriefs(Collection<Integer> orderIds,
																	 Conn conn) throws SQLException {
		Multimap<Integer, InvoiceBrief> invoices = ArrayListMultimap.create();
		SqlSelect qs = selectInvoiceBrief(conn);
		// The order id is selected only in the batch query, so each row can be grouped under its
		// order.
		qs.select("order");
		qs.condition("order", orderIds);
		while (qs.next()) {
			int orderId = qs.getInt("order");
			InvoiceBrief invoice = invoiceBriefModel(qs);
			invoices.put(orderId, invoice);
		}
		return invoices;
	}

	/**
	 * This is the base query for customer invoice briefs, and it leaves out cancelled invoices.
	 * Callers add the order condition and, for grouping, the order column.
	 */
	public static SqlSelect selectInvoiceBrief(Conn conn) {
		SqlSelect qs = new SqlSelect("invoice", conn);
		qs.select("id");
		qs.select("number");
		qs.select("date");
		qs.select("state");
		qs.select("amount");
		qs.select("curr");
		qs.select("curr.name");
		qs.select("due_date");
		qs.not("state", Invoice.State.Cancelled);
		return qs;
	}

	private static List<InvoiceBrief> loadSupplierInvoiceBriefs(int orderId, Conn conn) throws SQLException {
		SqlSelect qs = selectSupplierInvoiceBrief(conn);
		// Supplier invoices reach their order through the order_service reference, not through a
		// direct order column.
		qs.condition("order_service.traveler_order", orderId);
		List<InvoiceBrief> invoices = qs.fetch(InvoiceBriefDao::invoiceBriefModel);
		return Ordering.natural().sortedCopy(invoices);
	}

	private static Multimap<Integer, InvoiceBrief> loadSupplierInvoiceBriefs(Collection<Integer> orderIds,
																			 Conn conn) throws SQLException {
		Multimap<Integer, InvoiceBrief> invoices = ArrayListMultimap.create();
		SqlSelect qs = selectSupplierInvoiceBrief(conn);
		qs.select("order_service.traveler_order");
		qs.condition("order_service.traveler_order", orderIds);
		while (qs.next()) {
			int orderId = qs.getInt("order_service.traveler_order");
			InvoiceBrief invoice = invoiceBriefModel(qs);
			invoices.put(orderId, invoice);
		}
		return invoices;
	}

	public static SqlSelect selectSupplierInvoiceBrief(Conn conn) {
		SqlSelect qs = new SqlSelect("supplier_invoice", conn);
		qs.select("id");
		qs.select("number");
		qs.select("date");
		qs.select("state");
		qs.select("amount");
		qs.select("curr");
		qs.select("curr.name");
		qs.select("due_date");
		// Cancelled supplier invoices are excluded here just as in the customer query.
		qs.not("state", Invoice.State.Cancelled);
		return qs;
	}

	/**
	 * The state is read once and produces two flags, paid and partially paid. A missing invoice
	 * date falls back to today, while the due date stays optional.
	 */
	public static InvoiceBrief invoiceBriefModel(SqlSelect qs) throws SQLException {
		Invoice.State state = Invoice.State.getById(qs.getInt("state"));
		return new InvoiceBrief(qs.getInt("id"),
				qs.getString("number"),
				qs.getLocalDate("date").orElseGet(LocalDate::now),
				qs.getLocalDate("due_date"),
				state == Invoice.State.Paid,
				state == Invoice.State.PartiallyPaid,
				qs.getMoney("amount"),
				Currency.get(qs.getString("curr.name"), qs.getInt("curr")));
	}

	/**
	 * Unlike the invoice loaders, refunds are returned in query order without sorting.
	 */
	private static List<InvoiceBrief> loadRefundBriefs(int orderId, Conn conn) throws SQLException {
		SqlSelect qs = selectCashlessRefunds(conn);
		qs.condition("order", orderId);
		return qs.fetch(InvoiceBriefDao::modelCashlessRefundAsInvoiceBrief);
	}

	private static Multimap<Integer, InvoiceBrief> loadRefundBriefs(Collection<Integer> orderIds,
																	Conn conn) throws SQLException {
		Multimap<Integer, InvoiceBrief> refunds = ArrayListMultimap.create();
		SqlSelect qs = selectCashlessRefunds(conn);
		qs.select("order");
		qs.condition("order", orderIds);
		while (qs.next()) {
			int orderId = qs.getInt("order");
			InvoiceBrief refund = modelCashlessRefundAsInvoiceBrief(qs);
			refunds.put(orderId, refund);
		}
		return refunds;
	}

	/**
	 * A refund has no number and no due date and is never partially paid. Its paid flag is true
	 * only when its state is Refunded.
	 */
	private static InvoiceBrief modelCashlessRefundAsInvoiceBrief(SqlSelect qs) throws SQLException {
		return new InvoiceBrief(qs.getInt("id"),
				"",
				qs.getLocalDate("date").orElseGet(LocalDate::now),
				Optional.empty(),
				CashlessRefund.State.getById(qs.getInt("state")) == CashlessRefund.State.Refunded,
				false,
				qs.getMoney("amount"),
				Currency.get(qs.getString("curr.name"), qs.getInt("curr")));
	}

	private static SqlSelect selectCashlessRefunds(Conn conn) {
		SqlSelect qs = new SqlSelect("cashless_refund", conn);
		qs.select("id");
		qs.select("date");
		qs.select("state");
		qs.select("amount");
		qs.select("curr");
		qs.select("curr.name");
		// Removed refunds never appear in the digest.
		qs.not("state", CashlessRefund.State.Removed);
		return qs;
	}

}
