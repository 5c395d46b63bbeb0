/*
 * Imports the first sheet of an Excel workbook into the table of one schema object, inserting
 * and/or updating records according to the chosen mode. load finds the header row and maps its
 * labels to schema fields through the object's view. It checks that every reference column points
 * to an object with exactly one key and that all key fields are present, then hands off to
 * insertAndUpdateValues. Row keys are key cell texts joined by "::", the same format getExistKeys
 * builds from database rows, so set membership decides between update and insert. The outcome is
 * read afterwards through getError, getResult and getHighlightRows.
 */
package util.excel;

import common.db.Conn;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;

import config.Schema;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;

import util.Log;
import util.sql.OldSQLSelectBuilder;
import util.sql.SQL;
import util.sql.SqlUpdate;

import view.schema.FieldView;
import view.schema.ObjectView;

/**
 * Класс для загрузки данных из Excel-файла в БД.
 * Возможные режимы обработки:
 * * обновить данные для тех записей, ключи которых нашлись в БД;
 * * добавить данные для тех записей, ключи которых не нашлись в БД;
 * * добавить данные для тех записей, ключи которых не нашлись в БД + обновить данные для тех записей, ключи которых нашлись в БД.
 *
 * * -------------------------------------------------------------------
 * * Из шапки берутся названия полей.
 * Если поле схемы с таким названием не найдено - выводится об этом сообщение.
 * *
 * * Для ссылочных полей при загрузке в БД используются внутренние ключи:
 * находятся записи, которые имеют такие ключи и их id присваиваются данным полям.
 * *
 * * Все ключевые поля объекта должны быть в шапке данных.
 * *
 * * Если в БД уже есть записи с таким же ключом -
 * старая запись в БД обновляется данными из импортируемой
 * (обновляются только поля, присутствующие в шапке).
 * * -------------------------------------------------------------------
 *
 */
public class ExcelDataLoader {

    /**
     * Joins the parts of a composite key: a key of code "A" and number "7" becomes "A::7". The
     * same format is used for sheet rows and for rows read from the database.
     */
    private static String KEY_DELIMITER = "::";
    private ObjectSchema objectSchema;
    private HSSFWorkbook workbook;
    private Conn conn;
    /**
     * Name of a field whose cell may hold comma-separated values; getKeyFromRow turns such a row
     * into one key per value. Empty by default, which means no list field.
     */
    private String listField = "";
    /**
     * Stays empty on success; load reports success by testing it for emptiness.
     */
    private String error = "";
    /**
     * HTML summary of the counts, built by insertAndUpdateValues.
     */
    private StringBuilder result = new StringBuilder();
    /**
     * Newline-separated keys of skipped rows, or, when none were skipped, of the rows collected in
     * rowsContainsErrors.
     */
    private String highlightRows = "";
    private ExcelLoadingMode mode;

    public ExcelDataLoader(ExcelLoadingMode mode, String objectName, HSSFWorkbook workbook, Conn conn) {
        this.mode = mode;
        // The schema is resolved once here, and every later method reads objectSchema.
        objectSchema = DataSchema.get(objectName);
        this.workbook = workbook;
        this.conn = conn;
    }

    /**
     * Maps sheet column indexes to field names: the field for column c is fieldNames[c -
     * startColumn], so the mapped columns must be contiguous from startColumn. Example:
     * startColumn 2 with fields [code, name] covers columns 2 and 3, and getAfterLastColumn
     * returns 4 as the exclusive bound.
     */
    private static class DataColumns {
        private List<String> fieldNames = new ArrayList<>();
        private short startColumn = 0;

        public void add(String fieldName) {
            fieldNames.add(fieldName);
        }

        public int size() {
            return fieldNames.size();
        }

        public boolean contains(String fieldName) {
            return fieldNames.contains(fieldName);
        }

        public short getStartColumn() {
            return startColumn;
        }

        public void setStartColumn(short startColumn) {
            this.startColumn = startColumn;
        }

        public short getAfterLastColumn() {
            return (short) (startColumn + fieldNames.size());
        }

        public Iterable<String> getFieldNames() {
            return fieldNames;
        }

        public String getFieldName(short column) {
            return fieldNames.get(column - startColumn);
        }
    }

