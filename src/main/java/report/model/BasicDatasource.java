/*
 * A single-row datasource: field values live in an insertion-ordered map, and nested sources are
 * either one inner datasource returned for any name or a map of named subs. Every setValue
 * overload ends in the two-argument one, which stores Money as BigDecimal. Iteration yields this
 * object once, and getCount is 1. copy duplicates the maps and recursively copies nested
 * BasicDatasource children.
 */
package report.model;

import com.google.common.collect.Maps;

import common.base.Money;
import common.db.schema.ObjectSchema;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Класс с базовой функциональностью для источников данных.
 */
public class BasicDatasource extends Datasource {
	
	protected Map<String, Object>   values;
	private   Datasource 			   innerDatasource;
	private   Map<String, Datasource> subs;
	protected ObjectSchema          objectSchema;

	public BasicDatasource() {
		super();
	}

	/**
	 * The given map is kept as is, so later setValue calls write into the caller's map.
	 */
	public BasicDatasource(Map<String, Object> values) {
		this.values = values;
	}

	public BasicDatasource(Datasource innerDatasource) {
		this.innerDatasource = innerDatasource;
	}

	public BasicDatasource(ObjectSchema objectSchema) {
		this.objectSchema = objectSchema;
	}

	@Override
	public Object getValue(String name) {
		Object result = null;
		if (values != null)
			result = values.get(name);
		return result;
	}

	public void setValue(String key, Object value) {
		// Created lazily; the linked map keeps insertion order for getKeys.
		if (values == null)
			values = Maps.newLinkedHashMap();
		values.put(key, value instanceof Money ? ((Money) value).toBigDecimal()
				: value);
	}

	/**
	 * Метод, позволяющий задать алиас для значения свойтва.
	 * 
	 * @param key   - Ключ для значения свойства
	 * @param alias - Имя алиаса
	 * @param value - Значение
	 */
	public void setValue(String key, String alias, Object value) {
		setValue(key, alias, value, null);
	}

	public void setValue(String key, String alias, Object value,
			String defaultValue) {
		// A null or empty value is replaced by a non-null default, then stored under key and a
		// non-empty alias: setValue("a", "b", "", "x") stores "x" under both.
		if ((value == null || "".equals(value)) && defaultValue != null)
			value = defaultValue;
		setValue(key, value);
		if (alias != null && !"".equals(alias))
			setValue(alias, value);
	}

	public void setValueWithDefault(String key, Object value,
			Object defaultValue) {
		// Unlike the alias version, a null default is stored as null.
		if (value == null || "".equals(value))
			value = defaultValue;
		setValue(key, value);
	}

	public void setValues(Map<String, Object> values) {
		this.values = values;
	}

	@Override
	public Datasource getDatasource(String name) {
		// innerDatasource wins for every name and subs are ignored; hasSub checks only subs, so it
		// can be false while this returns non-null.
		if (innerDatasource != null) {
			return innerDatasource;
		} else if (subs != null) {
			return subs.get(name);
		}
		return null;
	}

	@Override
	public boolean hasSub(String name) {
		return subs != null && subs.containsKey(name);
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public ObjectSchema getObjectSchema() {
		return objectSchema;
	}

	@Override
	public Iterator<Datasource> iterator() {
		return new DatasourceIterator(Arrays.asList(new Datasource[] { this }));
	}

	public static Datasource create(final String innerSource,
			final Datasource datasource) {
		// Only a name equal to innerSource resolves, and innerSource must not be null; the
		// returned source holds no values.
		return new BasicDatasource() {

			@Override
			public Datasource getDatasource(String name) {
				if (innerSource.equals(name))
					return datasource;
				return null;
			}

		};
	}

	public void setSub(String name, Datasource datasource) {
		if (subs == null)
			subs = Maps.newLinkedHashMap();
		subs.put(name, datasource);
	}

	public Iterable<Datasource> subs() {
		// The returned views are live while the maps exist.
		return (subs == null) ? Collections.<Datasource> emptyList() : subs
				.values();
	}

	public Set<String> getKeys() {
		return (values == null) ? Collections.<String> emptySet() : values
				.keySet();
	}

	public Set<String> getSubNames() {
		return (subs == null) ? Collections.<String> emptySet() : subs.keySet();
	}

	/**
	 * Создаётт полную копию датасауса. Подчинённые датасауса копируются
	 * только в том случае, если они имеют тип {@link BasicDatasource}.
	 */
	public BasicDatasource copy() {
		// The copy uses plain HashMaps, so getKeys order may differ; values themselves are shared,
		// not copied.
		BasicDatasource datasource = new BasicDatasource(objectSchema);
		if (values != null) {
			datasource.values = Maps.newHashMap();
			datasource.values.putAll(values);
		}
		if (innerDatasource instanceof BasicDatasource)
			datasource.innerDatasource = ((BasicDatasource)innerDatasource).copy();
		if (subs != null) {
			datasource.subs = Maps.newHashMap();
			for (Map.Entry<String, Datasource> e : subs.entrySet()) {
				// Subs of other types are left out of the copy.
				if (e.getValue() instanceof BasicDatasource)
					datasource.subs.put(e.getKey(), ((BasicDatasource)e.getValue()).copy());
			}
		}
		return datasource;
	}

}
