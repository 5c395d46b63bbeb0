package report.model;

import com.google.common.collect.Iterators;

import common.base.util.Option;
import common.db.schema.ObjectSchema;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Источник данных для отчётной машины. Источник данных может содержать
 * вложенные источники и набор фильтров.
 */
public abstract class Datasource implements Iterable<Datasource> {
	
	/**
	 * Filters are created on first addFilter. They stay null until then.
	 */
	protected List<Filter> filters;
	
	/**
	 * Получние схемы данных.
	 * 
	 * @return Схема данных. Может быть {@code null}.
	 */
	public abstract ObjectSchema getObjectSchema();
	
	/**
	 * Возвращает данные для заданного поля.
	 * 
	 * @param name - Имя поля
	 * @return Данные для заданного имени поля. Может быть {@code null}.
	 */
	public abstract Object getValue(String name);
	
	/**
	 * Возвращает вложенный источник данных для указанного имени.
	 * 
	 * @param name Имя пути.
	 * @return Источник данных для указанного имени или {@code null},
	 *   если ничего не найдено.
	 */
	public abstract Datasource getDatasource(String name);
	
	/**
	 * Условие существования вложенного массива.
	 * 
	 * @param name Имя массива
	 * @return {@code true} если вложенный массив существует для данного
	 * источника.
	 */
	public abstract boolean hasSub(String name);
	
	/**
	 * Количество строк в массиве данных. Возвращает 0 если пусто.
	 * 
	 * @return Количество строк
	 */
	public abstract int getCount();

	public void addFilter(Filter filter) {
		if (filters == null) {
			filters = new ArrayList<Filter>();
		}
		filters.add(filter);
	}

	public void addFilters(Collection<Filter> filters) {
		for (Filter filter : filters)
			addFilter(filter);
	}

	public void removeAllFilters() {
		if (filters != null)
			filters.clear();
	}

	/**
	 * Возвращает сумму (BigDecimal) данных для заданного поля.
	 * 
	 * @param name - Имя cумма
	 * @return Сумма для заданного имени имени или {@code BigDecimal.ZERO}.
	 *   Не может быть {@code null}.
	 */
	public BigDecimal getCurrency(String name) {
		// Only BigDecimal values count. Any other number, such as an Integer, gives ZERO.
		return (getValue(name) instanceof BigDecimal) ? (BigDecimal) getValue(name) : BigDecimal.ZERO;
	}
	
	/**
	 * Возвращает логическое значение для заданного поля.
	 * 
	 * @param name - Имя поля
	 * @return {@code true} если в поля содержится {@code true} или "Y".
	 *   Если поля пустое или содержит {@code false} или "N", то
	 *   возвращает {@code false}.
	 */
	public boolean getBoolean(String name) {
		// Only "Y" or Boolean.TRUE count as true. "y" and "1" are false.
		return "Y".equals(getValue(name)) || Boolean.TRUE.equals(getValue(name));
	}
	
	/**
	 * Возвращает дату (java.util.Date) данных для заданного поля.
	 * 
	 * @param name - Имя даты
	 * @return Дата для заданного имени поля (java.util.Date) или
	 *   {@code null} если данные для поля пустые.
	 */
	public Date getJavaDate(String name) {
		Object value = getValue(name);
		return value instanceof Date ? (Date) value : null;
	}
	
	/**
	 * Возвращает дату (common.date.Date) данных для заданного поля.
	 * 
	 * @param name - Имя даты
	 * @return Дата для заданного имени поля, обёрнутая в {@link Option};
	 *   пустой {@link Option}, если данные для поля пустые.
	 */
	public Option<common.date.Date> getDate(String name) {
		Date date = getJavaDate(name);
		return Option.of((date == null) ? null : common.date.Date.of(date));
	}
	
	/**
	 * Возвращает целочисленное значение данных для заданного поля.
	 * 
	 * @param name - Имя целочисленного поля
	 * @return Целочисленное данных для заданного имени поля.
	 *   Если данные не являются числом, то возвращается 0.
	 */
	public int getInt(String name) {
		Object value = getValue(name);
		// A Long is narrowed and wraps on overflow, e.g. 4294967297L gives 1. Other Number types
		// give 0.
		return value instanceof Integer ? (Integer) value
				: value instanceof Byte ? (Byte) value
				: value instanceof Short ? (Short) value
				: value instanceof Long ? (int) (long) (Long) value
				: 0;
	}
	
	/**
	 * Возвращает строковое значение данных для заданного поля.
	 * 
	 * @param name - Имя поля
	 * @return Строка соответствующий данным для заданного имени поля.
	 *   Если данные {@code null}, то возвращается пустая строка.
	 */
	public String getString(String name) {
		Object value = getValue(name);
		return (value != null) ? value.toString() : "";
	}
	
	/**
	 * Выполняет join двух датасоусов. Значения берутся из этого датасоуса,
	 * а при их отсутствии - из дополнительного.
	 * 
	 * @param datasource Источник данных, c которым производится join.
	 * @return Датасаус, реализующий join этого и дополнительного датасоусов.
	 */
	public BasicDatasource join(final Datasource datasource) {
		// Values come from this datasource first, with the argument as fallback. Nested
		// datasources and the schema come only from this one.
		return new BasicDatasource() {

			@Override
			public ObjectSchema getObjectSchema() {
				return Datasource.this.getObjectSchema();
			}

			@Override
			public Object getValue(String name) {
				Object value = Datasource.this.getValue(name);
				return value == null ? datasource.getValue(name) : value;
			}

			@Override
			public Datasource getDatasource(String name) {
				return Datasource.this.getDatasource(name);
			}

			@Override
			public boolean hasSub(String name) {
				return Datasource.this.hasSub(name);
			}

			@Override
			public int getCount() {
				return 1;
			}

			@Override
			public Iterator<Datasource> iterator() {
				// Iteration yields the original datasource, not the joined view.
				return Iterators.singletonIterator(Datasource.this);
			}
			
			@Override
			public void setValue(String key, Object value) {
				// Writes go to this datasource only when it is a BasicDatasource. Otherwise they
				// are silently dropped.
				if (Datasource.this instanceof BasicDatasource)
					((BasicDatasource)Datasource.this).setValue(key, value);
			}
			
		};
	}

}
