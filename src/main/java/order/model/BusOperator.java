/*
 * Names a bus operator as a plain entity, with a shared undefined instance and ordering by name.
 */
package order.model;

import common.base.Guid;
import common.base.HasUndefined;
import common.base.model.Entity;

import order.model.meta.BusOperatorMeta;

public class BusOperator
        extends Entity.Plain<BusOperatorMeta, BusOperatorMeta.Field>
        implements HasUndefined<BusOperator>, Comparable<BusOperator>
{

    public final String name;

    /**
     * Shared sentinel with id 0, an empty Guid and an empty name, returned by both getUndefined
     * and undefined().
     */
    private static final BusOperator undefined = new BusOperator(0, Guid.empty(), "");

    public BusOperator(int id, Guid guid, String name) {
        super(id, guid);
        this.name = name;
    }

    @Override
    public BusOperatorMeta meta() {
        return BusOperatorMeta.BUS_OPERATOR;
    }

    @Override
    public Object getValue(BusOperatorMeta.Field field) {
        // Only Name is served; other fields go to throwNotImplemented.
        switch (field) {
            case Name: return name;
            default: return throwNotImplemented(field);
        }
    }

    @Override
    public BusOperator getUndefined() {
        return undefined;
    }

    public static BusOperator undefined() {
        return undefined;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int hashCode() {
        // hashCode and compareTo both rely on the name alone, so operators differing only by id or
        // guid hash alike and compare as equal.
        return name.hashCode();
    }

    @Override
    public int compareTo(BusOperator o) {
        return name.compareTo(o.name);
    }
}
