/*
 * Holds a derived view over a source object: output column names, the source paths selected for
 * them with optional aggregates, filter conditions each marked weak or not, and an obsolete flag.
 * Columns and selects are filled as parallel lists, so the n-th select feeds the n-th column.
 */
package schema;

import com.google.common.collect.Lists;

import common.db.Aggregate;

import java.util.Collection;

public class View {

	public class Select {
		
		public final String path;
		public final Aggregate aggregate;
		
		public Select(Aggregate aggregate, String path) {		
			this.aggregate = aggregate;
			this.path = path;
		}
	}
	
	public class Condition {
		
		public final String condition;
		public final boolean weak;
		
		public Condition(String condition, boolean weak) {		
			this.condition = condition;
			this.weak = weak;
		}
		
	}
	
	private String name;
	private String source;
	private Collection<String> columns = Lists.newArrayList();
	
	/**
	 * Kept in step with columns because ViewLoader calls addColumn and addPath together for each
	 * column.
	 */
	private Collection<Select> selects = Lists.newArrayList();
	private Collection<Condition> conditions = Lists.newArrayList();
	private boolean obsolete;
	
	public View(String name, String source) {		
		this.name = name;
		this.source = source;
	}

	public String getName() {
		return name;
	}

	public String getSource() {
		return source;
	}
	
	/**
	 * The getters return the live collections, so changes made through them alter the view itself.
	 */
	public Collection<String> getColumns() {
		return columns;
	}
	
	public Collection<Select> getSelects() {
		return selects;
	}
	
	public Collection<Condition> getConditions() {
		return conditions;
	}

	public void addColumn(String columnName) {
		columns.add(columnName);
	}
	
	public void addPath(Aggregate aggregate, String path) {
		selects.add(new Select(aggregate, path));
		
	}
	
	public void addCondition(String condition, boolean weak) {
		conditions.add(new Condition(condition, weak));
	}
	
	public boolean isObsolete() {
		return obsolete;
	}
	
	public void setObsolete(boolean obsolete) {
		this.obsolete = obsolete;
	}
	
}
