package db;

import common.db.Conn;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Element;

import util.Log;
import util.Messenger;
import util.sql.QuietSQL;
import util.sql.SQL;
import util.sql.SQLInsertBuilder;
import util.sql.SQLStatementBuilder;
import util.sql.SQLUpdateBuilder;

/**
 * Loads table rows from XML elements into the database, either as a full insert or by syncing the
 * existing rows against the file.
 */
public class TableInitializer extends DatabaseInitializer {

	public TableInitializer(Conn conn) {
		super(conn);
	}

	/**
	 * Builds one INSERT from the row's child elements and runs it at once. Children whose "field"
	 * path is not in the schema are logged and skipped, not failed on.
	 */
	protected void addRow(Element row, ResultSet rs, ObjectSchema object)
			throws SQLException {
		SQLStatementBuilder sb;

		sb = new SQLInsertBuilder(conn);
		sb.setTable(object.getName());

		for (Element value : (List<Element>) row.getChildren()) {
			FieldSchema field = object.getFieldByPath(value
					.getAttributeValue("field"));
			if (field != null) {
				String val = getStringValue(value, field);
				sb.set(field.getName(), field.quoteSQLValue(val));
			} else {
				log.warn("Field '" + value.getAttributeValue("field")
						+ "' has not found in object '" + object.getName()
						+ "'.");
			}
		}

		Statement st = null;
		try {
			st = conn.createStatement();
			st.execute(sb.getStatement());
		} finally {
			// If createStatement throws, st is still null here and close() raises a
			// NullPointerException that hides the SQLException.
			st.close();
		}
	}

	/**
	 * Inserts every row of the table element. Existing rows are not checked, so a row whose key is
	 * already stored makes the insert fail.
	 */
	public void insertAllRows(Element table) {
		SQLStatementBuilder sb;
		ObjectSchema object = DataSchema.get(table.getAttributeValue("name"));
		boolean selfReferencingTable;
		try {
			selfReferencingTable = isSelfReferencingTable(object);
			// Without self-references the rows are independent, so all of them go out as a single
			// batch.
			if (!selfReferencingTable) {
				Statement st = conn.createStatement();
				boolean hasNewRows = false;

				for (Element row : (List<Element>) table.getChildren()) {
					sb = new SQLInsertBuilder(conn);
					sb.setTable(object.getName());

					for (Element value : (List<Element>) row.getChildren()) {
						FieldSchema field = object.getFieldByPath(value.getAttributeValue("field"));
						if (field != null) {
							String val = getStringValue(value, field);
							sb.set(field.getName(), field.quoteSQLValue(val));
						} else {
							log.warn("Field '" + value.getAttributeValue("field")
									+ "' has not found in object '"
									+ object.getName() + "'.");
						}
					}
					st.addBatch(sb.getStatement());
					
					hasNewRows = true;
				}
				
				// A table element with no rows sends no batch and prints nothing.
				if (hasNewRows) {
					System.out.println("Table " + object.getName()
							+ " is fully reinitialized.");
					conn.executeBatch(st);
				}
			} else {
				// rows may reference each other, so they are inserted one by one
				for (Element row : (List<Element>) table.getChildren()) {
					sb = new SQLInsertBuilder(conn);
					sb.setTable(object.getName());

					for (Element value : (List<Element>) row.getChildren()) {
						FieldSchema field = object.getFieldByPath(value.getAttributeValue("field"));
						if (field != null) {
							String val = getStringValue(value, field);
							sb.set(field.getName(), field.quoteSQLValue(val));
						} else {
							log.warn("Field '" + value.getAttributeValue("field")
									+ "' has not found in object '" + object.getName()
									+ "'.");
						}
					}	
					SQL.execute(sb);
				}
			}
		} catch (SQLException e) {
			Messenger.error("Произошла ошибка при добавлении строк в таблицу. Инициализация таблицы "
					+ object.getName() + " не была выполнена.");
			Log.write(e);
		}

	}


	/**
	 * Returns the SQL-ready text for one XML value. References are resolved through
	 * dereferenceValue, and booleans become the quoted literals 'Y' or 'N'.
	 */
	private String getStringValue(Element xmlVal, FieldSchema field)
			throws SQLException {

		String val;
		val = xmlVal.getTextTrim();

		if (field.isReference()) {
			val = dereferenceValue(field, val);
		} else if (field.getType() == FieldType.BOOLEAN) {
			// Any text other than exactly "true", including "TRUE" or empty, becomes 'N'.
			val = ("true".equals(val)) ? "'Y'" : "'N'";
		}

		return chomp(val);
	}