    /**
     * Must be set before load, since both key building and value writing consult it.
     */
    public void setListField(String listField) {
        this.listField = listField;
    }

    public boolean load() {
        ObjectView objectView = Schema.view.get(objectSchema.getName());
        if (objectView != null) {
            // The header is the first row among rows 0 to 49 that has any non-empty cell in
            // columns 0 to 126; a sheet with nothing there ends with the data-not-found error.
            HSSFSheet sheet = workbook.getSheetAt(0);
            boolean headerNotFound = true;
            int headerRowNumber = 0;
            int labelsRowNum = 50;
            HSSFRow row = null;
            while (headerNotFound && (headerRowNumber < labelsRowNum)) {
                row = sheet.getRow(headerRowNumber);
                if (!isEmptyRow(row))
                    headerNotFound = false;
                else
                    headerRowNumber++;
            }
            if (!headerNotFound) {
                DataColumns columns = new DataColumns();
                String noExistingFields = "";
                short startColumn = 0;
                // Header cells are scanned left to right. Leading empty cells advance startColumn,
                // and each label is matched through the view by label and must also exist as a
                // schema path. The scan stops at the first empty cell after at least one field was
                // added. Unknown labels are collected and block the whole load.
                for (short headerColumnNumber = 0; headerColumnNumber < Short.MAX_VALUE; headerColumnNumber++) {
                    if (!"".equals(getStringValueFromCell(row.getCell(headerColumnNumber)))) {
                        FieldView fieldByLabel = objectView.getFieldByLabel(getStringValueFromCell(row.getCell(headerColumnNumber)));

                        if (fieldByLabel != null && objectSchema.hasFieldByPath(fieldByLabel.getName())) {
                            columns.add(fieldByLabel.getName());
                        } else {
                            noExistingFields = noExistingFields + "\n - " + getStringValueFromCell(row.getCell(headerColumnNumber));
                        }
                    } else {
                        if (columns.size() > 0) {
                            break;
                        }
                        startColumn++;
                    }
                }
                columns.setStartColumn(startColumn);
                if (!"".equals(noExistingFields)) {
                    error = "Загрузка не может быть произведена, т.к. не найдены следующие поля:" + noExistingFields;
                } else if (!isAllRefObjectsHasOneKey(columns, objectSchema)) {
                    error = "<html>Один из столбцов ссылается на объект,<br>" +
                            "не имеющий ключевых полей или имеющий более 1 ключа.";
                } else if (containedAllKeyFields(columns)) {
                    try {
                        // The pre-increment makes data start on the row directly below the header.
                        insertAndUpdateValues(columns, sheet, ++headerRowNumber);
                    } catch (SQLException e) {
                        error = e.getMessage();
                        Log.write(e);
                    }
                }
            } else {
                error = "Данные не найдены!";
            }
        } else {
            error = "Не найдено визуальная схема объекта.";
        }
        return "".equals(error);
    }

