/*
 * A hotel with its category and location, shown as its name followed by the category label and
 * ordered by name. Example: a hotel named Sea View with category Four prints as "Sea View 4*".
 */
package customer.model;

import tourism.model.Location;

public class Hotel implements Comparable<Hotel> {

    public final int thId;
    public final String name;
    public final HotelClass category;
    public final Location location;

    public Hotel(int thId, String name, HotelClass category, Location location) {
        this.thId = thId;
        this.name = name;
        this.category = category;
        this.location = location;
    }

    @Override
    public String toString() {
        return category.label.isEmpty() ? name : name + " " + category.label;
    }

    /**
     * Only names are compared, so two hotels with different thId but equal names compare as 0.
     */
    @Override
    public int compareTo(Hotel other) {
        return name.compareTo(other.name);
    }
}
