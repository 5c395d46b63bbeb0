/*
 * Loads reference rows for database tables from each module's table_contents XML resource and
 * brings the matching tables in line with them over the shared Conn. For each table element,
 * initTable counts the table's rows and, by the element's checkIntegrity, syncIfEmpty and
 * appendOnMismatch flags and whether the id auto-increments, fills an empty table, recreates it,
 * syncs rows by position or by id, or appends rows without an exact match. Each row cell names a
 * field by path, and getFieldValue turns its text into a value of that field's type before it is
 * written through an updatable result set.
 */
package db;

import bl.BL;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.db.Conn;
import common.db.SqlUtils;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;
import common.db.schema.util.XML;

import config.Module;
import config.Schema;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;

import util.Messenger;
import util.sql.QuietSQL;
import util.xml.XmlUtils;

public class DatabaseInitializer {
	
	protected Conn conn;
	
	protected static final Logger log = Logger.getLogger(DatabaseInitializer.class);
	
	public DatabaseInitializer(Conn conn) {
		this.conn = conn;
	}
	
	/**
	 * Tables are handled in the order their elements appear in the joined document.
	 */
	public void initTables() {
		
		Element rootElement = getTableContentsRootElement();
		
		for(Element tableNameElement : (List<Element>)rootElement.getChildren()) {
			initTable(tableNameElement);
		}
		
	}

	/**
	 * Modules without the resource add nothing, so with no resources the root is an empty
	 * table_contents element.
	 */
	public static Element getTableContentsRootElement() {
		Document doc = new Document();
		doc.setRootElement(new Element("table_contents"));
		for(Module module : BL.self().getModules().values()) {
			InputStream converterSettingsStream = Schema.class.getResourceAsStream(module.getSchemaPath("table_contents", "xml"));
			if (converterSettingsStream != null) {
				XmlUtils.join(doc, XML.parse(converterSettingsStream));
			}
		}
		return doc.getRootElement();
	}

	private void initTable(Element tableNameElement) {
		
		ObjectSchema objectSchema = DataSchema.get(tableNameElement.getAttributeValue("name"));
		if (objectSchema == null) 
			return;
		
		// The sync paths match and order rows by id, so a table without it is reported and left
		// untouched.
		if (!objectSchema.hasFieldByPath("id")) {
			Messenger.error("Инициализируемая таблица "+objectSchema.getName()+" не содержит обязательное поле ID!");
			log.error(objectSchema.getName() + " hasn't required field ID.");
			return;
		}

		Statement query = null;
		ResultSet rs = null;
		String sql = "select count(*) from " + conn.quote(objectSchema.getName());
		long rowCount = 0;
		try {
			query = conn.getConnection().createStatement();
			rs = query.executeQuery(sql);
			if (rs.next()) {
				// An unreadable count is taken as zero only when the column reports SQL null;
				// other failures reach the outer catch, which logs and leaves the table unchanged.
				try {
					rowCount = rs.getInt(1);
				} catch (SQLException e) {
					if (rs.wasNull())
						rowCount = 0;
					else
						throw e;
				}
			}
			
		} catch (SQLException e) {
			log.error(e.getMessage() + "\nSQL: " + sql);
			return;
		} finally {
			SqlUtils.closeQuietly(rs);
			SqlUtils.closeQuietly(query);
		}

		boolean checkIntegrity = "true".equals(tableNameElement.getAttributeValue("checkIntegrity"));

		// Only a notice; the table is still processed.
		if (checkIntegrity && !objectSchema.isGlobal())
			System.out.println("Object "+objectSchema.getName()+" has to be declared as global.");

		// With syncIfEmpty set, rows are loaded only into an empty table, and a table that already
		// has rows is left as it is.
		boolean syncIfEmpty = "true".equals(tableNameElement.getAttributeValue("syncIfEmpty"));
		
		// Example: an empty table with checkIntegrity is recreated before all rows are inserted;
		// with 5 XML rows and 4 stored, checkIntegrity rebuilds it, while equal counts go on to a
		// row-by-row sync.
		if (rowCount == 0) {
			if (checkIntegrity)
				recreateTable(objectSchema);
			insertAllRows(tableNameElement);
		} else if (!syncIfEmpty) {
			if (checkIntegrity && tableNameElement.getChildren().size() != QuietSQL.getIntQuietly(conn, "select count(*) from " + conn.quote(objectSchema.getName()), log)) {
				recreateTable(objectSchema);
				insertAllRows(tableNameElement);
			} else {
				if (objectSchema.hasAutoIncrementID()) {
					if (!"true".equals(tableNameElement.getAttributeValue("appendOnMismatch")))
						checkTableWithAutoIncrementPrimaryKey(tableNameElement);
					else
						appendMismatchedRowsToTable(tableNameElement);
				}
				else
					checkTableWithoutAutoIncrementPrimaryKey(tableNameElement);
			}
		}
	}

