/*
 * Builds change records for one SqlUpdate into a single list. It covers inserts, batch inserts,
 * updates and deletes, and each create method returns this so calls can be chained. Ids come from
 * the update's own batch ids, from queries that repeat its conditions, or from the table's maximum
 * id after an insert. Each id group is paired by position with the value map at the same index in
 * getValues(). No records are made for tables whose name starts with "changelog" or that have no
 * "id" field.
 */
package changelog;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import common.db.Aggregate;
import common.db.Conn;
import common.db.SqlSelect;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.sql.SqlUpdate;

/**
 * Объект, который генерирует записи об изменении данных при помощи SQL-команд на основе служебных данных, имеющихся в SqlUpdate
 */
public class SqlUpdateChangelogCreator {

	private final SqlUpdate sqlUpdate;
	private final ChangelogRecordList records = new ChangelogRecordList();
	
	public SqlUpdateChangelogCreator(SqlUpdate sqlUpdate) throws SQLException {
		this.sqlUpdate = sqlUpdate;
	}
	
	public ChangelogRecordList getRecords() {
		return records;
	}

	/**
	 * Создание записи для вставленной строки с максимальным id
	 */
	public SqlUpdateChangelogCreator createInsertRecords() throws SQLException {
		if (noChangelogRequired()) {
			return this;
		} else {
			// один id в формате списка групп id, ожидаемом createRecords
			createRecords(ChangelogType.ADD, ImmutableList.of(ImmutableList.<Integer>of(getMaxId())));
			return this;
		}
	}
	
	/**
	 * Создание записей на основе списка значений полей таблицы, содержимое которой меняется.
	 * @param previousMaxId - значение id последней записи таблицы до вставки
	 */
	public SqlUpdateChangelogCreator createBatchInsertRecords(int previousMaxId) throws SQLException {
		if (noChangelogRequired()) {
			return this;
		}
		
		// Example: maxId 20 after inserting 5 rows gives minId 16; previousMaxId 15 matches
		// exactly, so ids 16 to 20 are recorded.
		int maxId = getMaxId();
		
		int size = sqlUpdate.getValues().size();
		int minId = maxId - size + 1;
		
		// If previousMaxId is lower, for example 12, ids 13 to 15 must be absent from the table,
		// or no records are made.
		if (previousMaxId + size == maxId || wereMissedIdsDeleted(previousMaxId, minId)) {
			// если в промежутках между id отсутствуют записи, значит они были удалены сразу после вставки
			List<List<Integer>> ids = Lists.newArrayList();
			for (int i = minId; i <= maxId; i++) {
				// The i-th single-id group takes the i-th value map, so the id order must match
				// the order of the inserted values.
				ids.add(ImmutableList.<Integer>of(i));
			}
			
			createRecords(ChangelogType.ADD, ids);
		}
		
		return this;
	}
	
	/**
	 * Создание записей об изменении на основе данных SqlUpdate
	 */
	public SqlUpdateChangelogCreator createUpdateRecords() throws SQLException {
		if (noChangelogRequired()) {
			return this;
		}
		
		// Updates by id use the batch ids; otherwise one id group is selected per set of condition
		// parameters.
		List<List<Integer>> ids = sqlUpdate.isUpdateById() ? sqlUpdate.getBatchIds(): getIds();
		createRecords(ChangelogType.CHANGE, ids);
		
		return this;
	}
	
	/**
	 * Создание записей об удалении на основе данных SqlUpdate
	 */
	public SqlUpdateChangelogCreator createDeleteRecords() throws SQLException {
		if (noChangelogRequired()) {
			return this;
		}
		
		List<List<Integer>> ids = sqlUpdate.isUpdateById() ? sqlUpdate.getBatchIds(): getIds();

		// Ids are merged into a set, so an id matched by several conditions yields one REMOVE
		// record, which carries no fields.
		Set<Integer> allIds = Sets.newHashSet();
		for (Collection<Integer> set: ids) {
			allIds.addAll(set);
		}
		
		for (int id: allIds) {
			ChangelogObjectRecord objectRecord = records.createObjectRecord(sqlUpdate.getSource(), id, ChangelogType.REMOVE);
			records.add(objectRecord);
		}
		
		return this;
	}