    /**
     * Walks data rows from firstRowOfData until the first empty row and expands each row into one
     * or more keys. Each key becomes an update, an insert, a skip or an error, according to mode
     * and whether the key already exists. Reference lookups and existing keys are loaded once
     * before the loop, and the counters then become the HTML summary in result.
     */
    private void insertAndUpdateValues(DataColumns columns, HSSFSheet sheet, int firstRowOfData) throws SQLException {
        StringBuilder rowsContainsErrors = new StringBuilder();
        StringBuilder rowsWithoutChanges = new StringBuilder();
        int cntInserted = 0, cntErrorsRows = 0, cntUpdatedRows = 0, cntWithoutChanges = 0;
        Map<String, Map<String, Integer>> fieldToReferenceValues = getFieldToReferenceValues(columns, objectSchema, conn);
        Set<String> existKeys = getExistKeys(objectSchema, conn);
        SqlUpdate updateStatement = new SqlUpdate(objectSchema.getName(), conn);
        SqlUpdate insertStatement = new SqlUpdate(objectSchema.getName(), conn);
        int rowNumber = firstRowOfData;
        HSSFRow row = sheet.getRow(rowNumber);
        while (!isEmptyRow(row)) {
            // A row yields several keys only when the list field holds comma-separated values;
            // each key is handled as its own record against the same row.
            for (String key : getKeyFromRow(objectSchema, columns, row)) {
                if (validKey(key)) {
                    if (existKeys.contains(key)) {
                        if (mode == ExcelLoadingMode.UPDATE || mode == ExcelLoadingMode.UPDATE_AND_INSERT) {
                            rowsContainsErrors.append("\n").append(key);
                            addValuesFromRowToPreparedStatement(updateStatement, row, columns, key, fieldToReferenceValues);
                            // The key parts become the WHERE conditions that select the record to
                            // update; the SET values come from the call just before.
                            addValuesFromCompositeKeyToPreparedStatement(updateStatement, key);
                            cntUpdatedRows++;
                            updateStatement.addBatch();
                        } else {
                            cntWithoutChanges++;
                            rowsWithoutChanges.append(key).append("\n");
                        }
                    } else {
                        if (mode == ExcelLoadingMode.INSERT || mode == ExcelLoadingMode.UPDATE_AND_INSERT) {
                            addValuesFromRowToPreparedStatement(insertStatement, row, columns, key, fieldToReferenceValues);
                            insertStatement.addBatch();
                            cntInserted++;
                        } else {
                            cntWithoutChanges++;
                            rowsWithoutChanges.append(key).append("\n");
                        }
                    }
                    // Recording the key makes a later sheet row with the same key count as
                    // existing: in update modes it is batched as an update, and in INSERT mode it
                    // is skipped.
                    existKeys.add(key);
                } else {
                    // Keys that fail validKey, such as one built from an empty key cell, are
                    // counted as incomplete records and listed in rowsContainsErrors.
                    rowsContainsErrors.append("\n").append(key);
                    if (!validKey(key))
                        cntErrorsRows++;
                }
            }
            row = sheet.getRow(++rowNumber);
        }
        // Inserts run before updates, so updates batched for repeated keys can find records
        // inserted from earlier rows of the same sheet.
        insertStatement.insert();
        updateStatement.update();
        // Each nonzero counter adds one line, separated by "<br>". When every counter is zero a
        // fixed message is used instead, and the text is finally prefixed with "<html>".
        if (cntInserted > 0) {
            result.append("Загружено в БД <b>").append(cntInserted).append("</b> записей.");
        }
        if (cntErrorsRows > 0) {
            if (result.length() != 0) {
                result.append("<br>\n");
            }
            result.append("Найдено <b>").append(cntErrorsRows).append("</b> неполных записей.");
        }
        if (cntUpdatedRows > 0) {
            if (result.length() != 0) {
                result.append("<br>\n");
            }
            result.append("Обновлено <b>").append(cntUpdatedRows).append("</b> записей.");
        }
        if (cntWithoutChanges > 0) {
            if (result.length() != 0) {
                result.append("<br>\n");
            }
            result.append("Пропущено <b>").append(cntWithoutChanges).append("</b> записей.");
        }

        if (rowsWithoutChanges.length() > 0) {
            highlightRows = rowsWithoutChanges.toString();
        } else {
            highlightRows = rowsContainsErrors.toString();
        }
        if (result.length() == 0) {
            result.delete(0, result.length()).append("Не обновлено и не добавлено ни одной записи.");
        }
        result.insert(0, "<html>");
    }

    /**
     * Adds one equality condition per key field, in getKeyFields order. Each condition takes the
     * matching part of the key string by position and converts it with the field's
     * parseStringValue.
     */
    private void addValuesFromCompositeKeyToPreparedStatement(SqlUpdate statement, String key) throws SQLException {
        int cntFieldsInKey = 0;
        for (String keyField : objectSchema.getKeyFields()) {
            String keyValue = getKeyValue(key, cntFieldsInKey);
            statement.conditionWithParams("[" + keyField + "] = ?",
                    objectSchema.getField(keyField).parseStringValue(keyValue));
            cntFieldsInKey++;
        }
    }