	private void appendMismatchedRowsToTable(final Element tableNameElement) {
		ObjectSchema objectSchema = DataSchema.get(tableNameElement.getAttributeValue("name"));
		Statement updateStatement = null;
		ResultSet rs = null;
		try {
			updateStatement = conn.getConnection().createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			rs = updateStatement.executeQuery("select * from " + conn.quote(objectSchema.getName()) + " order by" + conn.quote("id"));
			// For each XML row the whole result set is scanned for a row whose every cell matches,
			// then rewound with beforeFirst, which needs the scrollable result set.
			for (final Element tableRow : (List<Element>)tableNameElement.getChildren()) {
				boolean match = false;
				while (rs.next()) {
					match = rowsMatch(tableRow, rs);
					if (match) break;
				}
				if (!match) {
					addRow(tableRow, rs, objectSchema);
				}
				rs.beforeFirst();
			}
		} catch (SQLException e) {
			Messenger.error("Произошла ошибка при добавлении строки в таблицу. Инициализация таблицы "+objectSchema.getName()+" не была выполнена.");
			log.error(e.getMessage());
		} finally {
			SqlUtils.closeQuietly(rs);
			SqlUtils.closeQuietly(updateStatement);
		}
	}

	private boolean rowsMatch(final Element tableRow, final ResultSet rs) throws SQLException {
		boolean match = true;
		// Every cell is compared, using the field path directly as a column name and trimmed text
		// on both sides; one difference makes the rows unequal.
		for (final Element cell : (List<Element>)tableRow.getChildren()) {
			String fieldName = cell.getAttributeValue("field");
			String value = cell.getTextTrim();
			if (!rs.getString(fieldName).trim().equals(value))
				match = false;
		}
		return match;
	}

	protected void recreateTable(ObjectSchema objectSchema) {
		// A failed drop is logged, but the create statement is still issued.
		if (!QuietSQL.executeDDLQuietly(conn, "drop table " + conn.quote(objectSchema.getName()), log))
			log.error("Произошла ошибка при удалении таблицы '" + objectSchema.getName() + "'.");
		QuietSQL.executeDDLQuietly(conn, conn.getCreateTableSql(objectSchema), log);
	}

