/*
 * Filter with a fixed condition that tests a field for null or, when negative, for not null. It
 * holds no value and is never clear, so it always adds its condition. It is weak unless built with
 * strong=true.
 */
package filter.model;

import common.db.Conn;
import common.db.impl.ObjectPath;

public class NullFilter extends OldFilter {

    /**
     * This private field hides the inherited negative; getCondition and clone read this one, while
     * isNegative and copyPersistentFields use the inherited one.
     */
    private boolean negative = false;
    /**
     * Own flag behind the isWeak override; the base setWeak does not change it.
     */
    private boolean weak = true;

    public NullFilter(String path){
        this.path =path;
    }

    public NullFilter(String path, boolean negative){
        this(path);
        this.negative=negative;
    }
    
    /**
     * strong=true stores weak=false.
     */
    public NullFilter(String path, boolean negative, boolean strong){
        this(path, negative);
        this.weak = !strong;
    }
    
    @Override
    public boolean isClear() {
        // Always false, so an ObjectFilter holding one is never reported as all clear.
        return false;
    }

    @Override
    public void clear() {

    }

    @Override
    public void setValue(Object value) {

    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public String getCondition(ObjectPath objectPath, Conn conn) {
        // Example: negative=true with resolved column c gives "c is not null".
        return objectPath.getField(path, conn) + " is" + (negative ? " not" : "") + " null";
    }

    
	@Override
	public boolean isWeak() {
		return weak;
	}

	@Override
    public OldFilter clone() {
        // Passing !weak restores the strong flag that built the original.
        NullFilter newFilter = new NullFilter(this.path, this.negative, !this.weak);
        copyPersistentFields(newFilter);
        return newFilter;
    }
}
