/*
 * A Service for an excursion, adding no data of its own.
 */
package tourism.tourml.model;

public class ExcursionService extends Service {
    public ExcursionService(int id, String name, int startDay, int nights, int tourists) {
        super(id, name, startDay, nights, tourists);
    }
}
