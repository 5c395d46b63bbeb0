/*
 * Pairs a list of manager users with an OrderAccess value; both are stored as given.
 */
package order.model;

import core.model.User;

import java.util.List;

import tourism.model.OrderAccess;

public class OrderManagers {

    public final List<User>  managers;
    public final OrderAccess orderAccess;

    public OrderManagers(List<User> managers, OrderAccess orderAccess) {
        this.managers = managers;
        this.orderAccess = orderAccess;
    }

}//-------------------------------------------------------------------------------------------------
