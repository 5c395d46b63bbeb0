/*
 * Builds the advertising efficiency report in two passes over the period. Customers created in it
 * add one new customer to their source, and non-cancelled orders dated in it add one order, a paid
 * flag, and the price and profit from TravelerOrderCalculations. These deltas are merged per
 * advertising id, then summed up the source tree with TreeNode.sum and flattened into rows. The
 * entry for id 0 is appended last.
 */
package order.report.dao;

import com.google.common.collect.Maps;

import common.base.Money;
import common.base.TreeNode;
import common.date.LocalDateInterval;
import common.db.Conn;
import common.db.SqlSelect;

import customer.dao.AdvDao;
import customer.model.Adv;

import financial.calc.OrderCalculatedAmounts;
import financial.calc.TravelerOrderCalculations;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import order.TravelerOrderState;
import order.report.AdvEffRow;

/**
 * Per advertising source, for a period of order (customer creation) dates: new customers, orders,
 * fully paid orders, sales volume and profit. A parent source includes its children; sources
 * with nothing are left out. Office and manager 0 mean all.
 */
public class AdvEfficiencyDao {
	/**
	 * An order counts as fully paid at a client_paid_percent of 99 or more, so 99.5 counts and
	 * 98.9 does not. A null percent counts as unpaid.
	 */
	private static final BigDecimal PAID_PERCENT = BigDecimal.valueOf(99);

	public static Collection<AdvEffRow> load(LocalDateInterval interval, int officeId, int managerId, Conn conn) throws SQLException {
		Map<Integer, AdvEffRow> byAdv = Maps.newHashMap();

		SqlSelect customers = new SqlSelect("customers", conn);
		customers.select("id");
		customers.select("advertising");
		customers.condition("ctime", interval.start, interval.end);
		filter(customers, "manager", officeId, managerId);
		while (customers.next()) {
			// Each customer adds a delta row holding one new customer, and merge sums such deltas
			// per advertising id.
			add(byAdv, customers.getInt("advertising"), 1, 0, false, Money.ZERO, Money.ZERO);
		}

		SqlSelect orders = new SqlSelect("traveler_order", conn);
		orders.select("id");
		orders.select("advertising");
		orders.select("client_paid_percent");
		orders.condition("date", interval.start, interval.end);
		orders.not("state", TravelerOrderState.Cancelled);
		filter(orders, "manager", officeId, managerId);
		// The calculations take the orders query's conditions, filters included, so they cover the
		// same orders. An order without calculated amounts adds zero volume and profit.
		TravelerOrderCalculations calc = new TravelerOrderCalculations(orders.getConditions(), conn).calculate();
		while (orders.next()) {
			BigDecimal paidPercent = orders.getBigDecimal("client_paid_percent");
			boolean paid = paidPercent != null && paidPercent.compareTo(PAID_PERCENT) >= 0;
			OrderCalculatedAmounts item = calc.getCalc(orders.getInt("id"));
			add(byAdv, orders.getInt("advertising"), 0, 1, paid,
					item == null ? Money.ZERO : item.price(), item == null ? Money.ZERO : item.profit());
		}

		List<Adv> tree = new AdvDao().load(conn);
		// Deltas were built with Adv.undefined, so each source's sum starts from a zero row built
		// from the real Adv. Its own delta is added to that row, and sources without one stay
		// zero.
		Map<Adv, AdvEffRow> sums = TreeNode.sum(tree, adv -> byAdv.containsKey(adv.id) ? zero(adv).add(byAdv.get(adv.id)) : zero(adv));
		List<AdvEffRow> rows = TreeNode.flattenTree(TreeNode.flatten(tree), sums);
		// Id 0 (no source set) is not part of the source tree, so its row is appended separately
		// after the flattened tree.
		AdvEffRow undefined = byAdv.get(0);
		if (undefined != null) {
			rows.add(undefined);
		}
		return rows;
	}

	/**
	 * The manager filter compares the manager column, and the office filter follows that reference
	 * to its office. Both apply when both ids are non-zero.
	 */
	private static void filter(SqlSelect select, String managerField, int officeId, int managerId) {
		if (managerId != 0) {
			select.condition(managerField, managerId);
		}
		if (officeId != 0) {
			select.condition(managerField + ".office", officeId);
		}
	}

	private static AdvEffRow zero(Adv adv) {
		return new AdvEffRow(adv, 0, 0, 0, Money.ZERO, Money.ZERO);
	}

	private static void add(Map<Integer, AdvEffRow> byAdv, int advId, int newCustomers, int orders, boolean paid,
			Money volume, Money profit) {
		AdvEffRow row = new AdvEffRow(Adv.undefined, newCustomers, orders, paid ? 1 : 0, volume, profit);
		byAdv.merge(advId, row, AdvEffRow::add);
	}
}
