/*
 * Reads the traveler_order_costs rows of one order, sorted by id and optionally narrowed to one
 * service, and builds costs that hold each amount both in its own currency and converted to the
 * national currency. One OrderAmountExchange supplies both the per-currency rate and the
 * conversions. The result goes into OrderCosts together with whether any matching order service is
 * flagged for detailed package service costs.
 */
package agent.order;

import com.google.common.collect.Lists;

import common.base.Currency;
import common.db.Conn;
import common.db.SqlSelect;

import financial.calc.ServiceId;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

/**
 * Loads the costs of an order (serviceId 0) or of one order service, with their national-currency
 * equivalents.
 */
public class OrderCostFinder {
    private final int orderId;
    private final int serviceId;
    private final Conn conn;
    private final OrderAmountExchange exchange;

    /**
     * Covers the whole order: serviceId 0 adds no service filter, and a new exchange is built for
     * this order.
     */
    public OrderCostFinder(int orderId, Conn conn) throws SQLException {
        this(orderId, 0, conn, new OrderAmountExchange(orderId, conn));
    }

    public OrderCostFinder(int orderId, int serviceId, Conn conn, OrderAmountExchange exchange) {
        this.orderId = orderId;
        this.serviceId = serviceId;
        this.conn = conn;
        this.exchange = exchange;
    }

    public OrderCosts getOrderCosts() throws SQLException {
        List<OrderCost> costs = Lists.newArrayList();
        SqlSelect select = new SqlSelect("traveler_order_costs", conn);
        select.select("id");
        select.select("service");
        select.select("description");
        select.select("curr");
        select.select("curr.name");
        select.select("cost");
        select.select("discount");
        select.select("net_cost");
        select.condition("traveler_order", orderId);
        // Zero means every service of the order; any other value keeps only the costs of that
        // service.
        if (serviceId != 0) {
            select.condition("service", serviceId);
        }
        select.orderBy("id");
        while (select.next()) {
            Currency curr = Currency.get(select.getString("curr.name"), select.getInt("curr"));
            // A currency without a rate leaves rate null, and its NC amounts come out null too,
            // because exchangeToNC relies on the same getRate.
            Optional<BigDecimal> rate = exchange.getRate(curr, conn);
            BigDecimal cost = select.getCurrency("cost");
            BigDecimal discount = select.getCurrency("discount");
            BigDecimal netCost = select.getCurrency("net_cost");
            costs.add(new OrderCost(select.getInt("id"), new ServiceId(select.getInt("service")),
                    select.getString("description"), curr, rate.orElse(null), cost, discount, netCost,
                    toNC(cost, curr), toNC(discount, curr), toNC(netCost, curr)));
        }
        return new OrderCosts(costs, isDetailed(), exchange.nationalCurrency);
    }

    private BigDecimal toNC(BigDecimal amount, Currency curr) {
        // A null amount, such as an absent discount, stays null instead of being converted as
        // zero.
        return amount == null ? null : exchange.exchangeToNC(amount, curr, conn).orElse(null);
    }

    private boolean isDetailed() throws SQLException {
        SqlSelect select = new SqlSelect("traveler_order_services", conn);
        select.select("id");
        select.condition("traveler_order", orderId);
        // Here the filter is on the service's own id, which the cost rows hold in their service
        // column.
        if (serviceId != 0) {
            select.condition("id", serviceId);
        }
        select.condition("detail_package_service_cost", true);
        return select.notEmpty();
    }
}
