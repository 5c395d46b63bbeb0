/*
 * Tri-state filter on whether a linked field is filled. A null value adds no condition, true tests
 * the field with "is not null", and false tests it with "is null".
 */
package filter.model;

import common.db.Conn;
import common.db.impl.ObjectPath;

public class LinkFilter extends OldFilter {
    /**
     * Null means clear; true or false selects which null test is emitted.
     */
    protected Boolean linkExists = null;

    public LinkFilter(String path, Boolean linkExists, boolean negative) {
        this.path = path;
        this.linkExists = linkExists;
        this.negative = negative;
    }

    public LinkFilter(String path, Boolean linkExists) {
        this(path, linkExists, false);
    }

    @Override
    public boolean isClear() {
        return this.linkExists == null;
    }

    @Override
    public void clear() {
        this.linkExists = null;
    }

    @Override
    public void setValue(Object newValue) {
        // The cast makes any value other than a Boolean or null fail with ClassCastException.
        this.linkExists = (Boolean) newValue;
    }

    @Override
    public Object getValue() {
        return linkExists;
    }

    @Override
    public String getCondition(ObjectPath objectPath, Conn conn) {
        String field = objectPath.getField(this.path, conn);
        // Example: with linkExists=false and a resolved column c, the result is "c is null "; with
        // null, it is an empty string.
        return (linkExists != null ? (field + (linkExists ? " is not null " : " is null ")) : "");
    }

    
    
    /**
     * Reports weak whatever the inherited weak flag holds.
     */
    @Override
	public boolean isWeak() {
		return true;
	}

	@Override
    public OldFilter clone() {
        // The constructor carries only path and link state; copyPersistentFields then copies name,
        // schema, negative and the other shared fields.
        LinkFilter newFilter = new LinkFilter(path, linkExists);
        copyPersistentFields(newFilter);
        return newFilter;
    }
}
