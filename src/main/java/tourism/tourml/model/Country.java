package tourism.tourml.model;

public class Country extends WithId {
    public final String name;

    /**
     * Placeholder country with empty name and id 0, used where none is known.
     */
    public final static Country UNDEF = new Country("", 0);

    public Country(String name, int id) {
        super(id);
        this.name = name;
    }

}