    /**
     * Returns the part of a "::"-joined key at position numOfField, counting from 0, by skipping
     * that many delimiters. Example: key "A::B::C" with numOfField 1 gives startPos = 1 + 2 = 3;
     * the next delimiter is at 4, so the result is "B".
     */
    private String getKeyValue(String key, int numOfField) {
        String value = "";
        int i = 0;
        int startPos = 0, endPos = 0;
        while (i < numOfField) {
            startPos = key.indexOf(KEY_DELIMITER, startPos) + KEY_DELIMITER.length();
            i++;
        }
        endPos = key.indexOf(KEY_DELIMITER, startPos) == -1 ? key.length() : key.indexOf(KEY_DELIMITER, startPos);
        value = key.substring(startPos, endPos);
        return value;
    }

    /**
     * Sets every mapped column of the row on the statement: plain fields take the cell text, and
     * reference fields take the id found for that text.
     */
    private void addValuesFromRowToPreparedStatement(SqlUpdate statement, HSSFRow row,
                                                     DataColumns columns, String key,
                                                     Map<String, Map<String, Integer>> refValuesByField) throws SQLException {
        for (short column = columns.getStartColumn(); column < columns.getAfterLastColumn(); column++) {
            String cellValue = getStringValueFromCell(row.getCell(column));
            String fieldName = columns.getFieldName(column);
            //пытаемся определить, к какому ключу относится списковое поле:
            if (listField.equals(fieldName) && cellValue.contains(",")) {
                String[] list = cellValue.split(",");
                for (String val : list) {
                    if (key.contains(val.trim())) {
                        cellValue = val.trim();
                        break;
                    }
                }
            }
            if (objectSchema.getField(fieldName).isReference()) {
                Map<String, Integer> refValues = refValuesByField.get(fieldName);
                // A reference whose text is not among the referenced keys is written as 0.
                int refId = 0;
                if (refValues.containsKey(cellValue))
                    refId = refValues.get(cellValue);
                statement.set(fieldName, refId);
            } else {
                statement.set(fieldName, cellValue);
            }
        }
    }

    /**
     * Reads any cell as text. A missing cell gives "", and a numeric cell goes through
     * String.valueOf(double), so 12 becomes "12.0". Every other type is read as a rich string.
     */
    private String getStringValueFromCell(HSSFCell cell) {
        String value = "";
        if (cell != null) {
            if (cell.getCellType() == CellType.NUMERIC) {
                value = String.valueOf(cell.getNumericCellValue());

            } else {
                value = cell.getRichStringCellValue().getString();
            }
        }
        return value;
    }

    /**
     * Accepts a key only if it is non-empty and none of its parts is empty: "A::7" passes, while
     * "::7", "A::" and "A::::7" fail.
     */
    private boolean validKey(String key) {
        return key != null && !"".equals(key) && key.indexOf(KEY_DELIMITER + KEY_DELIMITER) == -1
                && !key.startsWith(KEY_DELIMITER) && !key.endsWith(KEY_DELIMITER);
    }

    /**
     * Joins the row's key cells in column order with "::", placing a "[LIST]" placeholder at the
     * list field's position, then replaces the placeholder once per list value. Example: key cell
     * "X" followed by list cell "N, S" gives "X::[LIST]" and the keys "X::N" and "X::S". An empty
     * list cell gives one key with an empty part, which validKey rejects. Without a list field the
     * prefix itself is the only key.
     */
    private List<String> getKeyFromRow(ObjectSchema objectSchema, DataColumns columns, HSSFRow row) {
        List<String> keys = new ArrayList<>();
        List<String> listValues = new ArrayList<>();
        String keyPrefix = "";
        for (short column = columns.getStartColumn(); column < columns.getAfterLastColumn(); column++) {
            String fieldName = columns.getFieldName(column);
            if (listField.equalsIgnoreCase(fieldName)) {
                if (!"".equals(keyPrefix))
                    keyPrefix = keyPrefix + KEY_DELIMITER;
                keyPrefix = keyPrefix + "[LIST]";
                String stringValueFromCell = getStringValueFromCell(row.getCell(column));
                if (stringValueFromCell != null && !"".equals(stringValueFromCell)) {
                    if (stringValueFromCell.contains(",")) {
                        String[] array = stringValueFromCell.split(",");
                        for (String listValue : array) {
                            listValues.add(listValue.trim());
                        }
                        // split drops trailing empty strings, so a cell of only commas yields an
                        // empty array; one empty value is added so the row still produces a key.
                        if (listValues.size() == 0) {//в ячейке только запятые
                            listValues.add("");
                        }
                    } else {
                        listValues.add(stringValueFromCell);
                    }
                } else {
                    listValues.add("");
                }
            } else if (objectSchema.getKeyFields().contains(fieldName)) {
                if (!"".equals(keyPrefix)) keyPrefix = keyPrefix + KEY_DELIMITER;
                keyPrefix = keyPrefix + getStringValueFromCell(row.getCell(column));
            }
        }
        for (String listValue : listValues) {
            keys.add(keyPrefix.replace("[LIST]", listValue));
        }
        if (listValues.isEmpty()) {
            keys.add(keyPrefix);
        }

        return keys;
    }

