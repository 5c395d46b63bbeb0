/*
 * Separates private customers from contractors, each with an id and a short label.
 */
package order.model;

import common.base.HasId;

public enum CustomerType implements HasId {
    CUSTOMER("Частн.", 0), CONTRACTOR("Агент.", 1);

    public final int id;
    public final String label;

    CustomerType(String label, int id) {
        this.label = label;
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    public static CustomerType get(int v) {
        // Only 0 maps to CUSTOMER; any other value, negatives included, gives CONTRACTOR.
        if (v == 0)
            return CUSTOMER;
        return CONTRACTOR;
    }
}
