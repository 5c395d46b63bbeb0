/*
 * Names a bus class as a plain entity, with a shared undefined instance and ordering by name.
 */
package order.model;

import common.base.Guid;
import common.base.HasUndefined;
import common.base.model.Entity;

import order.model.meta.BusClassMeta;

public class BusClass
        extends Entity.Plain<BusClassMeta, BusClassMeta.Field>
        implements HasUndefined<BusClass>, Comparable<BusClass>
{

    public final String name;

    /**
     * Sentinel returned by both undefined accessors, with id 0, an empty Guid and an empty name.
     */
    private static final BusClass undefined = new BusClass(0, Guid.empty(), "");

    public BusClass(int id, Guid guid, String name) {
        super(id, guid);
        this.name = name;
    }

    @Override
    public BusClassMeta meta() {
        return BusClassMeta.BUS_CLASS;
    }

    @Override
    public Object getValue(BusClassMeta.Field field) {
        // Name is the only field served; any other field goes to throwNotImplemented.
        switch (field) {
            case Name: return name;
            default: return throwNotImplemented(field);
        }
    }

    @Override
    public BusClass getUndefined() {
        return undefined;
    }

    public static BusClass undefined() {
        return undefined;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int hashCode() {
        // Hashing and ordering use only the name, so two classes with equal names hash alike and
        // compare as 0.
        return name.hashCode();
    }

    @Override
    public int compareTo(BusClass c) {
        return name.compareTo(c.name);
    }
}
