/*
 * Enumerates the transfer kinds with numeric ids and display labels. The constructor takes each
 * label from EnumUtils with the order dictionary, and getById maps a stored id back to its
 * constant.
 */
package order.pack;

import common.base.HasId;
import common.base.util.EnumUtils;

import order.Dict;

public enum TransferTypes implements HasId {

    Undefined(0),
    Collective(1),
    Individual(2);

    public final int id;
    public final String label;

    private TransferTypes(int id) {
        this.id = id;
        // Id 0 gets a single-space label instead of a dictionary lookup, so Undefined shows as
        // blank.
        label = id == 0 ? " " : EnumUtils.getLabel(this, Dict.get());
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Any id other than 1 or 2, including negative ones, falls back to Undefined.
     */
    public static TransferTypes getById(int id) {
        if (id == 1) {
            return Collective;
        } else if (id == 2) {
            return Individual;
        }
        return Undefined;
    }
}
