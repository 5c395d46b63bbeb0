/*
 * Base class giving model objects an immutable integer id.
 */
package tourism.tourml.model;

public class WithId {
    public final int id;

    public WithId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
