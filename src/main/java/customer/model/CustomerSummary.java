/*
 * An immutable snapshot of a customer's current tour search, the listed orders and a separate
 * order count. The updated methods return new summaries instead of changing this one, and
 * updated(order, count) keeps cancelled orders out of the list.
 */
package customer.model;

import com.google.common.collect.Lists;

import common.base.EqChain;
import common.base.Equivalence;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import order.TravelerOrderState;
import order.model.OrderSummary;

public class CustomerSummary implements Equivalence<CustomerSummary> {

    public final Optional<TourSearch> tourSearch;
    public final List<OrderSummary> orders;
    /**
     * Supplied by the caller and never derived from orders, so it can differ from orders.size().
     */
    public final int orderCount;

    public CustomerSummary(Optional<TourSearch> tourSearch, List<OrderSummary> orders, int orderCount) {
        this.tourSearch = tourSearch;
        this.orders = orders;
        this.orderCount = orderCount;
    }

    public static CustomerSummary empty() {
        return new CustomerSummary(Optional.empty(), Collections.emptyList(), 0);
    }

    public CustomerSummary updated(Optional<TourSearch> tourSearch) {
        return new CustomerSummary(tourSearch, orders, orderCount);
    }

    /**
     * An order whose id is already listed replaces that entry, or removes it when its new state is
     * Cancelled. An order not yet listed is appended unless it is Cancelled. Example: with orders
     * 7 and 9, order 9 arriving Cancelled leaves only 7, and a new order 12 that is not Cancelled
     * gives 7, 9 and 12.
     */
    public CustomerSummary updated(OrderSummary order, int orderCount) {
        Optional<OrderSummary> current = orders.stream().filter(o -> o.id == order.id).findFirst();
        List<OrderSummary> newOrders;
        if (current.isPresent()) {
            Stream<OrderSummary> newOrderStream = (order.state == TravelerOrderState.Cancelled)
                    ? Stream.empty()
                    : Stream.of(order);
            newOrders = orders.stream().flatMap(o -> o == current.get() ? newOrderStream : Stream.of(o)).collect(Collectors.toList());
        }
        else {
            newOrders = Lists.newArrayList(orders);
            if (order.state != TravelerOrderState.Cancelled) {
                newOrders.add(order);
            }
        }
        return new CustomerSummary(tourSearch, newOrders, orderCount);
    }

    public boolean equalsTo(CustomerSummary other) {
        return
                EqChain
                    .start()
                    .eq(orderCount, other.orderCount)
                    .eq(tourSearch, other.tourSearch)
                    .check(equal(orders, other.orders))
                    .result();
    }

    /**
     * orderCount is ignored here, so a summary that holds only a count is still empty.
     */
    public boolean isEmpty() {
        return ! tourSearch.isPresent() && orders.isEmpty();
    }

    public boolean notEmpty() {
        return ! isEmpty();
    }
}
