package tourism.tourml.model;

/**
 * Service of no more specific kind; it adds no fields.
 */
public class OtherService extends Service {
    public OtherService(int id, String name, int startDay, int nights, int tourists) {
        super(id, name, startDay, nights, tourists);
    }
}
