/*
 * Pairs a schema object with its display label and orders items first by object type, then
 * alphabetically by label.
 */
package access;

import common.db.schema.ObjectSchema;

/** Объект схемы с подписью для отображения
 * 
 */
public class ObjectItem implements Comparable<ObjectItem> {

    public final ObjectSchema obj;
    public final String label;

    public ObjectItem(ObjectSchema obj, String label) {
        super();
        this.obj = obj;
        this.label = label;
    }

    @Override
    public int compareTo(ObjectItem other) {
        // An item without an object compares equal to every other item.
        if (other.obj == null || obj == null) {
            return 0;
        }
        if (other.obj.getType() == obj.getType()) {
            return label.compareTo(other.label);
        } else {
            // Different types are ordered by the enum's declaration order.
            return obj.getType().ordinal() - other.obj.getType().ordinal();
        }
    }

    @Override
    public boolean equals(Object other) {

        if (other instanceof ObjectItem) {
            // Equality is object identity; the label is ignored.
            return ((ObjectItem) other).obj == this.obj;
        } else
            return false;

    }

    @Override
    public String toString() {
        return label;
    }
}
