/*
 * Service inside an order package: its type, name, optional date, number of nights and the
 * tourists it covers, all stored as given. The type and tourist classes are referenced by fully
 * qualified names.
 */
package order.model;

import common.date.Date;

import java.util.List;
import java.util.Optional;

public class PackService {

    public final order.service.ServiceType type;
    public final String name;
    public final List<order.pack.Tourist> tourists;
    public final Optional<Date> date;
    public final int nights;

    public PackService(order.service.ServiceType type, String name, Optional<Date> date, int nights,
            List<order.pack.Tourist> tourists) {
        this.type = type;
        this.name = name;
        this.date = date;
        this.nights = nights;
        this.tourists = tourists;
    }

}//-------------------------------------------------------------------------------------------------
