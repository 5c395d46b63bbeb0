/*
 * Carries a short summary of an order: id, number, tour start, nights, countries and cost as
 * display text.
 */
package order.model;

import common.date.Date;

public class BriefOrder {

    public final int id;
    public final String number;
    public final Date tourStart;
    public final int nights;
    public final String countries;
    public final String cost;

    public BriefOrder(int id, String number, Date tourStart, int nights, String countries, String cost) {
        this.id = id;
        this.number = number;
        this.tourStart = tourStart;
        this.nights = nights;
        this.countries = countries;
        this.cost = cost;
    }
}
