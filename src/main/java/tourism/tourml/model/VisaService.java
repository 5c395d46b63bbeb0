/*
 * A Service for a visa, adding no data of its own.
 */
package tourism.tourml.model;

public class VisaService extends Service {
    public VisaService(int id, String name, int startDay, int nights, int tourists) {
        super(id, name, startDay, nights, tourists);
    }
}