	/**
	 * Syncs the table with the file by the "id" column. Rows present in both are updated where
	 * they differ, and rows only in the file are inserted. Rows only in the database are left
	 * alone.
	 */
	@Override
	protected void checkTableWithoutAutoIncrementPrimaryKey(Element table) {
		ObjectSchema object = DataSchema.get(table.getAttributeValue("name"));
		Map<String, Map<String, String>> tableValue = getTableValuesMap(table);
		// Множество id элементов, которые есть в базе
		Set<String> idTagsInTheBase = new HashSet<>();
		// был ли добавлен запрос в батч
		boolean hasNewRows = false;
		// запрос, возвращает таблицу
		String query = "select * from " + conn.quote(object.getName());
		ResultSet rs;
		try {
			Statement select = conn.createStatement();
			Statement updateTable = conn.createStatement();
			rs = select.executeQuery(query);
			SQLUpdateBuilder upb = new SQLUpdateBuilder(conn);

			// Without self-references, updates and inserts collect into one batch that runs after
			// the whole result set has been read.
			if (!isSelfReferencingTable(object)) {
				// пока в базе есть необработанные строки
				while (rs.next()) {
					// если текущий элемент, вернувшийся из базы, есть и в
					// файле, проверим его на изменения
					if (tableValue.containsKey(rs.getString("id"))) {
						// запомним, что такой элемент есть в базе
						idTagsInTheBase.add(rs.getString("id"));
						// запишем свойства, которые должны быть, согласно
						// файлу, в map
						Map<String, String> rowFille = tableValue.get(rs
								.getString("id"));
						// изменен ли текущий элемент
						boolean isChanged = false;
						upb.reset();
						upb.setTable(object.getName());
						// готовим запрос, добавим данные из файла
						for (String fieldName : rowFille.keySet()) {

							FieldSchema field = object
									.getFieldByPath(fieldName);
							if (field != null) {
								String val = rowFille.get(fieldName);
								// сравним входные данные с данными из базы
								// попутно написав запрос, если
								// данные не совпали, согласно логике составим то
								// значение, которое должно быть в базе
								if (!rs.getString(fieldName).equals(val)) {
									if (field.isReference()) {
										val = dereferenceValue(field, val);
									}
									upb.set(fieldName, field.quoteSQLValue(val));
									isChanged = true;
								}
							} else {
								// Unlike the insert paths, an unknown field here aborts the whole
								// sync with an unchecked exception.
								throw new RuntimeException(
										"Field shema for '" + fieldName
												+ "' is not found in '"
												+ object.getName() + "'");
							}
						}
						// The id is put into the condition unquoted, so a non-numeric id yields
						// invalid SQL.
						upb.condition(conn.quote("id") + " = "
								+ rs.getString("id"));
						// если данные были изменены, то добавим запрос в батч
						if (isChanged) {
							updateTable.addBatch(upb.getStatement());
							hasNewRows = true;
						}
						// Иначе вообще проигнорируем выполнение запроса в базу
					}
				}

				// После выполнения цикла, необходимо проверить, есть ли в файле
				// элементы, которые не существуют в базе
				// что бы выявить такие элементы, переберем то, что было
				// обработано, в наборе данных мы будем хранить id элемента,
				// который обработан
				for (Element row : (List<Element>) table.getChildren()) {
					// ищем если такой элемент в списке добавленых
					if (!(idTagsInTheBase.contains(getIDValue(row)))) {
						updateTable.addBatch(getInsertRowStatement(row, object));
						hasNewRows = true;
					}
				}
				if (hasNewRows) {
					conn.executeBatch(updateTable);
					System.out.println("Table " + object.getName()
							+ " is reinitialized.");
				}
			} else {
				// пока в базе есть необработанные строки
				while (rs.next()) {
					// если текущий элемент, вернувшийся из базы, есть и в
					// файле, проверим его на изменения
					if (tableValue.containsKey(rs.getString("id"))) {
						// запомним, что такой элемент есть в базе
						idTagsInTheBase.add(rs.getString("id"));
						// запишем свойства, которые должны быть, согласно
						// файлу, в map
						Map<String, String> rowFille = tableValue.get(rs
								.getString("id"));
						// готовим запрос, добавим данные из файла
						upb.reset();
						upb.setTable(object.getName());
						for (String fieldName : rowFille.keySet()) {
							FieldSchema field = object.getFieldByPath(fieldName);
							if (field != null) {
								try {
									String val = rowFille.get(fieldName);
									// сравним входные данные с данными из базы
									// попутно написав запрос, если
									// данные не совпали, согласно логике
									// составим то значение, которое должно быть
									// в базе
									if (!rs.getString(fieldName).equals(val)) {
										if (field.isReference()) {
											val = dereferenceValue(field, val);
										}
										upb.set(fieldName,
												field.quoteSQLValue(val));
										// The id condition is added again for every changed field
										// on the same builder after one reset.
										upb.condition(conn.quote("id") + " = "
												+ rs.getString("id"));
										QuietSQL.executeDDLQuietly(conn,
												upb.getStatement(), log);
									}
									// Иначе вообще проигнорируем выполнение
									// запроса в базу
								} catch (SQLException e) {
									log.error(e.getMessage());
								}
							} else {
								throw new RuntimeException(
										"Field shema for '" + fieldName
												+ "' is not found in '"
												+ object.getName() + "'");
							}
						}

					}
				}
			}
		} catch (SQLException e1) {
			Log.handleException(log, e1);
		}
	}

	/**
	 * A table counts as self-referencing when any field's first referenced object is the table
	 * itself.
	 */
	private boolean isSelfReferencingTable(ObjectSchema object) {
		for (FieldSchema currentField : object.getFields()) {
			if (object.getName().equals(currentField.getRefObjectName(0))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Формирует из входных данных в виде объекта Element строку
	 * запроса для вставки элемента, которого нет в базе
	 * 
	 * @param row
	 *            строка таблицы из файла
	 * @param object
	 *            схема таблицы
	 * @return текст запроса на вставку
	 * @throws SQLException
	 */
	public String getInsertRowStatement(Element row, ObjectSchema object)
			throws SQLException {
		SQLStatementBuilder sb;

		sb = new SQLInsertBuilder(conn);
		sb.setTable(object.getName());

		for (Element value : (List<Element>) row.getChildren()) {
			FieldSchema field = object.getFieldByPath(value
					.getAttributeValue("field"));
			if (field != null) {
				String val = getStringValue(value, field);
				sb.set(field.getName(), field.quoteSQLValue(val));
			} else {
				log.warn("Field '" + value.getAttributeValue("field")
						+ "' was not found in object '" + object.getName()
						+ "'.");
			}
		}
		return sb.getStatement();
	}
}
