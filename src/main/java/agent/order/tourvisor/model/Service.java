/*
 * Pairs a name with an integer id handed to the WithId constructor.
 */
package agent.order.tourvisor.model;

import tourism.tourml.model.WithId;

public class Service extends WithId {

    public final String name;

    public Service(int id, String name) {
        super(id);
        this.name = name;
    }
}
