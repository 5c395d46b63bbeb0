/*
 * Abstract base of all filters. It holds a path into a data object, the object's schema, a name,
 * negative and weak flags, the filter schema and change listeners. Subclasses supply value
 * handling and getCondition, which turns the path into a column through ObjectPath and returns an
 * SQL fragment. Clones are built by each subclass, which then calls copyPersistentFields. toString
 * builds a field label from the view schema.
 */
package filter.model;

import common.db.Conn;
import common.db.impl.ObjectPath;
import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;

import config.Schema;

import filter.schema.FilterSchema;
import filter.view.FilterListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import view.schema.FieldView;
import view.schema.ObjectView;

public abstract class OldFilter implements Cloneable {

    /**
     * Each listener receives the source and the current getValue() from fireFilterChanged.
     */
    protected List<FilterListener> listeners = new ArrayList<FilterListener>();

    protected String name;
    protected ObjectSchema objectSchema;
    /**
     * Путь к полю объекта данных, по значению которого осуществляется поиск
     */
    protected String path;
    /**
     * Carried into clones by copyPersistentFields.
     */
    protected String ref;
    /**
     * Признак того, что условие должно быть отрицательным:
     * смотри по такому признаку в следующих классах:
     * LinkFilter, ListFilter, MultiselectListFilter, NullFilter, ValueFilter
     */
    protected boolean negative;
    /**
     * Признак того, что фильтр пратически ничего не значит.
     */
    private boolean weak = false;
    public static final boolean WEAK = true;
    
    /**
     * Attached by FilterCreator and copied into clones.
     */
    private FilterSchema filterSchema;

    public boolean isWeak(){
    	return weak;
    }
    
    public void setWeak(boolean weak){
    	this.weak = weak;
    }
    
    public void addListener(FilterListener listener) {
        this.listeners.add(listener);
    }

    public void fireFilterChanged(Object source) {
        for (FilterListener listener : this.listeners) {
            listener.filterChanged(source, getValue());
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public abstract boolean isClear();

    public abstract void clear();

    public abstract void setValue(Object value);

    public abstract Object getValue();

    public abstract String getCondition(ObjectPath objectPath, Conn conn);

    protected String quoteValue(Object value) {
		// Values other than numbers and booleans are quoted with inner single quotes doubled, so
		// it's becomes 'it''s' and 5 stays 5.
		if (!(value instanceof Number || value instanceof Boolean)){
			// одинарные кавычки внутри строки удваиваются
			return "'" + value.toString().replace("'", "''") + "'";
		}
        return value.toString();
    }

    public boolean isNegative() {
        return negative;
    }

    public ObjectSchema getObjectSchema() {
        return objectSchema;
    }

    public OldFilter setObjectSchema(ObjectSchema objectSchema) {
        this.objectSchema = objectSchema;
        return this;
    }

    /**
     * Имя = Название поля + ":"
     */
    @Override
    public String toString() {
        // With both schema and path set, the label comes from the view of the object that owns the
        // last path node, as "<html>Label: ", or is empty when no view or field is found;
        // otherwise Object.toString is used.
        if (!(objectSchema == null || path == null)) {
            String result = "";
            ObjectSchema owningObject = PathUtils.lastButOneObject(objectSchema, path);
            if (owningObject != null) {
                ObjectView objectView = Schema.view.get(owningObject);
                if (objectView != null) {
                    FieldView fv = objectView.getFieldByPath(PathUtils.lastNode(path));
                    if (fv != null) {
                        result = fv.getLabel();
                        result = "<html>" + result + ": ";
                    }
                }
            }
            return result;
        }
        return super.toString();
    }
    

    public static Map<String, List<OldFilter>> createValueFilter(String objectName, String path, int value){
        Map<String, List<OldFilter>> filters = new HashMap<String, List<OldFilter>>();
        // Maps the object name to a fixed-size list holding one positive ValueFilter.
        filters.put(objectName, Arrays.asList(new OldFilter[] { new ValueFilter(path, value) }));
        return filters;
    }

    public abstract OldFilter clone();
    
    /**
     * Copies the shared state into a freshly built clone; listeners are not copied, so a clone
     * starts with none.
     */
    protected void copyPersistentFields(OldFilter newOldFilter){
    	newOldFilter.name = name;
		newOldFilter.path = path;
		newOldFilter.objectSchema = objectSchema;
		newOldFilter.ref = ref;
		newOldFilter.negative = negative;
		newOldFilter.weak = weak;
		newOldFilter.filterSchema = filterSchema;
    }
    
	/**
	 * Only value, weak and negative are taken, while name, path and schema stay. The subclass
	 * setValue decides what is accepted; ListFilter, for example, ignores non-Integer values.
	 */
	public void copyValueFrom(OldFilter filter) {
		this.setValue(filter.getValue());
		this.weak = filter.isWeak();
		this.negative = filter.isNegative();		
	}
	
	public boolean isFilled(){
		return !isClear();
	}

	public void setFilterSchema(FilterSchema filterSchema) {
		this.filterSchema = filterSchema;
	}
	
	public FilterSchema getFilterSchema(){
		return filterSchema;
	}
	
	
}