	private void createRecords(ChangelogType type, List<List<Integer>> ids) {
		
		// схема получается через DataSchema по имени таблицы
		ObjectSchema schema = DataSchema.get(sqlUpdate.getSource());
		
		for (int idIndex = 0; idIndex < ids.size(); idIndex++) {
			Collection<Integer> idGroup = ids.get(idIndex);
			// The value map is taken by the group's position, so every id in one group gets the
			// same field values.
			Map<String, Object> map = (Map<String, Object>) sqlUpdate.getValues().get(idIndex);
			
			for (int id: idGroup) {
				ChangelogObjectRecord objectRecord = records.createObjectRecord(sqlUpdate.getSource(), id, type);
				List<ChangelogFieldRecord> fieldRecords = Lists.newArrayList();
				
				for (String fieldName: sqlUpdate.getFields()) {
					ChangelogFieldRecord fieldRecord;
					FieldSchema fieldSchema = schema.getField(fieldName);
					
					if (fieldSchema.isReference()) {
						int sharedId = 0;	
						// Only references that can point to more than one target take the selector
						// value from the row; otherwise sharedId stays 0.
						if (fieldSchema.getRefCount() > 1 && map.containsKey(fieldSchema.getSelector())) {
							// значение селектора ссылочного поля
							sharedId = (Integer) map.get(fieldSchema.getSelector());
						}
						
						fieldRecord = new ChangelogFieldRecord(fieldName, map.get(fieldName), sharedId, "", 0);
						
					} else {
						fieldRecord = new ChangelogFieldRecord(fieldName, ChangelogFieldType.convert(fieldSchema.getType(), fieldSchema.getSubtype()), map.get(fieldName));
					}
					
					fieldRecord.setObjectRecord(objectRecord);
					fieldRecords.add(fieldRecord);
				}
				
				// A record is added only if the update lists at least one field.
				if (fieldRecords.size() > 0) {
					objectRecord.setFieldRecords(fieldRecords);
					records.add(objectRecord);
				}
			}
		}
	}
	
	private boolean noChangelogRequired() {
		return sqlUpdate.getSource().startsWith("changelog") || !DataSchema.get(sqlUpdate.getSource()).hasField("id");
	}
	
	private List<List<Integer>> getIds() throws SQLException {
		List<List<Integer>> ids = Lists.newArrayList();
		
		// One select per set of condition parameters, with all of the update's conditions applied,
		// gives one id group for each parameter set.
		for (List params: sqlUpdate.getConditionValues()) {
			SqlSelect sqlSelect = new SqlSelect(sqlUpdate.getSource(), sqlUpdate.getConnection());
			sqlSelect.select("id");
			
			for (String condition: sqlUpdate.getConditions()) {
				sqlSelect.condition(condition);
			}
						
			sqlSelect.getConditions().addParams(params);
			ids.add(sqlSelect.getIntList("id"));
		}
		
		return ids;
	}
	
	private boolean wereMissedIdsDeleted(int previousMaxId, int minId) throws SQLException {
		Conn conn = sqlUpdate.getConnection();
		SqlSelect select = new SqlSelect(sqlUpdate.getSource(), conn);
		select.select("id");
		// True when no row has an id strictly between previousMaxId and minId.
		select.condition(conn.quote("id") + " > " + previousMaxId + " and " + conn.quote("id") + " < " + minId);
		
		return select.isEmpty();
	}
	
	private int getMaxId() throws SQLException {
		SqlSelect select = new SqlSelect(sqlUpdate.getSource(), sqlUpdate.getConnection());
		select.select(Aggregate.MAX, "id");
		return select.getInt("id");
	}
}
