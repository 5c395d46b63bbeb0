/*
 * A Service for a flight, named after the flight's route text and carrying the flight and its
 * class.
 */
package tourism.tourml.model;

public class FlightService extends Service {
    public final Flight flight;
    public final String flightClass;

    public FlightService(int id,
                         Flight flight,
                         String flightClass,
                         int startDay,
                         int nights,
                         int tourists
    ) {
        // The service name comes from Flight.toString, so flight must not be null here.
        super(id, flight.toString(), startDay, nights, tourists);
        this.flight = flight;
        this.flightClass = flightClass;
    }
}
