/*
 * Lists the states of a courier task, each with a numeric id from -1 for cancelled to 2 for done,
 * and a label looked up in Resources.
 */
package order.model;

import common.base.HasId;
import common.swing.Resources;

public enum CourierTaskState implements HasId {
    CANCELLED(-1, Resources.getText("cancelled", CourierTaskState.class)),
    NEW(0, Resources.getText("new", CourierTaskState.class)),
    IN_PROGRESS(1, Resources.getText("inProgress", CourierTaskState.class)),
    DONE(2, Resources.getText("done", CourierTaskState.class));

    public final int id;
    public final String label;

    CourierTaskState(int id, String label) {
        this.id = id;
        this.label = label;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        // Returns the label, so display code shows the text from Resources.
        return label;
    }
}
