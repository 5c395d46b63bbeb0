/*
 * Named order template with a file path. NONE, with id 0, name "---" and an empty path, stands for
 * no template choice. equalsTo compares ids only, so a template that is renamed or moved stays
 * equivalent.
 */
package order.model;

import common.base.Equivalence;

import common.base.IdName;

public class OrderTemplate extends IdName<OrderTemplate> implements Equivalence<OrderTemplate> {

    public static final OrderTemplate NONE = new OrderTemplate(0, "---", "");

    public final String path;

    public OrderTemplate(int id, String name, String path) {
        super(id, name);
        this.path = path;
    }

    @Override
    public boolean equalsTo(OrderTemplate o) {
        return id == o.id;
    }

}//-------------------------------------------------------------------------------------------------
