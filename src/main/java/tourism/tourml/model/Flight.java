/*
 * A flight between two cities, with a code, an airline and departure and arrival text; its
 * toString gives the route label that FlightService uses as the service name.
 */
package tourism.tourml.model;

import com.google.common.base.Joiner;

public class Flight extends WithId {
    public final String code;
    public final String airline;
    public final City from;
    public final City to;
    public final String departure;
    public final String arrival;

    /**
     * Placeholder with id 0, empty strings and City.UNDEF at both ends.
     */
    public static final Flight UNDEF = new Flight(0, "", "", City.UNDEF, City.UNDEF, "", "");

    public Flight(int id, String code, String airline, City from, City to, String departure, String arrival) {
        super(id);
        this.code = code;
        this.airline = airline;
        this.from = from;
        this.to = to;
        this.departure = departure;
        this.arrival = arrival;
    }

    @Override
    public String toString() {
        // Joins the two city names, so a flight from "A" to "B" prints as "A - B".
        return Joiner.on(" - ").join(from.name, to.name);
    }
}
