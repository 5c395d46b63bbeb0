/*
 * Collects change records grouped by object and keeps them in insertion order, with each stored
 * record mapped to itself so an equal record can find the stored instance. createObjectRecord and
 * merge both look records up this way. getRecords and getTypes build an index of field records by
 * field type on first use and reuse it afterwards. merge folds another list in: records already
 * present receive the incoming fields, and other records are added as they are.
 */
package changelog;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Список с изменениями, сгруппированными по объектам
 */
public class ChangelogRecordList implements Iterable<ChangelogObjectRecord> {
	private int database;
	public final static ChangelogRecordList EMPTY = new ChangelogRecordList();
	/**
	 * Field records indexed by field type; filled by filter() on the first call to getRecords or
	 * getTypes.
	 */
	private Multimap<ChangelogFieldType, ChangelogFieldRecord> filteredRecords = HashMultimap.create();
	private boolean filtered;
	
	/**
	 * Each record is both key and value, so a newly built equal record can be used to fetch the
	 * stored instance; insertion order sets iteration order.
	 */
	private final Map<ChangelogObjectRecord, ChangelogObjectRecord> objectRecords = Maps.newLinkedHashMap();

	/**
	 * Returns the stored record when an equal one exists, otherwise a new record that is not
	 * added; the caller must pass it to add.
	 */
	public ChangelogObjectRecord createObjectRecord(String object, int id, ChangelogType type) {
		ChangelogObjectRecord record = new ChangelogObjectRecord(object, id, 0, type);

		if (objectRecords.containsKey(record)) {
			return objectRecords.get(record);
		} else {
			return record;
		}
	}

	public void setDatabase(int database) {
		this.database = database;
	}

	public int getDatabase() {
		return this.database;
	}

	private void filter() {
		for (ChangelogObjectRecord record : objectRecords.keySet()) {
			for (ChangelogFieldRecord field : record) {
				// Field records without a type are left out of the index, so getTypes never
				// returns null.
				if (field.type != null) {
					filteredRecords.put(field.type, field);
				}
			}
		}
		filtered = true;
	}

	public Collection<ChangelogFieldRecord> getRecords(ChangelogFieldType type) {
		if (!filtered) {
			filter();
		}
		return filteredRecords.get(type);
	}

	public Iterable<ChangelogFieldType> getTypes() {
		if (!filtered) {
			filter();
		}
		return filteredRecords.keySet();
	}

	/**
	 * The iterator is unmodifiable, so remove throws instead of changing the list.
	 */
	public Iterator<ChangelogObjectRecord> iterator() {
		return Iterators.unmodifiableIterator(objectRecords.keySet().iterator());
	}

	/**
	 * For an equal key already present, the map keeps the existing key and its position and
	 * replaces only the value.
	 */
	public void add(ChangelogObjectRecord objectRecord) {
		objectRecords.put(objectRecord, objectRecord);
	}

	public boolean isEmpty() {
		return objectRecords.isEmpty();
	}
	
	/**
	 * Слияние двух списков изменений. Если не найден заголовок записи об изменении, запись изменения добавляется,
	 * если найден, то добавляются или переопределяются поля изменения
	 * @param changelogRecordList исходный список изменений, данные которого нужно добавить
	 */
	public void merge(ChangelogRecordList changelogRecordList) {
		for (ChangelogObjectRecord objectRecord : changelogRecordList) {
			ChangelogObjectRecord existingRecord = null;
			if (objectRecords.containsKey(objectRecord)) {
				existingRecord = objectRecords.get(objectRecord);
			} else if (objectRecord.type == ChangelogType.CHANGE) {
				ChangelogObjectRecord addRecord = new ChangelogObjectRecord(objectRecord.object, objectRecord.id, 0, ChangelogType.ADD);
				existingRecord = objectRecords.get(addRecord);
			}

			if (existingRecord != null) {
				copyOrOverwriteFields(objectRecord, existingRecord);
			} else {
				// The incoming record instance itself is stored, not a copy.
				add(objectRecord);
			}
		}
	}

	private void copyOrOverwriteFields(ChangelogObjectRecord objectRecord, ChangelogObjectRecord existingRecord) {
		for (ChangelogFieldRecord field : objectRecord) {
			existingRecord.add(field);
		}
	}
}
