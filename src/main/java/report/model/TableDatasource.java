/*
 * Holds a list of row datasources, while table-level values sit on the superclass. create() builds
 * one BasicDatasource per result row of a SqlSelect. setValue writes into the most recently added
 * row, so addRow must come before it. When filters are set, iteration goes through
 * DatasourceIterator and getCount reports only 0 or 1.
 */
package report.model;

import com.google.common.collect.Lists;

import common.db.SqlSelect;
import common.db.schema.DataSchema;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import util.datetime.DateUtil;

public class TableDatasource extends BasicDatasource implements Iterable<Datasource> {
	private List<Datasource> rows = Lists.newArrayList();

	public TableDatasource() {
	}
	
	public TableDatasource(List<Datasource> rows) {
		this.rows = rows;
	}

	public TableDatasource(String objectSchemaPath) {
		super(DataSchema.get(objectSchemaPath));
	}
	
	/**
	 * The schema comes from the query's source, and each column or alias is copied into the new
	 * row under the same name.
	 */
	public static TableDatasource create(SqlSelect query) throws SQLException {
		TableDatasource table = new TableDatasource(query.getSource());
		
		List<String> fields = query.getColumnsAndAliases(); 
		while(query.next()) {
			table.addRow();
			for(String field : fields) {
				table.setValue(field, query.getObject(field));				
			}
		}
		
		return table;
	}

	public BasicDatasource addRow() {
		BasicDatasource row = new BasicDatasource(objectSchema);
		addRow(row);
		return row;
	}
	
	public void addRow(Datasource row) {
		rows.add(row);
	}
	
	@Override
	public void setValue(String name, Object value) {
		// With no rows yet, the value is dropped without error.
		if (rows.size() == 0)
			return;
		
		Datasource row = rows.get(rows.size() - 1);
		if (row instanceof BasicDatasource) { 
			((BasicDatasource)rows.get(rows.size() - 1)).setValue(name, value);
		}
		else {
			throw new RuntimeException("Can't set value, 'cause the row is not a MapDatasource.");
		}
	}

	/**
	 * Bypasses the row-level override and stores the value on the table itself.
	 */
	public void setTableValue(String name, Object value) {
		super.setValue(name, value);
	}

	@Override
	public int getCount() {
		if (filters != null) {
			// With filters, the count is 1 if any row passes them and 0 otherwise, not the number
			// of matching rows.
			return iterator().hasNext()? 1 : 0;
		}
		else {
			return rows.size();
		}
	}

	@Override
	public Iterator<Datasource> iterator() {
		return filters != null?
			new DatasourceIterator(rows, filters)
			: rows.iterator();
	}

	/**
	 * Orders rows in place by the date at datePath, read through getJavaDate and compared with
	 * DateUtil.compare.
	 */
	public void sort(final String datePath) {
		Collections.sort(rows, new Comparator<Datasource>() {
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				return DateUtil.compare((Date)o1.get(datePath), (Date)o2.get(datePath));
			}
			
			@Override
			public int compare(Datasource o1, Datasource o2) {
				return DateUtil.compare(o1.getJavaDate(datePath), o2.getJavaDate(datePath));
			}
		});
	}
	
	public void sort(Comparator<Datasource> comparator) {
		Collections.sort(rows, comparator);
	}

	/**
	 * The new table has no schema and shares the same row objects as this one.
	 */
	public TableDatasource filter(Predicate<Datasource> predicate) {
	    TableDatasource newTable = new TableDatasource();
	    rows.stream().filter(predicate).forEach(newTable::addRow);
	    return newTable;
	}

    public void addRows(TableDatasource rows) {
		rows.rows.forEach(this::addRow);
	}

	@Override
	public TableDatasource copy() {
		TableDatasource table = new TableDatasource();
		table.objectSchema = objectSchema;
		for(Datasource row : rows) {
			if (row instanceof BasicDatasource) {
				table.addRow(((BasicDatasource)row).copy());
			}
			else {
				table.addRow(row);
			}
		}
		return table;
	}
}
