/*
 * Reads traveler_order_costs rows and turns them into one OrderCompositeCosts per order id. It
 * runs either as a background Swing worker over a fixed id list, opening and closing its own
 * connection, or through static methods that use the caller's connection and filter by ids or by
 * conditions. Rows with service 0 carry order-level figures. Other rows feed the per-service
 * amounts and also add their net and total cost to the order, but not their cost.
 */
package agent.order.payment;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import common.base.Currency;
import common.base.util.Option;
import common.db.Conditions;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.util.MySwingWorker;

import financial.calc.ServiceId;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class OrderCostsLoader extends MySwingWorker<Map<Integer, OrderCompositeCosts>> {
    private final Collection<Integer> orderIds;

    public OrderCostsLoader(Collection<Integer> orderIds) {
        // Copying the ids keeps the background run independent of later changes to the caller's
        // collection. ImmutableList.copyOf also rejects null elements.
        this.orderIds = ImmutableList.copyOf(orderIds);
    }

    @Override
    protected Map<Integer, OrderCompositeCosts> doInBackground() throws Exception {
        // The worker owns this connection and closes it even when loading fails.
        Conn conn = Conn.create();
        try {
            return getOrderCosts(orderIds, conn);
        } finally {
            Conn.close(conn);
        }
    }

    public static OrderCompositeCosts getOrderCosts(int id, Conn conn) throws SQLException {
        // There is exactly one value, because the query is limited to this id and the fill-in loop
        // adds empty costs for it when no rows match.
        return getOrderCosts(Collections.singletonList(id), conn).values().iterator().next();
    }

    public static Map<Integer, OrderCompositeCosts> getOrderCosts(Collection<Integer> orderIds, Conn conn)
        throws SQLException {
        Map<Integer, OrderCompositeCosts> orderCosts = Maps.newHashMapWithExpectedSize(orderIds.size());
        return fetchTravelerOrderCosts(orderCosts, orderIds, Option.undef(), conn);
    }

    public static Map<Integer, OrderCompositeCosts> getOrderCosts(Conditions conds, Conn conn) throws SQLException {
        Map<Integer, OrderCompositeCosts> orderCosts = Maps.newHashMap();
        // No ids are passed here, so orders without rows are left out of the result instead of
        // being mapped to empty costs.
        return fetchTravelerOrderCosts(orderCosts, Collections.emptyList(), Option.of(conds), conn);
    }

    private static Map<Integer, OrderCompositeCosts> fetchTravelerOrderCosts(
        Map<Integer, OrderCompositeCosts> orderCosts,
        Collection<Integer> orderIds,
        Option<Conditions> conditions,
        Conn conn) throws SQLException {
        SqlSelect qb = new SqlSelect("traveler_order_costs", conn);
        qb.select("net_cost");
        qb.select("total_cost");
        qb.select("cost");
        qb.select("curr");
        qb.select("curr.name");
        qb.select("service");
        qb.select("traveler_order");

        // Rows are filtered by the caller's conditions when given, otherwise by the id list.
        if (conditions.defined()) {
            qb.addConditions(conditions.value().extend("traveler_order"));
        } else {
            qb.condition("traveler_order", orderIds);
        }

        while (qb.next()) {
            // Rows without a currency are skipped before any entry is created. An order whose rows
            // all lack a currency gets an entry only through the fill-in loop, and only if it was
            // requested by id.
            if (qb.getInt("curr") == 0)
                continue;

            int orderId = qb.getInt("traveler_order");
            int serviceId = qb.getInt("service");

            OrderCompositeCosts costs = orderCosts.get(orderId);
            if (null == costs) {
                costs = new OrderCompositeCosts();
                orderCosts.put(orderId, costs);
            }

            Currency curr = Currency.get(qb.getString("curr.name"), qb.getInt("curr"));

            // service 0 holds the costs of the whole order
            if (serviceId == 0) {
                costs.addOrderCosts(qb.getCurrency("net_cost"),
                    qb.getCurrency("cost"),
                    qb.getCurrency("total_cost"),
                    curr);
            } else {
                ServiceId service = new ServiceId(serviceId);
                costs.addServiceCosts(service,
                    qb.getCurrency("net_cost"),
                    qb.getCurrency("cost"),
                    qb.getCurrency("total_cost"),
                    curr);

                // Service rows roll up net and total cost but not cost, so the order cost comes
                // only from service-0 rows. For example, a service-0 row with net 0, cost 100,
                // total 90 and a service-5 row with net 50, total 60 give an order net of 50,
                // total of 150 and cost of 100.
                costs.addOrderNetCost(qb.getCurrency("net_cost"), curr);
                costs.addOrderTotalCost(qb.getCurrency("total_cost"), curr);
            }
        }

        for (int orderId : orderIds) {
            // Eliminate null values from result for requested orders.
            if (orderCosts.containsKey(orderId))
                continue;

            orderCosts.put(orderId, new OrderCompositeCosts());
        }

        return orderCosts;
    }
}
