/*
 * Carries one row of an upcoming-tours listing: order reference, customer contact, tourist count,
 * tour dates, country and hotel. Instances are immutable, and with produces a copy that differs
 * only in hotel.
 */
package order.model;

import common.date.OptDate;

@SuppressWarnings("squid:S1192")
public class UpcomingTour {
    public final int orderId;
    public final String orderNumber;
    public final String departureCity;
    public final String customer;
    public final String phone;
    public final int numTourists;
    public final OptDate tourStart;
    public final OptDate tourEnd;
    public final String country;
    public final String hotel;
    public final String lanbevio;

    public UpcomingTour(int orderId, String orderNumber, String departureCity, String customer, String phone, int numTourists, OptDate tourStart, OptDate tourEnd, String country, String hotel, String lanbevio) {
        this.orderId = orderId;
        this.orderNumber = orderNumber;
        this.departureCity = departureCity;
        this.customer = customer;
        this.phone = phone;
        this.numTourists = numTourists;
        this.tourStart = tourStart;
        this.tourEnd = tourEnd;
        this.country = country;
        this.hotel = hotel;
        this.lanbevio = lanbevio;
    }
    /**
     * Returns a new instance with only hotel replaced and leaves this one unchanged.
     */
    public UpcomingTour with(String hotel) {
        return new UpcomingTour(orderId, orderNumber, departureCity, customer, phone, numTourists, tourStart, tourEnd, country, hotel, lanbevio);
    }
}
