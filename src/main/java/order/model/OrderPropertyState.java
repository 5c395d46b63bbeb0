/*
 * Lifecycle state of an order property with a fixed numeric id, 0 for Active and 1 for Archived,
 * exposed through HasId.
 */
package order.model;

import common.base.HasId;

public enum OrderPropertyState implements HasId {
    Active(0),
    Archived(1);

    public final int id;

    private OrderPropertyState(int id) { this.id = id; }

    @Override
    public int getId() { return id; }
}//-------------------------------------------------------------------------------------------------
