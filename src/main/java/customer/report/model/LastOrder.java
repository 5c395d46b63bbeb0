/*
 * Immutable summary of a customer's most recent order for report rows, where an id of 0 means
 * there is no order.
 */
package customer.report.model;

import java.time.LocalDate;
import java.util.Optional;

public class LastOrder {

    public final int id;
    public final String number;
    public final Optional<LocalDate> tourStart;
    public final String countries;
    public final int cost;

    public LastOrder(int id, String number, Optional<LocalDate> tourStart, String countries, int cost) {
        this.id = id;
        this.number = number;
        this.tourStart = tourStart;
        this.countries = countries;
        this.cost = cost;
    }

    /**
     * Example: id 42 with an empty number gives "42", while id 0 gives "" whatever number holds.
     */
    public String number() {
        if (id == 0)
            return "";
        return number.isEmpty() ? String.valueOf(id) : number;
    }

    /**
     * Copy that differs only in cost.
     */
    public LastOrder withCost(int cost) {
        return new LastOrder(id, number, tourStart, countries, cost);
    }
}
