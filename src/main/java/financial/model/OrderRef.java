package financial.model;

import common.base.HasId;

/**
 * A reference to a traveler order by id, shown by its number.
 */
public class OrderRef implements HasId {
    public final int id;
    public final String number;

    public OrderRef(int id, String number) {
        this.id = id;
        this.number = number;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return number;
    }
}
