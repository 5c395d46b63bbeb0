/*
 * Sums ledger rows from the reg_accounts table per order and returns one Paid per order. Amounts
 * with analytics2 equal to zero are order-level amounts and have their sign flipped; all other
 * rows are grouped by ServiceId and keep their stored sign. Orders are picked either by an
 * explicit id list or by supplied conditions. It can run as a background worker that opens and
 * closes its own connection, or synchronously through the static helpers using the caller's
 * connection.
 */
package agent.order.payment;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.base.Currency;
import common.base.util.Option;
import common.db.Aggregate;
import common.db.Conditions;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.util.MySwingWorker;

import financial.calc.ServiceId;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import order.CompositeAmount;

import schema.SchemaUtils;

public class PaymentBalanceFinder extends MySwingWorker<Map<Integer, Paid>> {

	private final Collection<Integer> orderIds;
	/**
	 * Defined only by the Conditions constructor. When defined, it replaces the id filter and also
	 * decides which orders appear in the result.
	 */
	private final Option<Conditions> conditions;

	public static Paid getPaid(int orderId, Conn connection) throws SQLException {
		return new PaymentBalanceFinder(orderId).getPaid(connection);
	}

	public static Map<Integer, Paid> getPaid(
			Collection<Integer> orderIds, Conn connection) throws SQLException {
		return new PaymentBalanceFinder(orderIds).getOrderPayments(connection);
	}

	public PaymentBalanceFinder(Conditions conditions) {
		this.conditions = Option.of(conditions);
		this.orderIds = Collections.emptyList();
	}

	public PaymentBalanceFinder(int orderId) {
		this.orderIds = ImmutableList.of(orderId);
		this.conditions = Option.undef();
	}

	public PaymentBalanceFinder(Collection<Integer> orderIds) {
		this.orderIds = ImmutableList.copyOf(orderIds);
		this.conditions = Option.undef();
	}

	@Override
	protected Map<Integer, Paid> doInBackground() throws Exception {
		// The worker owns this connection, and the finally block closes it even when the query
		// throws.
		Conn connection = Conn.create();

		try {
			return getOrderPayments(connection);
		} finally {
			Conn.close(connection);
		}
	}

	public Paid getPaid(Conn connection) throws SQLException {
		// Precondition: the finder was built with at least one order id. From the Conditions
		// constructor the list is empty, so next() below throws NoSuchElementException.
		if (orderIds == null) {
			throw new IllegalArgumentException("orderIds must be not null");
		}
		
		Map<Integer, Paid> orderPayments = getOrderPayments(connection);
		
		// Only the first id is read; the single-id constructor makes it the only one.
		int orderId = orderIds.iterator().next();
		
		if(orderPayments.containsKey(orderId)) {
			return orderPayments.get(orderId);
		} else {
			// Zero amounts and no services when no entry exists for the order.
			return new Paid(new CompositeAmount(), Collections.<ServiceId,
					CompositeAmount> emptyMap());
		}
		
		
	}

	public Map<Integer, Paid> getOrderPayments(Conn connection)
			throws SQLException {

		Map<Integer, Paid> orderPayments = Maps.newHashMap();

		Map<Integer, CompositeAmount> orderAmounts = Maps.newHashMap();
		Map<Integer, Map<ServiceId, CompositeAmount>> orderServices = Maps
				.newHashMap();

		SqlSelect orderPaymentSelect = new SqlSelect("reg_accounts", connection);

		orderPaymentSelect.select(Aggregate.SUM, "equiv_amount");
		orderPaymentSelect.select("equiv_curr");
		orderPaymentSelect.select("equiv_curr.name");
		orderPaymentSelect.select("analytics2");
		orderPaymentSelect.select("analytics");

		// With conditions, the analytics column is the one they are extended onto; otherwise rows
		// are limited to the listed ids.
		if (conditions.defined()) {
			orderPaymentSelect.addConditions(conditions.value().extend(
					"analytics"));
		} else {
			orderPaymentSelect.condition("analytics", orderIds);
		}

		// Keeps only rows whose analytics value refers to a traveler order, using the schema
		// offset for that type.
		orderPaymentSelect.condition("analytics_type", SchemaUtils.getOffset("reg_accounts",
		    "analytics", "traveler_order"));

		Set<Integer> uniqueOrderIds = Sets.newHashSet();

		while (orderPaymentSelect.next()) {
			int orderId = orderPaymentSelect.getInt("analytics");

			int serviceId = orderPaymentSelect.getInt("analytics2");

			if (serviceId == 0) {
				/**
				 * 'analytics2' value 0 means the payment is not bound to a service
				 * and counts for the order as a whole
				 */
				CompositeAmount amount = orderAmounts.get(orderId);

				if (amount == null) {
					amount = new CompositeAmount();

					orderAmounts.put(orderId, amount);
				}

				// Note: negating the equiv_amount value
				amount.add(orderPaymentSelect.getCurrency("equiv_amount").negate(), Currency.get(orderPaymentSelect.getString("equiv_curr.name"), orderPaymentSelect.getInt("equiv_curr")));
			} else {
				Map<ServiceId, CompositeAmount> services = orderServices
						.get(orderId);

				if (services == null) {
					// Sized for two services per order.
					services = Maps.newHashMapWithExpectedSize(2);

					orderServices.put(orderId, services);
				}

				ServiceId serviceIdcomp = new ServiceId(serviceId);
				CompositeAmount amount = services.get(serviceIdcomp);

				if (amount == null) {
					amount = new CompositeAmount();

					services.put(serviceIdcomp, amount);
				}

				// Unlike the order-level branch, service amounts are added without negation.
				amount.add(orderPaymentSelect.getCurrency("equiv_amount"), Currency.get(
						orderPaymentSelect
						.getString("equiv_curr.name"), orderPaymentSelect
						.getInt("equiv_curr")));
			}

			// Used only in conditions mode, where the result covers just the orders that had rows.
			uniqueOrderIds.add(orderId);
		}

		Set<Integer> keySet;

		// Example: with ids [5, 7] and rows only for 5, the id path still returns an empty Paid
		// for 7. In conditions mode, 7 is absent from the result.
		if (conditions.defined()) {
			keySet = uniqueOrderIds;
		} else {
			// Duplicate ids in the input list collapse to one entry.
			keySet = ImmutableSet.copyOf(orderIds);
		}

		for (int orderId : keySet) {
			CompositeAmount paidValue = orderAmounts.containsKey(orderId) ? orderAmounts
					.get(orderId) : new CompositeAmount();
			Map<ServiceId, CompositeAmount> paidServicesValue = orderServices
					.containsKey(orderId) ? orderServices.get(orderId)
					: Collections.<ServiceId, CompositeAmount> emptyMap();

			// The service map is copied into an immutable map, so later changes to the working
			// maps cannot reach the Paid.
			orderPayments.put(orderId, new Paid(paidValue,
					ImmutableMap.copyOf(paidServicesValue)));
		}

		return orderPayments;
	}
}
