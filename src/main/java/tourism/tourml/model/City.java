/*
 * A named city tied to a country, with an id from WithId.
 */
package tourism.tourml.model;

public class City extends WithId {
    public final String name;
    public final Country country;

    /**
     * Placeholder with an empty name, Country.UNDEF and id 0, used by Hotel.UNDEF and
     * Flight.UNDEF.
     */
    public final static City UNDEF = new City("", Country.UNDEF, 0);

    public City(String name, Country country, int id) {
        super(id);
        this.name = name;
        this.country = country;
    }

}
