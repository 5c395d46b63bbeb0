/*
 * Combines several datasources into one. Value and nested lookups go through them in array order
 * and take the first non-null answer, the count is their sum, and iteration runs through each
 * part's rows in turn. The schema is always null.
 */
package report.model;

import common.db.schema.ObjectSchema;

import java.util.Iterator;

/**
 * Составной датасаус позволяет совмещать несколько имеющихся источников в один.
 */
public class CompositeDatasource extends Datasource {

	/**
	 * Совмещаемые датасаусы.
	 */
	Datasource[] datasources;

	/**
	 * Создаёт составной датасаус из двух датасаусов {@code datasource1} и{@code datasource2}.
	 * 
	 * @param datasource1 Первый датасаус.
	 * @param datasource2 Второй датасаус.
	 */
	public CompositeDatasource(Datasource datasource1, Datasource datasource2) {
		datasources = new Datasource[]{datasource1, datasource2};
	}

	public CompositeDatasource(Datasource[] datasources) {
		// The array is kept as given, not copied.
		this.datasources = datasources;
	}

	@Override
	public Object getValue(String name) {
		Object result = null;
		// Earlier sources win; a null falls through, so if the first lacks "x" and the second
		// holds 7, the result is 7.
		for (Datasource datasource : datasources) {
			Object value = datasource.getValue(name);
			if (value != null) {
				result = value;
				break;
			}
		}
		return result;
	}

	@Override
	public Datasource getDatasource(String name) {
		Datasource result = null;
		for (Datasource datasource : datasources) {
			Datasource d = datasource.getDatasource(name);
			if (d != null) {
				result = d;
				break;
			}
		}
		return result;
	}
	
	@Override
	public boolean hasSub(String name) {
		// True when any part has a nested source with this name.
		return getDatasource(name) != null;
	}
	
	@Override
	public ObjectSchema getObjectSchema() {
		return null;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Datasource datasource : datasources) {
			count += datasource.getCount();
		}
		return count;
	}

	@Override
	public Iterator<Datasource> iterator() {
		return new Iterator<Datasource>() {
			int index = 0;
			Iterator<Datasource> current;
			@Override
			public boolean hasNext() {
				// Moves past exhausted or empty parts, so whenever this returns true, current has
				// a next element.
				boolean result = false;
				if (current != null) {
					if (current.hasNext())
						result = true;
					else {
						current = null;
						index++;
					}
				}
				while ((current == null) && (index < datasources.length)) {
					current = datasources[index].iterator();
					result = current.hasNext();
					if (!result) {
						current = null;
						index++;
					}
				}
				return result;
			}
			@Override
			public Datasource next() {
				// Gives null unless a hasNext call has first found an element.
				return current != null ? current.next() : null;
			}
			@Override
			public void remove() {}
		};
	}
	
}
