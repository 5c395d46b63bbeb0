/*
 * Compares two fields of the same data object, giving "a = b" or, when negative, "a <> b". It
 * holds no value and is never clear, so it always adds its condition.
 */
package filter.model;

import common.db.Conn;
import common.db.impl.ObjectPath;

public class PathFilter extends OldFilter {

    /**
     * This private field hides the inherited negative; getCondition and clone read this one.
     */
    private boolean negative = false;

    private String path2;

    public PathFilter(String path1, String path2){
        this.path = path1;
        this.path2 = path2;
    }

    public PathFilter(String path1, String path2, boolean negative){
        this(path1, path2);
        this.negative=negative;
    }

    /**
     * The weak flag goes to the base class field.
     */
    public PathFilter(String path1, String path2, boolean negative, boolean weak){
        this(path1, path2, negative);
        this.setWeak(weak);
    }
    
    @Override
    public boolean isClear() {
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
    public String getCondition(ObjectPath path, Conn conn) {
        // Both paths are turned into columns; example: columns a and b with negative=true give "a
        // <> b".
        return path.getField(this.path, conn) +
         (negative ? " <> " : " = ") + path.getField(this.path2, conn);
    }

    @Override
    public void setWeak(boolean weak){
    	super.setWeak(weak);
    }
    
    public String getPath2(){
    	return this.path2;
    }
    
    @Override
    public OldFilter clone() {
        // Carries both paths and this class's negative flag; weak and the rest come from
        // copyPersistentFields.
        PathFilter newFilter = new PathFilter(path, path2, negative);
        copyPersistentFields(newFilter);
        return newFilter;
    }
}
