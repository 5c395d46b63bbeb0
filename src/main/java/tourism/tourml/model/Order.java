/*
 * Immutable top-level booking, holding the order's number, dates, price, commission and currency,
 * plus its tourists, services and which tourists each service covers.
 */
package tourism.tourml.model;

import com.google.common.collect.Multimap;

import java.util.Date;
import java.util.List;

public class Order extends WithId {
    public final String number;
    public final Date date;
    public final String lanbevio;
    public final Date tourStart;
    public final int days;
    public final Date payUntil;
    public final int price;
    public final int commission;
    public final String curr;
    public final List<Tourist> tourists;
    public final List<Service> services;
    /**
     * Keys are Service objects, and neither Service nor WithId overrides equals or hashCode, so
     * lookups work only with the same instances held in services.
     */
    public final Multimap<Service, Tourist> serviceTourists;

    public Order(String number,
                 Date date,
                 String lanbevio,
                 Date tourStart,
                 int days,
                 Date payUntil,
                 int price,
                 int commission,
                 String curr,
                 List<Tourist> tourists,
                 List<Service> services,
                 Multimap<Service, Tourist> serviceTourists,
                 int id) {
        // The list and multimap arguments are stored by reference, so later changes by the caller
        // are visible through this order.
        super(id);
        this.number = number;
        this.date = date;
        this.lanbevio = lanbevio;
        this.tourStart = tourStart;
        this.days = days;
        this.payUntil = payUntil;
        this.price = price;
        this.commission = commission;
        this.curr = curr;
        this.tourists = tourists;
        this.services = services;
        this.serviceTourists = serviceTourists;
    }
}
