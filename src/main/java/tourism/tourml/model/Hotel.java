/*
 * A hotel in a city with a category; toString builds the label that HotelService uses as the
 * service name.
 */
package tourism.tourml.model;

public class Hotel  extends WithId {
    public final String name;
    public final String category;
    public final City city;

    public final static Hotel UNDEF = new Hotel(0, "", "", City.UNDEF);

    public Hotel(int id, String name, String category, City city) {
        super(id);
        this.name = name;
        this.category = category;
        this.city = city;
    }
    @Override
    public String toString() {
        // Adds the category after a space only when it is non-empty: "Sea" with "4*" gives "Sea
        // 4*", and with "" gives just "Sea".
        return category.isEmpty() ? name : name + " " + category;
    }
}