    private boolean containedAllKeyFields(DataColumns columns) {
        boolean containedAllKeyFields = true;
        for (String keyPath : objectSchema.getKeyPaths()) {
            if (!columns.contains(keyPath)) {
                containedAllKeyFields = false;
                break;
            }
        }
        return containedAllKeyFields;
    }

    /**
     * A missing row, or a row whose columns 0 to 126 are all empty, counts as empty; this ends
     * both the header search and the data loop.
     */
    private boolean isEmptyRow(HSSFRow row) {
        boolean isEmptyRow = true;
        if (row != null) {
            short startColumnLoop = 0, maxColumnNumber = 127;
            while (startColumnLoop < maxColumnNumber) {
                if (!"".equals(getStringValueFromCell(row.getCell(startColumnLoop)))) {
                    return false;
                }
                startColumnLoop++;
            }
        }
        return isEmptyRow;
    }

    /**
     * For each non-parent reference field present in the header, queries the referenced object's
     * first key path together with id, and the resulting map is looked up later by cell text. That
     * first key path is the only one, as isAllRefObjectsHasOneKey has already checked.
     */
    private Map<String, Map<String, Integer>> getFieldToReferenceValues(DataColumns columns, ObjectSchema objectSchema, Conn conn) throws SQLException {
        Map<String, Map<String, Integer>> map = new HashMap<>();
        for (FieldSchema refField : objectSchema.getRefFieldsExcludingToParent()) {
            String fieldName = refField.getName();
            if (columns.contains(fieldName)) {
                OldSQLSelectBuilder refQuery = new OldSQLSelectBuilder(objectSchema.getRefObject(fieldName).getName(), conn);
                refQuery.select(objectSchema.getRefObject(fieldName).getKeyPaths().get(0));
                refQuery.select("id");
                map.put(fieldName, SQL.getStringToInt(refQuery));
            }
        }
        return map;
    }

    /**
     * Reads the key paths of every record of the object and joins each record's values with "::",
     * matching the format of getKeyFromRow. On SQLException the stack trace is printed and the
     * keys read so far are returned.
     */
    private Set<String> getExistKeys(ObjectSchema objectSchema, Conn conn) {
        Set<String> keys = new HashSet<>();
        OldSQLSelectBuilder query = new OldSQLSelectBuilder(objectSchema.getName(), conn);
        query.select(objectSchema.getKeyPaths());
        try {
            ResultSet resultSet = conn.createStatement().executeQuery(query.getStatement());
            while (resultSet.next()) {
                StringBuilder key = new StringBuilder("");
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    if (i != 1) key.append(KEY_DELIMITER);
                    key.append(resultSet.getString(i));
                }
                keys.add(key.toString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return keys;
    }

    /**
     * Fails when any loaded column is a reference to an object whose key field count is not
     * exactly one.
     */
    private boolean isAllRefObjectsHasOneKey(DataColumns loadingFields, ObjectSchema objectSchema) {
        for (String fieldName : loadingFields.getFieldNames()) {
            boolean isOk = !(objectSchema.getField(fieldName).isReference() && objectSchema.getRefObject(fieldName).getKeyFields().size() != 1);
            if (!isOk)
                return false;
        }
        return true;
    }

    public String getHighlightRows() {
        return highlightRows;
    }

    public String getResult() {
        return result.toString();
    }

    public String getError() {
        return error;
    }

}
