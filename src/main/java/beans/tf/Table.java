package beans.tf;

import common.db.schema.ObjectSchema;

import config.Schema;

import java.util.Map;

import view.schema.ObjectView;

public abstract class Table {
	
	protected ObjectSchema objectSchema;
	protected ObjectView objectView;
	
	/**
	 * Looks up the view registered for the schema; it may be absent.
	 */
	public Table(ObjectSchema schema){
		this(schema, Schema.view.get(schema));
	}
	
	public Table(ObjectSchema objectSchema, ObjectView objectView){
		this.objectSchema = objectSchema;
		this.objectView = objectView;
	}
	
	/**
	 * 
	 * @return number of rows
	 */
	
	public abstract int size();
	
	/**
	 * 
	 * @param row, the physical row
	 * @param column, the visual column
	 * @return value at the given cell
	 */
	
	public abstract Object getValueAt(int row, int column);
	
	/**
	 * Row is physical and column visual, as for getValueAt.
	 */
	public abstract void setValueAt(Object o, int row, int column);
	
	/**
	 * 
	 * @param row, the physical row
	 * @return id of the object on the given row
	 */
	
	public abstract int getID(int row);
	
	/**
	 * 
	 * @param patterns, column->regex values to match
	 * @param clear, whether to clear the selection and start over 
	 * @return the total number of matches
	 */
	
	public abstract int selectRowsMatchingPattern(Map<Integer,String> patterns, boolean clear);
	

	public ObjectSchema getObjectSchema() {
		return objectSchema;
	}

	/**
	 * Replacing the schema also replaces the view, discarding any view set separately.
	 */
	public void setObjectSchema(ObjectSchema objectSchema) {
		this.objectSchema = objectSchema;
		this.objectView = Schema.view.get(objectSchema);
	}

	public ObjectView getObjectView() {
		return objectView;
	}

	/**
	 * Sets the view only; the schema is left as is, so the two may no longer match.
	 */
	public void setObjectView(ObjectView objectView) {
		this.objectView = objectView;
	}

}
