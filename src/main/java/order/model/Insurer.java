/*
 * Named insurer entity that exposes its one field, Name, through the metadata-driven getValue. A
 * shared undefined instance with id 0, an empty global id and an empty name stands for a missing
 * insurer.
 */
package order.model;

import common.base.Guid;
import common.base.HasUndefined;
import common.base.model.Entity;

import order.model.meta.InsurerMeta;

public class Insurer extends Entity.Plain<InsurerMeta, InsurerMeta.Field>
        implements HasUndefined<Insurer>, Comparable<Insurer> {

    public final String name;

    private static final Insurer undefined = new Insurer(0, Guid.empty(), "");

    public Insurer(int id, Guid globalId, String name) {
        super(id, globalId);
        this.name = name;
    }

    @Override
    public InsurerMeta meta() { return InsurerMeta.INSURER; }

    /**
     * Only Name is served; any other field goes to throwNotImplemented.
     */
    @Override
    public Object getValue(InsurerMeta.Field field) {
        switch (field) {
            case Name: return name;
            default:   return throwNotImplemented(field);
        }
    }

    @Override
    public Insurer getUndefined() { return undefined; }

    public static Insurer undefined() { return undefined; }

    @Override
    public String toString() { return name; }

    /**
     * Hashing and ordering both use name alone, so two insurers with the same name hash alike and
     * compare as 0.
     */
    @Override
    public int hashCode() { return name.hashCode(); }

    @Override
    public int compareTo(Insurer o) {
        return name.compareTo(o.name);
    }

}//-------------------------------------------------------------------------------------------------
