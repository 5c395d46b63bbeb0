/*
 * Holds one registry of object schemas for the whole process, keyed by name and reached through
 * the static self() and get(). Adding an object whose name is already present merges it into the
 * existing entry instead of replacing it, so repeated loads accumulate. Iteration, cloning and the
 * clone filter all read the same map.
 */
package common.db.schema;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Collection of metadata (see classes like ObjectSchema, FieldSchema) or the data model loaded from an XML configuration file.
 *
 */
public class DataSchema implements Iterable<ObjectSchema> {
    /**
     * Keyed by ObjectSchema.getName(), so it holds at most one schema per name.
     */
    Map<String, ObjectSchema> objects = Maps.newHashMap();

    // Singleton object
    private static final DataSchema data = new DataSchema();

    public static DataSchema self() {
        return data;
    }

    public static ObjectSchema get(String name) {
        return self().getObject(name);
    }

    public Collection<ObjectSchema> getObjects() {
        return objects.values();
    }

    public ObjectSchema getObject(String objectName) {
        return objects.get(objectName);
    }

    public boolean hasObject(String name) {
        return objects.containsKey(name);
    }

    public boolean hasObject(ObjectSchema obj) {
        return hasObject(obj.getName());
    }

    /**
     * Each object of another goes through add, so names already present are merged, not
     * overwritten.
     */
    public void add(DataSchema another) {
        for (ObjectSchema obj : another) {
            add(obj);
        }
    }

    public void add(ObjectSchema os) {
        if (!objects.containsKey(os.getName())) {
            objects.put(os.getName(), os);
        } else {
            objects.get(os.getName()).merge(os);
        }
    }

    protected void cleanUp() {
        objects.clear();
    }

    @Override
    public DataSchema clone() {
        DataSchema clone = new DataSchema();
        for (Map.Entry<String, ObjectSchema> e : objects.entrySet()) {
            clone.objects.put(e.getKey(), e.getValue().clone());
        }
        return clone;
    }

    public void remove(ObjectSchema object) {
        objects.remove(object.getName());
    }

    @Override
    public Iterator<ObjectSchema> iterator() {
        return ImmutableList.copyOf(getObjects()).iterator();
    }

    /**
     * Returns a live filtered view of the singleton's objects whose cloned field is set,
     * re-evaluated on each read rather than copied.
     */
    public static Collection<ObjectSchema> getClones() {
        Predicate<ObjectSchema> isClone = new Predicate<ObjectSchema>() {
            @Override
            public boolean apply(ObjectSchema obj) {
                return obj.cloned != null;
            }
        };
        return Collections2.filter(self().getObjects(), isClone);
    }
}
