/*
 * Base for every service type in an order: an id, a display name, a start day, a number of nights
 * and a tourist count. The subclasses add type-specific data.
 */
package tourism.tourml.model;

public class Service extends WithId {
    public final String name;
    public final int startDay;
    public final int nights;
    public final int tourists;

    public Service(int id, String name, int startDay, int nights, int tourists) {
        super(id);
        this.name = name;
        this.startDay = startDay;
        this.nights = nights;
        this.tourists = tourists;
    }
}
