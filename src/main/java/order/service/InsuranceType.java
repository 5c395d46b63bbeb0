/*
 * Enumerates insurance kinds, each with a numeric id and a display label.
 */
package order.service;

import common.base.HasId;
import common.base.util.EnumUtils;

import order.Dict;

public enum InsuranceType implements HasId {

    Medical(1),
    RefuseOfJourney(2),
    Accident(3),
    PublicLiability(4),
    Laggage(5),
    Property(6);

    public final int id;
    public final String label;

    InsuranceType(int id) {
        this.id = id;
        // The label is resolved once, when the constant is created, from the shared dictionary.
        this.label = EnumUtils.getLabel(this, Dict.get());
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return label;
    }

    public static InsuranceType getById(int id) {
        // Looks up a constant by numeric id, handing Medical to EnumUtils as the fallback
        // argument.
        return EnumUtils.getById(id, InsuranceType.values(), Medical);
    }
}