	protected void insertAllRows(Element tableNameElement) {
		ObjectSchema objectSchema = DataSchema.get(tableNameElement.getAttributeValue("name"));
		try {
			Statement updateStatement = conn.getConnection().createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			ResultSet rs = updateStatement.executeQuery("select * from " + conn.quote(objectSchema.getName()));
			// The first SQLException stops inserting the remaining rows and is only logged.
			for (Element tableRow : (List<Element>)tableNameElement.getChildren()) {
				rs.moveToInsertRow();
				for (Element cell : (List<Element>)tableRow.getChildren()) {
					FieldSchema fieldSchema = objectSchema.getFieldByPath(cell.getAttributeValue("field"));
					if (fieldSchema != null) {
						rs.updateObject(fieldSchema.getName(), getFieldValue(objectSchema, cell));
					}
					else
						log.warn("Field '" + cell.getAttributeValue("field") + "' has not found in object '" + objectSchema.getName() + "'.");
				}
				rs.insertRow();
			}
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}
	
	/**
	 * Example conversions: a Boolean cell "Y" or "true" gives true and any other text such as
	 * "yes" gives false; a reference cell becomes the referenced row's id as text; an Integer
	 * field keeps the trimmed text; unlisted types give null.
	 */
	protected Object getFieldValue(ObjectSchema objectSchema, Element cell) throws SQLException {
		Object fieldValue;
		FieldSchema fieldSchema = objectSchema.getFieldByPath(cell.getAttributeValue("field"));
		if (fieldSchema.isReference())
			fieldValue = dereferenceValue(fieldSchema, cell.getTextTrim());
		else {
			Class javaType = fieldSchema.getJavaType();
			if (javaType == String.class) {
				fieldValue = chomp(cell.getTextTrim());
			}
			else if (javaType == Date.class) {
				try {
					// SimpleDateFormat with no pattern uses the default locale's pattern, so cell
					// text must follow it; unparsable text gives null and a logged error.
					fieldValue = new SimpleDateFormat().parse(cell.getTextTrim());
				} catch (ParseException e) {
					log.error("Error occuried while parsing date '" + cell.getTextTrim() + "'.");
					fieldValue = null;
				}
			}
			else if (javaType == Integer.class) {
				fieldValue = String.valueOf(cell.getTextTrim());
			}
			else if (javaType == Boolean.class) {
				String cellText = cell.getTextTrim();
				fieldValue = "Y".equals(cellText) || "true".equals(cellText);
			}
			else
				fieldValue = null;
		}
		return fieldValue;
	}
	
	/**
	 * Wraps a path and value in a temporary data element so the element-based conversion can be
	 * reused.
	 */
	protected Object getFieldValue(ObjectSchema objectSchema, String fieldPath, String value) throws SQLException {
		Element child = new Element("data");
		child.setAttribute("field", fieldPath);
		child.setText(value);
		return getFieldValue(objectSchema, child);
	}
	
	/** For multiline text, trims every line and drops empty lines. */
	protected String chomp(String cellText) {
		String result = cellText;
		if (result.contains("\n")) {
			// multiline string
			result = Joiner.on("\n").join(Splitter.on("\n").omitEmptyStrings().trimResults().split(result));
		}
		return result;
	}

	protected String dereferenceValue(FieldSchema fieldSchema, String cellText) throws SQLException {
		// Looks up the id of the referenced object's row whose primary key field equals the cell
		// text; single quotes are doubled so the literal stays intact.
		String sql = "select " + conn.quote("id") + " from " + conn.quote(fieldSchema.getRefObjectName(0)) + " where " + conn.quote(DataSchema.get(fieldSchema.getRefObjectName(0)).getPrimaryKeyField()) + " ='" + cellText.replace("'", "''") + "'";
		String value = String.valueOf(SqlUtils.getInt(conn, sql));
		return value;
	}
	
	protected void checkTableWithAutoIncrementPrimaryKey(Element tableNameElement) {
		ObjectSchema objectSchema = DataSchema.get(tableNameElement.getAttributeValue("name"));
		// XML rows are paired in order with table rows sorted by id, and id holds the expected id
		// of the current pair, starting at 1.
		int id = 1;
		try {
			Statement updateStatement = conn.getConnection().createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			ResultSet rs = updateStatement.executeQuery("select * from " + conn.quote(objectSchema.getName()) + " order by " + conn.quote("id"));
			for (Element tableRow : (List<Element>)tableNameElement.getChildren()) {
				if (rs.next()) {
					// Example: with checkIntegrity and stored ids 1, 2, 4, the third pair expects
					// 3, so the table is rebuilt from all XML rows and the loop stops.
					if ("true".equals(tableNameElement.getAttributeValue("checkIntegrity")) && rs.getInt("id") != id) {
						recreateTable(objectSchema);
						insertAllRows(tableNameElement);
						break;
					}
					syncRow(tableRow, rs, objectSchema);
				}
				else
					addRow(tableRow, rs, objectSchema);
				id++;
			}
			rs.close();
			updateStatement.close();
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}

	protected void syncRow(Element tableRow, ResultSet rs, ObjectSchema objectSchema) throws SQLException {
		boolean updateRow = false;
		for (Element cell : (List<Element>)tableRow.getChildren()) {
			FieldSchema fieldSchema = objectSchema.getFieldByPath(cell.getAttributeValue("field"));
			if (fieldSchema != null) {
				// Stored values are compared as strings with the trimmed cell text, and only a row
				// with some difference is written back.
				if (!cell.getTextTrim().equals(rs.getString(fieldSchema.getName()))) {
					rs.updateString(fieldSchema.getName(), getFieldValue(objectSchema, cell).toString());
					updateRow = true;
				}
			} 
			else
				log.error("FieldSchema for field '" + cell.getAttributeValue("field") + "' is not found in object " +
							"'" + objectSchema.getName() + "'.");
		}
		if (updateRow)
			rs.updateRow();
	}

	protected void addRow(Element tableRow, ResultSet rs, ObjectSchema objectSchema) throws SQLException {
		rs.moveToInsertRow();
		for (Element cell : (List<Element>)tableRow.getChildren()) {
			FieldSchema fieldSchema = objectSchema.getFieldByPath(cell.getAttributeValue("field"));
			if (fieldSchema != null) {
				rs.updateObject(fieldSchema.getName(), getFieldValue(objectSchema, cell));
			}
			else
				log.warn("Field '" + cell.getAttributeValue("field") + "' has not found in object '" + objectSchema.getName() + "'.");
		}
		try {
			rs.insertRow();
		} catch (SQLException e) {
			// The exception is passed on, so the caller's catch ends the whole sync for that
			// table.
			System.out.println(e.getMessage());
			throw e;
		}
	}

	protected void checkTableWithoutAutoIncrementPrimaryKey(Element tableNameElement) {
		ObjectSchema objectSchema = DataSchema.get(tableNameElement.getAttributeValue("name"));
		// Maps each row's id text to its other field values, so stored rows are matched by id
		// rather than by position.
		Map tableValuesMap = getTableValuesMap(tableNameElement);
		Set<String> foundRows = Sets.newHashSet();
		String sql = "select * from " + conn.quote(objectSchema.getName());

		try {
			Statement updateStatement = conn.getConnection().createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			ResultSet rs = updateStatement.executeQuery(sql);
			while(rs.next()) {
				if (tableValuesMap.containsKey(rs.getString("id"))) {
					foundRows.add(rs.getString("id"));
					Map fieldMap = (Map)tableValuesMap.get(rs.getString("id"));
					boolean updateRow = false;
					for(Object fieldObject : fieldMap.keySet()) {
						String fieldPath = (String)fieldObject;
						// A failing field is logged and skipped, so the other fields of the row
						// can still be updated.
						try {
							if (!rs.getString(fieldPath).equals(fieldMap.get(fieldPath))) {
								rs.updateString(fieldPath, getFieldValue(objectSchema, fieldPath, fieldMap.get(fieldPath).toString()).toString());
								updateRow = true;
							}
						} catch (SQLException e) {
							log.error(e.getMessage());
						}
					}
					if (updateRow)
						rs.updateRow();
				}
			}
			// XML rows whose id was not seen in the table are inserted after the scan.
			for(Element tableRow : (List<Element>)tableNameElement.getChildren()) {
				if (!foundRows.contains(getIDValue(tableRow))) {
					addRow(tableRow, rs, objectSchema);
				}
			}
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}
	
	/**
	 * Returns the trimmed text of the first cell whose field is id, or an empty string when the
	 * row has none.
	 */
	protected String getIDValue(Element tableRow) {
		String primaryKey = "";
		for(Element cell : (List<Element>)tableRow.getChildren()) {
			if ("id".equals(cell.getAttributeValue("field"))) {
				primaryKey = cell.getTextTrim();
				break;
			}
		}
		return primaryKey;
	}

	protected Map getTableValuesMap(Element tableNameElement) {
		Map tableValuesMap = Maps.newLinkedHashMap();
		for(Element tableRow : (List<Element>)tableNameElement.getChildren()) {
			String primaryKey = getIDValue(tableRow);
			// Rows without an id are warned about and left out; a later row with the same id
			// replaces the earlier one's values.
			if (!primaryKey.equals("")) {
				Map valuesMap = Maps.newHashMap(); 
				for(Element cell : (List<Element>)tableRow.getChildren()) {
					String fieldPath = cell.getAttributeValue("field");
					if (!"id".equals(fieldPath))
						valuesMap.put(fieldPath, cell.getTextTrim());
				}
				tableValuesMap.put(primaryKey, valuesMap);
			}
			else 
				log.warn("Empty value of field ID in object " + tableNameElement.getAttributeValue("name"));
		}
		return tableValuesMap;
	}

}
