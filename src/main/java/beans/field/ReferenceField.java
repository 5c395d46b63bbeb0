/*
 * A contract for a field that refers to a stored object by integer ID, with selection, editing,
 * filtering, read-only mode and change notification; setID returns the field for chaining.
 */
package beans.field;

import common.db.schema.ObjectSchema;

import filter.model.OldFilter;

import validation.ChangeListener;

public interface ReferenceField {
    void setCurrentObject( ObjectSchema object);

    void setFilter( OldFilter... filter);

    void clear();

    void edit();

    void add( ObjectSchema object);

    void select( ObjectSchema object);

    ReferenceField setID( int val);

    int getID();

    boolean isClear();

    void addChangeListener( ChangeListener changeListener);

    void setReadOnly( boolean readOnly);
}
