/*
 * Pairs a customer's id and name with one of that customer's tour searches, and takes its own id
 * from the tour search.
 */
package customer.model;

import common.base.HasId;

import common.base.IdName;

public class CustomerTourSearch implements HasId {

    public final IdName customer;
    public final TourSearch tourSearch;

    public CustomerTourSearch(IdName customer, TourSearch tourSearch) {
        this.customer = customer;
        this.tourSearch = tourSearch;
    }

    public int getId() {
        return tourSearch.id;
    }
}
