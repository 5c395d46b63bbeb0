/*
 * Holds object views keyed by object name, plus a locale, as a shared registry. A lookup by
 * ObjectSchema can fall back to building a default ObjectView when the object has a field at path
 * name. That built view is returned but not stored. Adding a view under a name that already exists
 * merges it into the stored instance through replace, so the map entry keeps its identity.
 */
package config;

import common.db.schema.ObjectSchema;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import view.schema.ObjectView;

/**
 * Общие данные настройки внешнего вида данных (объекты и их представления в таблицах).
 *
 * @see ObjectView
 */
public class DataView extends AbstractSchema {

    // кэш представлений
    private Map<String, ObjectView> objects;

    /**
     * Set by DataViewLoader from the root element's locale attribute; null when that attribute is
     * absent.
     */
    private String locale;

    DataView() {
        objects = new HashMap<>();
    }

    public Collection<ObjectView> get() {
        return objects.values();
    }

    public ObjectView get(String name) {
        return objects.get(name);
    }

    public ObjectView get(ObjectSchema object) {
        return get(object, true);
    }

    /**
     * With constructIfMissing false, a null object or an unknown name yields null.
     */
    public ObjectView get(ObjectSchema object, boolean constructIfMissing) {
        ObjectView oView = null;
        if (object != null) {
            oView = get(object.getName());
            if (oView == null && constructIfMissing) {
                oView = tryToReconstruct(object);
            }
        }
        return oView;
    }

    private ObjectView tryToReconstruct(ObjectSchema value) {
        ObjectView view = null;
        if (value.hasFieldByPath("name")) {
            view = new ObjectView(value);
        }
        return view;
    }

    public void add(ObjectView value) {
        if (!objects.containsKey(value.getName())) {
            objects.put(value.getName(), value);
        } else {
            objects.get(value.getName()).replace(value);
        }
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String value) {
        locale = value;
    }

    protected void cleanUp() {
        objects.clear();
    }

    public boolean hasObject(ObjectSchema object) {
        return hasObject(object.getName());
    }

    public boolean hasObject(String name) {
        return objects.containsKey(name);
    }
}
