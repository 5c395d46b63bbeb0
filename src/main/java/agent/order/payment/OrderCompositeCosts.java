/*
 * Accumulates an order's costs per currency at three levels (net cost, cost and total cost), both
 * for the whole order and per service. Callers feed figures through the add methods, which merge
 * them into CompositeAmount values, and then read totals and derived figures: profit is total
 * minus net, the order discount is cost minus total, and a service discount is total minus net.
 * Service getters return a fresh empty amount for a service that was never added.
 */
package agent.order.payment;

import com.google.common.collect.Maps;

import common.base.Currency;

import financial.calc.ServiceId;

import java.math.BigDecimal;
import java.util.Map;

import order.CompositeAmount;

public class OrderCompositeCosts {
    /**
     * A single instance is shared by every zero() call.
     */
    private static final OrderCompositeCosts ZERO = new OrderCompositeCosts();

    private CompositeAmount orderNetCost = new CompositeAmount();
    private CompositeAmount orderCost = new CompositeAmount();
    private CompositeAmount orderTotalCost = new CompositeAmount();

    /**
     * Keyed by service. Each add method creates an entry the first time a service is seen.
     */
    private Map<ServiceId, CompositeAmount> serviceTotalCosts = Maps.newHashMapWithExpectedSize(2);
    private Map<ServiceId, CompositeAmount> serviceCosts = Maps.newHashMapWithExpectedSize(2);
    private Map<ServiceId, CompositeAmount> serviceNetCosts = Maps.newHashMapWithExpectedSize(2);

    /**
     * Only getOrderTotalCost goes through this guard. The order-level fields start as empty
     * amounts.
     */
    private CompositeAmount nullToZero(CompositeAmount amount) {
        return null == amount ? new CompositeAmount() : amount;
    }

    public CompositeAmount getOrderNetCost() {
        return orderNetCost;
    }

    public CompositeAmount getOrderTotalCost() {
        return nullToZero(orderTotalCost);
    }

    public CompositeAmount getOrderCost() {
        return orderCost;
    }

    /**
     * Touches only the order-level amounts. Service rows must go through addServiceCosts and
     * update the order figures separately.
     */
    public void addOrderCosts(BigDecimal orderNetCost, BigDecimal orderCost, BigDecimal orderTotalCost, Currency curr) {
        addOrderNetCost(orderNetCost, curr);
        addOrderCost(orderCost, curr);
        addOrderTotalCost(orderTotalCost, curr);
    }

    public void addOrderCost(BigDecimal orderCost, Currency curr) {
        this.orderCost.add(orderCost, curr);
    }

    public void addOrderTotalCost(BigDecimal orderTotalCost, Currency curr) {
        this.orderTotalCost.add(orderTotalCost, curr);
    }

    public void addOrderNetCost(BigDecimal orderNetCost, Currency curr) {
        this.orderNetCost.add(orderNetCost, curr);
    }

    public void addServiceCosts(ServiceId service,
                                BigDecimal serviceNetCost,
                                BigDecimal serviceCost,
                                BigDecimal serviceTotalCost,
                                Currency curr) {
        addServiceNetCost(service, serviceNetCost, curr);
        addServiceCost(service, serviceCost, curr);
        addServiceTotalCost(service, serviceTotalCost, curr);
    }

    public void addServiceNetCost(ServiceId service, BigDecimal serviceNetCost, Currency curr) {
        // An unknown service starts from a new empty amount. The put then stores it, or rewrites
        // the same reference for a known service.
        CompositeAmount serviceNetCostAmount = serviceNetCosts.containsKey(service) ?
            serviceNetCosts.get(service) : new CompositeAmount();
        serviceNetCostAmount.add(serviceNetCost, curr);
        serviceNetCosts.put(service, serviceNetCostAmount);
    }

    public void addServiceCost(ServiceId service, BigDecimal serviceCost, Currency curr) {
        CompositeAmount serviceCostAmount = serviceCosts.containsKey(service) ?
            serviceCosts.get(service) : new CompositeAmount();
        serviceCostAmount.add(serviceCost, curr);
        serviceCosts.put(service, serviceCostAmount);
    }

    public void addServiceTotalCost(ServiceId service, BigDecimal serviceTotalCost, Currency curr) {
        CompositeAmount serviceTotalCostAmount = serviceTotalCosts.containsKey(service) ?
            serviceTotalCosts.get(service) : new CompositeAmount();

        serviceTotalCostAmount.add(serviceTotalCost, curr);
        serviceTotalCosts.put(service, serviceTotalCostAmount);
    }

    /**
     * The empty amount returned for an unknown service is not stored, so repeated calls return
     * separate objects.
     */
    public CompositeAmount getServiceTotalCost(ServiceId service) {
        return serviceTotalCosts.containsKey(service) ?
            serviceTotalCosts.get(service) : new CompositeAmount();
    }

    public CompositeAmount getServiceNetCost(ServiceId service) {
        return serviceNetCosts.containsKey(service) ?
            serviceNetCosts.get(service) : new CompositeAmount();
    }

    public CompositeAmount getServiceCost(ServiceId service) {
        return serviceCosts.containsKey(service) ?
            serviceCosts.get(service) : new CompositeAmount();
    }

    /**
     * For example, a total of 1200 and a net of 1000 in one currency give a profit of 200 in that
     * currency.
     */
    public CompositeAmount getProfit() {
        return getOrderTotalCost().subtract(getOrderNetCost());
    }

    public CompositeAmount getServiceDiscount(ServiceId service) {
        return getServiceTotalCost(service).subtract(getServiceNetCost(service));
    }

    /**
     * For example, a cost of 1300 and a total of 1200 give an order discount of 100.
     */
    public CompositeAmount getOrderDiscount() {
        return getOrderCost().subtract(getOrderTotalCost());
    }

    public static OrderCompositeCosts zero() {
        return ZERO;
    }
}
