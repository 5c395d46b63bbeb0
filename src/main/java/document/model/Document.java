/*
 * Holds one record of a schema object in memory and tracks how it changes. Own column values live
 * in the fields map. Values reached through references live in the paths map, keyed by path
 * strings. Each sub-object gets a child DocumentList in the tables map. Every write goes through
 * internalSetValueAndMark and changeField, which record updatedFields for saving and changedFields
 * with initialValues for the changelog. Loading is handed to the loader classes and saving to
 * DocumentSaver. commit and rollback then walk the child tables and the dependent documents
 * recursively.
 */
package document.model;

import changelog.ChangelogSession;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import common.base.HasId;
import common.base.Money;
import common.base.date.DateUtils;
import common.base.date.Datetime;
import common.base.util.Option;
import common.date.OptDate;
import common.db.Conn;
import common.db.IDatasource;
import common.db.SqlUtils;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;
import common.swing.Resources;

import config.Schema;

import core.KernelApplication;
import core.document.DocumentLoader;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jdesktop.application.Application;

import schema.SchemaUtils;

import util.Log;
import util.Messenger;
import util.Util;
import util.datetime.DateFormat;
import util.sql.OldSQLSelectBuilder;

import view.schema.FieldView;
import view.schema.ObjectView;

/**
 * Serves typed reads by field name or path through the IDatasource getters, and iterating a
 * document yields its child tables in sub-object order.
 */
public class Document implements IDatasource, Cloneable, Iterable<DocumentList> {
    /**
     * Zero means the record is not yet in the database; isNew, remove and getFile all branch on
     * that value.
     */
    private int id = 0;
    protected ObjectSchema objectSchema;
    protected ObjectView objectView;
    /**
     * Исходный документ, если данный документ является клоном
     */
    protected Document clonedInstance;
    /**
     * Признак "сохраняемый документ"
     */
    private boolean onSaving = false;
    /**
     * Параметры
     */
    private Map<String, Object> params;

    /**
     * Список зависимых документов, которые фиксируются и откатываются
     * вместе с данным документом.
     */
    private List<Document> dependentDocuments;

    /**
     * Признак "в качестве идентификатора используется транзакционный идентификатор"
     */
    private boolean usingTransactionalID;

    /**
     * Признак "документ удален" (исключен из списка документов)
     */
    private boolean removed;

    /**
     * Starts true, is set false by clone and setLoadedId, and save overwrites it with isNew()
     * before the saver runs.
     */
    private boolean wasNew = true;
    /**
     * Passed to the application's changelog manager on each save; it stays null unless
     * setChangelogSession is called.
     */
    private ChangelogSession changelogSession;
    /**
     * Поля
     */
    protected Map<String, Object> fields = Maps.newLinkedHashMap();
    /**
     * Обновленные поля
     */
    protected Set<String> updatedFields = Sets.newHashSet();
    /**
     * Изменённые поля с момента загрузки или последнего сохранения в БД
     */
    protected Set<String> changedFields = Sets.newHashSet();
    /**
     * Начальные значения, переопределённые изменёнными полями
     */
    protected Map<String, Object> initialValues;
    /**
     * Таблицы: документы первого уровня (и ниже)
     */
    protected Map<String, DocumentList> tables = Maps.newLinkedHashMap();
    /**
     * Пути
     */
    protected Map<String, Object> paths = Maps.newHashMap();
    /**
     * Слушатели
     */
    protected List<MyDocumentListener> listeners = Lists.newArrayList();
    /**
     * Слушатели изменения полей
     */
    protected List<DocumentFieldListener> fieldListeners;
    /**
     * Set only by disableChangelog; when true, save writes the data but skips the changelog entry.
     */
    private boolean changelogDisabled;

    /**
     * Leaves objectSchema and the tables empty, so setObjectSchema must be called before any
     * method that reads the schema.
     */
    public Document() {

    }

    /**
     * Routes through setObjectSchema, so the view lookup and one empty table per sub-object happen
     * here too.
     */
    public Document(ObjectSchema objectSchema) {
        setObjectSchema(objectSchema);
    }

    /**
     * Resolves the schema by object name through DataSchema, then behaves like the schema
     * constructor.
     */
    public Document(String objectName) {
        this(DataSchema.get(objectName));
    }

    /**
     * Clears the map before refilling it, so any call drops existing rows; cleanUp and
     * setObjectSchema both depend on that. The linked map keeps tables in the schema's sub-object
     * order, and each new list learns both its own schema and this parent's schema.
     */
    private void initTables() {
        tables.clear();
        for (ObjectSchema subObjectSchema : objectSchema.getSubObjects()) {
            DocumentList list = new DocumentList();
            list.setObjectSchema(subObjectSchema);
            list.setParentObjectSchema(getObjectSchema());
            tables.put(subObjectSchema.getName(), list);
        }
    }

    /**
     * Shallow copy: the same DocumentList instances and the same field and path value objects are
     * shared with the original, so rows added to a clone's table also appear in the source. The
     * constructor's fresh tables are replaced by putAll, and clonedInstance points back to this
     * document.
     */
    @Override
    public Document clone() {
        Document document = new Document(objectSchema);
        document.objectView = objectView;
        document.id = id;
        // Forced to false even when id is zero, so a clone of a new document still reports
        // wasNew() as false.
        document.wasNew = false;
        // -- Поля
        document.fields.putAll(fields);
        // Copying changedFields and initialValues lets the clone report the same pending changes
        // through getChangedValues as the source.
        document.changedFields.addAll(changedFields);
        if (initialValues != null) {
            document.initialValues = Maps.newHashMap(initialValues);
        }
        // -- Таблицы
        document.tables.putAll(tables);
        // -- Обновленные поля
        document.updatedFields.addAll(updatedFields);
        // -- Пути
        document.paths.putAll(paths);

        // -- Параметры
        if (params != null) {
            // A new params map means later setParam calls on either copy do not affect the other,
            // although the stored values themselves are shared.
            document.params = Maps.newHashMap();
            document.params.putAll(params);
        }

        document.clonedInstance = this;
        return document;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    /**
     * Builds a new, unsaved document (id stays 0) that the strategy filters field by field, table
     * by table and path by path. Fields go through changeField, so each copied field is recorded
     * as changed from an initial null. markAllFieldsAsUpdated then ensures the saver writes every
     * copied field.
     */
    public Document copy(DocumentCopyStrategy strategy) {
        Document copy = new Document(objectSchema);
        // копируем поля
        for (String fieldName : fields.keySet()) {
            // пропускаем:
            // - поле id
            // - ссылки на родителя
            FieldSchema field = objectSchema.getField(fieldName);
            // The ID column and references to a parent are never copied, so the copy gets a fresh
            // id on save and can be attached under a different parent.
            if (field.getType() != FieldType.ID && !field.isRefToParent()) {
                if (strategy.copyField(getName(), field.getName())) {
                    copy.changeField(fieldName, fields.get(fieldName));
                }
            }
        }
        // копируем таблицы
        for (String tableName : tables.keySet()) {
            if (strategy.copyTable(tableName)) {
                copy.tables.put(tableName, tables.get(tableName).copy());
            }
        }
        // копируем пути
        for (String path : paths.keySet()) {
            // A cached path is kept only if the strategy copies the field its first node names, so
            // dropping a reference field also drops the values read through it.
            String fieldName = PathUtils.firstNode(path);
            if (strategy.copyField(getName(), fieldName)) {
                copy.paths.put(path, paths.get(path));
            }
        }
        // Done after the loops, so exactly the fields that were copied end up flagged for saving.
        copy.markAllFieldsAsUpdated();
        return copy;
    }

    public Document copy() {
        // COPY_ALL is the strategy passed here, so fields, tables and paths are filtered only by
        // the ID and parent-reference rule.
        return copy(DocumentCopyStrategy.COPY_ALL);
    }

    public boolean isCloned() {
        return clonedInstance != null;
    }

    public void setChangelogSession(ChangelogSession session) {
        changelogSession = session;
    }

    /**
     * Пути
     */
    public Map<String, Object> getPaths() {
        // Returns the live map, so callers' edits change the document; the fallback empty map is
        // not attached to it.
        if (paths != null) {
            return paths;
        } else
            return new HashMap<>(0);
    }

    /**
     * Устанавливает идентификатор документа.
     */
    public void setID(int ID) {
        this.id = ID;
    }

    /**
     * Устанавливает транзакционный идентификатор
     */
    public void setTransactionalID(int ID) {
        // Marks the id as provisional: rollback later resets it to 0 and removes the id field,
        // while commit keeps it.
        setID(ID);
        this.usingTransactionalID = true;
    }

    /**
     * Возвращает идентификатор документа
     */
    public int getId() {
        return this.id;
    }

    public Map<String, DocumentList> getTables() {
        return this.tables;
    }

    public void setTable(String tableName, DocumentList table) {
        tables.put(tableName, table);
    }

    /**
     * Additional paths
     */
    private Map<String, List<String>> additionalPaths = null;

    public void setAdditionalPaths(Map<String, List<String>> map) {
        // Stores the caller's map by reference, replacing any paths added earlier.
        additionalPaths = map;
    }

    public void addAdditionalPaths(Map<String, List<String>> map) {
        // Merges by field key: keys already present keep their lists and only new keys are copied
        // in. With nothing stored yet, the given map itself is adopted, and it may be null.
        if (additionalPaths != null) {
            if (map != null) {
                for (String field : map.keySet()) {
                    if (!additionalPaths.containsKey(field)) {
                        additionalPaths.put(field, map.get(field));
                    }
                }
            }
        } else {
            additionalPaths = map;
        }
    }

    public void addAdditionalPaths(Multimap<String, String> map) {
        // Each multimap entry goes through addExtraPath, so repeated field/path pairs are stored
        // once.
        for (Map.Entry<String, String> entry : map.entries()) {
            addExtraPath(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The two path-refresh methods read only the list stored under this document's object name, so
     * paths meant for them must use getName() as the key.
     */
    public void addExtraPath(String field, String path) {
        // Needed because the field can still be null when this is the first path added.
        lazyInitAdditionalPaths();
        List<String> paths = additionalPaths.get(field);
        if (paths == null) {
            paths = new ArrayList<>();
            additionalPaths.put(field, paths);
        }
        // A linear contains check keeps each path once per key.
        if (!paths.contains(path)) {
            paths.add(path);
        }
    }

    public Collection<String> getAdditionalPaths(String field) {
        // Returns null, not an empty collection, when nothing is registered for the field or no
        // map exists at all.
        Collection<String> result = additionalPaths == null ? null : additionalPaths.get(field);
        return result;
    }

    private void lazyInitAdditionalPaths() {
        if (additionalPaths == null) {
            additionalPaths = new HashMap<>();
        }
    }

    /**
     * Загружает документ; SQL-исключения записываются в лог и не пробрасываются.
     */
    @Deprecated
    public void loadQuietly(int ID, Conn conn) {
        try {
            // Delegates to oldLoad; an SQLException is written to the log and the document keeps
            // whatever state the loader left.
            oldLoad(ID, conn);
        } catch (SQLException e) {
            Log.write(e);
        }
    }

    public void oldLoad(int ID, Conn conn) throws SQLException {
        // The loading flag makes updatePathsAndForeignFields return at once, so setting fields
        // during the load does not run one reference query per field.
        loading = true;
        OldDocumentLoader loader = new OldDocumentLoader(this, ID, conn);
        // The loader receives the current additional-path map, which can be null.
        loader.setAdditionalPaths(additionalPaths);
        loader.load();
        // Runs after the loader has filled the fields, so listeners and virtual fields see every
        // loaded value at once.
        fireAllFieldsChanged();
        loading = false;
    }

    /**
     * Sole write path for setValueAndMark and setTransientValue. Multi-node paths and fields
     * outside the schema are dropped silently. Values are normalised, HasId becomes its int id and
     * booleans become "Y"/"N", before storing. A selector field carrying an integer prunes cached
     * paths of the other reference targets, and field listeners hear about every stored value.
     */
    protected void internalSetValueAndMark(String field, Object value, boolean markUpdated) {
        if (!PathUtils.isSingleNode(field)) {
            return;
        }
        if (!objectSchema.hasField(field)) {
            return;
        }
        // The test is on the whole map, not this field: on a document with no fields yet, a null
        // assignment is dropped, but once any field exists a null is stored.
        if (fields.size() == 0 && value == null) {
            return; // вставляем пустое значение в пустое поле
        }

        // References are kept as ids, so a HasId value becomes its int id before the Document
        // check below.
        if (value instanceof HasId) {
            value = ((HasId) value).getId();
        }
        if (value instanceof Document) {
            return;
        }
        FieldSchema fieldSchema = objectSchema.getField(field);
        // For BOOLEAN fields true is stored as "Y" and false as "N", matching what getBoolean and
        // getValueForTable read back.
        if (fieldSchema.getType() == FieldType.BOOLEAN && value instanceof Boolean) {
            value = ((Boolean) value).booleanValue() ? "Y" : "N";
        }
        // The tracked branch records the previous value through changeField and flags the field
        // for saving.
        if (markUpdated) {
            changeField(field, value);
            updatedFields.add(field);
        } else {
            // The transient branch bypasses changeField, so neither changedFields nor
            // updatedFields notes the value and it is not saved as a change.
            fields.put(field, value);
        }

        // extractIntValue returns non-null here only for Integer, Byte or Short, because HasId was
        // unwrapped above; a String selector value never prunes paths.
        if (fieldSchema.isSelector() && extractIntValue(value) != null) {
            applySelector(field);
        }

        // Field listeners fire for transient writes too, unlike document listeners, which only
        // hear events from the fire methods.
        if (fieldListeners != null) {
            for (DocumentFieldListener listener : fieldListeners) {
                listener.fieldUpdated(field, value);
            }
        }
    }

    /**
     * Флаг, обозначающий, что документ загружается из базы данных
     */
    private boolean loading = false;

    /**
     * Cохраняет документ и его таблицы в базе данных
     */
    public void save(Conn conn) throws SQLException {
        // Guards against re-entry: if saving leads back to save on the same document, the inner
        // call returns without doing anything.
        if (onSaving) {
            return;
        }
        onSaving = true;
        try {
            // Captured before the saver assigns an id, so wasNew() afterwards tells whether this
            // save was an insert.
            wasNew = isNew();
            new DocumentSaver(this, conn).save();
            if (!changelogDisabled) {
                // Application.getInstance() must be a KernelApplication or this cast throws; the
                // changelog is written only after DocumentSaver has returned without an exception.
                KernelApplication application = (KernelApplication) Application.getInstance();
                application.getChangelogManager().saveChanges(this, changelogSession);
            }
        } finally {
            // Reset in finally so a failed save does not block every later save.
            onSaving = false;
        }
    }

    /**
     * Проверяет документ на пустоту
     */
    public boolean isEmpty() {
        // Empty means no field entries and no row in any child table; a document with only table
        // rows counts as non-empty.
        boolean isEmpty = fields.size() == 0;
        if (isEmpty) {
            if (tables.size() > 0) {
                for (Object o : tables.values()) {
                    DocumentList table = (DocumentList) o;
                    if (table.size() > 0) {
                        isEmpty = false;
                        break;
                    }
                }
            }
        }
        return isEmpty;
    }

    /**
     * Возвращает Integer.MAX_VALUE, если ключ уникальный (или проверять нечего),
     * иначе ID документа, имеющего такой же ключ
     *
     * @param con conn
     * @return int
     * @throws SQLException Exception
     */
    public int checkKey(Conn con) throws SQLException {
        /*
            Если у объекта нет ключа или ключом является id, то проверять нечего:
            возвращается Integer.MAX_VALUE
         */
        int result = Integer.MAX_VALUE;
        // Only checked when the schema has a key made of columns other than id. A query selects
        // ids from the object's table with one condition per key field, excluding this record's
        // own id. order by id with rs.next() returns the smallest matching id, and
        // Integer.MAX_VALUE means no match.
        if (objectSchema.hasKey() && !objectSchema.hasIdKey()) {
            List bindValues = Lists.newArrayList();
            // Формируем запрос
            StringBuilder sql = new StringBuilder();
            sql.append("select ").append(con.quote("id")).append(" from ").append(con.quote(getName())).
                    append(" where 1=1");
            // Исключяем проверяемый документ
            if (getId() != 0) {
                // A new document (id 0) adds no exclusion, so any existing row with the same key
                // counts as a duplicate.
                sql.append(" and ").append(con.quote("id")).append(" <> ").append(getId());
            }
            // Добавляем условия проверки ключевых полей
            for (String fieldName : objectSchema.getKeyFields()) {
                Object fieldValue = getValue(fieldName);
                // Null key values are matched by field kind: references compare to 0, nullable
                // fields use IS NULL, and non-nullable strings and integers compare to '' and 0. A
                // non-nullable field of any other type class adds no condition, so it does not
                // narrow the match.
                if (fieldValue == null) {
                    FieldSchema fieldSchema = objectSchema.getFieldByPath(fieldName);
                    if (fieldSchema.isReference()) {
                        // Для ссылочного ключа подставляем идентификатор 0
                        fieldValue = 0;
                    } else if (fieldSchema.acceptsNull()) {
                        // Для возможных значений NULL подставляем соответствуюшие условия
                        sql.append(" and ").append(con.quote(fieldName)).append(" IS NULL");
                        continue;
                    } else {
                        if (fieldSchema.getTypeClass() == FieldSchema.TypeClass.STRING) {
                            // Для пустой строки, если NULL запрещён
                            sql.append(" and ").append(con.quote(fieldName)).append(" = ''");
                        } else if (fieldSchema.getTypeClass() == FieldSchema.TypeClass.INTEGER) {
                            // Для числового является возможным значение 0
                            sql.append(" and ").append(con.quote(fieldName)).append(" = 0");
                        }
                        continue;
                    }
                }
                // Class.toString() yields "class " followed by the name, so substring(6) leaves
                // the plain class name, e.g. "java.lang.Integer". Matching is by exact name; a
                // value of any type not listed below adds no condition for that field.
                String fieldValueClass = fieldValue.getClass().toString().substring(6);
                if (fieldValueClass.equals("java.lang.Integer")) {
                    // Integers are written into the SQL as literals and need no bind value.
                    sql.append(" and ").append(con.quote(fieldName)).
                            append(" = ").append(fieldValue.toString());
                } else if (fieldValueClass.equals("java.lang.String")) {
                    // Strings are written inline after passing through SqlUtils.quoteString.
                    sql.append(" and ").append(con.quote(fieldName)).
                            append(" = ").append(SqlUtils.quoteString(fieldValue.toString()));
                } else if ("java.math.BigDecimal".equals(fieldValueClass)) {
                    // BigDecimal is bound as a parameter; its place in bindValues matches the
                    // order of the ? marks.
                    sql.append(" and ").append(con.quote(fieldName)).append(" = ?");
                    bindValues.add(fieldValue);
                } else if (fieldValueClass.equals("java.sql.Date")
                        || fieldValueClass.equals("java.sql.Timestamp")
                        || fieldValueClass.equals("java.util.Date")) {
                    // Dates match by range: at least DateUtils.midnight of the value and below
                    // DateUtils.nextDay, with two bind values added in that order.
                    sql.append(" and ").append(con.quote(fieldName)).append(" >= ?");
                    sql.append(" and ").append(con.quote(fieldName)).append(" < ?");
                    bindValues.add(DateUtils.midnight((Date) fieldValue));
                    bindValues.add(DateUtils.nextDay((Date) fieldValue));
                }
            }
            sql.append(" order by ").append(con.quote("id"));
            // Выполняем проверку
            PreparedStatement statement = null;
            ResultSet rs = null;
            try {
                statement = con.prepareStatement(sql.toString());
                // bindValues holds only Date and BigDecimal objects, so each branch advances index
                // once and every ? gets a value in the order it was appended.
                int index = 1;
                for (Object o : bindValues) {
                    if (o instanceof Date) {
                        statement.setDate(index++, new java.sql.Date(((Date) o).getTime()));
                    } else if (o instanceof BigDecimal) {
                        statement.setBigDecimal(index++, (BigDecimal) o);
                    }
                }
                rs = statement.executeQuery();
                // Only the first row is read; with the ordering above, that is the lowest
                // conflicting id.
                if (rs.next()) {
                    result = rs.getInt(1);
                }
            } finally {
                // Closed in finally so a failed query does not leak the statement or result set.
                SqlUtils.closeQuietly(rs);
                SqlUtils.closeQuietly(statement);
            }
        }
        return result;
    }

    /**
     * Удаляет документ из базы данных.
     * Если идентификатор документа нулевой, то нет смысла удалять что-либо.
     *
     * @throws SQLException Exception
     */
    public void remove(Conn conn) throws SQLException {
        // A zero id means no row exists, so nothing is sent to the database.
        if (id == 0) {
            return;
        }
        new DocumentSaver(this, conn).remove();
    }

    /**
     * Returns true when nothing needs removing or the delete succeeded. On an SQLException it
     * logs, shows an error message with no parent component, and returns false.
     */
    public boolean removeQuietly(Conn conn) {
        if (id == 0) {
            return true; // нет данных для удаления
        }
        boolean result = true;
        try {
            remove(conn);
        } catch (SQLException e) {
            result = false;
            Log.write(e);
            Messenger.error(Resources.getText("error.remove", getClass()), e.getMessage(), (Component) null);
        }
        return result;
    }

    /**
     * Устанавливает документу в поле <b>parentField</b> значение <b>parentID</b>
     */
    protected void setParentID(String parentField, int parentID, Conn conn) {
        // parentField is mapped to the child field that refers to it. The write and the event
        // happen only when the stored id differs, so a child already pointing at parentID is not
        // marked updated.
        if (getInt(objectSchema.getFieldReferring(parentField)) != parentID) {
            // With conn passed, updateValue also refreshes the paths read through this reference.
            updateValue(objectSchema.getFieldReferring(parentField), parentID, conn);
            fireFieldUpdated(objectSchema.getFieldReferring(parentField), Integer.valueOf(parentID));
        }
    }

    /**
     * Флаг, устанавливающий, что документ является новым
     */
    public boolean isNew() {
        return id == 0;
    }

    /**
     * Применение селектора
     */
    protected void applySelector(String selector) {
        // The selector's int value picks which object a multi-target reference points at; each
        // reference field (excluding ones to the parent) that names this selector has its paths
        // for other targets dropped.
        int selectorValue = getInt(selector);
        // Для каждого ссылочного поля сверяем наличие селектора, игнорирует обратные ссылки.
        for (FieldSchema field : objectSchema.getRefFieldsExcludingToParent()) {
            if (selector.equals(field.getSelector())) {
                cleanUpPaths(field, selectorValue);
            }
        }
    }

    /**
     * Path keys of a multi-target reference start with field + ":" + target name. Those matching
     * the target for selectorValue stay and other targets' keys go, e.g. with target "invoice",
     * "doc:invoice.num" stays and "doc:order.num" is removed.
     */
    private void cleanUpPaths(FieldSchema field, int selectorValue) {
        String prefix = field.getName() + ":";
        // Keys are collected first and removed in a second loop, since removing while iterating
        // paths.keySet() would throw ConcurrentModificationException.
        Set<String> pathsPassedSelector = new HashSet<>();
        for (String path : paths.keySet()) {
            if (path != null && path.startsWith(prefix) && !path.startsWith(prefix + field.getRefObjectName(selectorValue))) {
                pathsPassedSelector.add(path);
            }
        }
        for (String path : pathsPassedSelector) {
            paths.remove(path);
        }
    }

    /**
     * Обновляет значение поля <b>fieldName</b> в значении <b>value</b>
     * по ссылке <b>id</b>
     */
    public void updateValue(String fieldName, Object value, Conn conn) {
        // Ignores unknown or multi-node fields and a null into a document with no fields. It then
        // stores and marks the value, and refreshes dependent paths only when a connection is
        // given.
        if (!objectSchema.hasFieldByPath(fieldName) ||
                !PathUtils.isSingleNode(fieldName) || fields.size() == 0 && value == null) {
            return;
        }
        setValueAndMark(fieldName, value);
        if (conn != null) {
            updatePathsAndForeignFields(fieldName, conn);
        }
    }

    /**
     * Refreshes the cached values reached through one reference field after it changes. It
     * collects own and additional paths that start at that field and selects their tails from the
     * referenced table by the new id. It then stores them, or removes the stale keys if no row
     * matches. Skipped while loading, for non-reference fields and without a connection.
     */
    public void updatePathsAndForeignFields(String sourceField, Conn conn) {
        if (loading) {
            return;
        }
        // нет смысла
        if (!objectSchema.hasFieldByPath(sourceField)) {
            return;
        }
        if (conn == null) {
            return;
        }
        FieldSchema fieldSchema = objectSchema.getFieldByPath(sourceField);
        if (!fieldSchema.isReference()) {
            return;
        }
        // For a multi-target reference, getOffset reads the selector so the query goes to the
        // currently selected table.
        ObjectSchema referredObject = fieldSchema.getRefObject(getOffset(sourceField));
        OldSQLSelectBuilder sqlBuilder = new OldSQLSelectBuilder(referredObject, conn);
        boolean updateNeeded = false;
        // Собственные пути
        for (String path : getOwnPaths()) {
            updateNeeded |= addIfSourced(sqlBuilder, path, sourceField);
        }
        // Дополнительные пути
        if (additionalPaths != null && additionalPaths.containsKey(getName())) {
            for (String path : additionalPaths.get(getName())) {
                updateNeeded |= addIfSourced(sqlBuilder, path, sourceField);
            }
        }
        // Обновление путей
        if (updateNeeded) {
            // The row is chosen by the reference field's current int value; a Document field never
            // holds a Document, so this is an id.
            sqlBuilder.condition("id", getInt(sourceField));
            try {
                common.db.impl.ResultSet rs = new common.db.impl.ResultSet(sqlBuilder);
                if (rs.next()) {
                    // Если запись найдена, добавляем пути
                    addPaths(rs, sourceField);
                } else if (paths != null) {
                    // Если запись не найдена, очищаем пути
                    // Без данного блока будем иметь устаревшие пути
                    String pathPointer = PathUtils.createDirectedPathNode(
                            objectSchema, sourceField, getOffset(sourceField));
                    // Rebuilds the same keys addPaths would have written, pointer + "." + column,
                    // so that values for a reference with no matching row disappear.
                    for (int ii = 0; ii < sqlBuilder.getColumnCount(); ii++) {
                        String path = pathPointer + "." + sqlBuilder.getSelected(ii);
                        if (paths.containsKey(path)) {
                            paths.remove(path);
                        }
                    }
                }
            } catch (SQLException e) {
                // SQL errors are logged and not thrown, and virtual fields are still recomputed
                // from whatever paths remain.
                Log.write(e);
            }
            // Обновление виртульных полей
            updateVirtualFields(sourceField);
        }
    }

    /**
     * Recomputes and fires every virtual field in the view that is built from sourceField. For a
     * multi-target reference, the selector's value is the offset passed to the view. Nothing
     * happens when no view is set.
     */
    protected void updateVirtualFields(String sourceField) {
        if (objectView == null) {
            return;
        }
        int offset = 0;
        FieldSchema fieldSchema = objectSchema.getFieldByPath(sourceField);
        if (fieldSchema.getRefCount() > 1) {
            offset = getInt(fieldSchema.getSelector());
        }
        for (FieldView view : objectView.getVirtualFields()) {
            if (view.isUsingSourceField(sourceField)) {
                fireFieldUpdated(view.getName(), view.getDisplayValue(paths, fields, offset));
            }
        }
    }

    /**
     * Keys are the directed node for the source field plus "." plus each column's path, the same
     * form used when stale keys are removed.
     */
    private void addPaths(common.db.impl.ResultSet rs, String sourceField) throws SQLException {
        String pathPointer = PathUtils.createDirectedPathNode(
                objectSchema, sourceField, getOffset(sourceField));
        for (int i = 1; i <= rs.getColumnCount(); i++) {
            String key = rs.getPath(i);
            Object value = rs.getObject(i);
            paths.put(new StringBuilder(pathPointer).append(".").append(key).toString(), value);
        }
    }

    /**
     * Обновление путей и данных по ссылкам
     */
    public void updatePaths(Conn conn) throws SQLException {
        // Without a connection or for an unsaved document there is no row to read, so nothing is
        // queried.
        if (conn == null) {
            return;
        }
        if (isNew()) {
            return;
        }
        updatePaths(additionalPaths, conn);
    }

    /**
     * Обновление путей и данных по ссылкам
     */
    public void updatePaths(Map<String, List<String>> additionalPaths, Conn conn) throws SQLException {
        // Наличие собственных путей
        Set<String> paths = getOwnPaths();
        // Reloads all cached path values of this record in one query by id. It selects the own
        // paths plus any additional paths listed under this object's name, then recurses into
        // every child table with the same additional map. The recursion runs even when this level
        // has nothing to select.
        if ((paths != null && paths.size() > 0) || (additionalPaths != null && additionalPaths.get(getName()) != null)) {
            OldSQLSelectBuilder selectBuilder = new OldSQLSelectBuilder(objectSchema, conn);
            // Столбцы для выборки
            for (String path : paths) {
                selectBuilder.select(path);
            }
            if (additionalPaths != null) {
                if (additionalPaths.get(getName()) != null) {
                    for (String path : additionalPaths.get(getName())) {
                        selectBuilder.select(path);
                    }
                }
            }
            // Условие по id
            selectBuilder.condition("id", getId());
            // Cleared before the query runs, so if the row is missing or the query throws, the map
            // is left empty instead of keeping old values.
            this.paths.clear();
            common.db.impl.ResultSet resultSet = new common.db.impl.ResultSet(selectBuilder);
            if (resultSet.next()) {
                for (int i = 1; i <= resultSet.getColumnCount(); i++) {
                    String key = resultSet.getPath(i);
                    Object value = resultSet.getObject(i);
                    this.paths.put(key, value);
                }
            }
        }
        // Обновление таблиц
        for (DocumentList tableDocumentList : getTableList()) {
            tableDocumentList.updatePaths(conn, additionalPaths);
        }
    }

    /**
     * Adds to the builder the part of path after the source field, e.g. "client.name" with source
     * "client" selects "name". For a multi-target reference the source is first extended with ":"
     * and the selected target name, so "client:person.name" also yields "name".
     */
    private boolean addIfSourced(OldSQLSelectBuilder builder, String path, String sourcePath) {
        boolean updateNeeded = false;
        if (path.startsWith(sourcePath + ".")) {
            builder.select(path.replaceFirst(sourcePath + "\\.", ""));
            updateNeeded = true;
        } else if (objectSchema.getFieldByPath(sourcePath).getRefCount() > 1) {
            String sourceFieldWithSelector = sourcePath + ":" +
                    objectSchema.getFieldByPath(sourcePath).getRefObjectName(getOffset(sourcePath));
            if (path.startsWith(sourceFieldWithSelector)) {
                builder.select(path.replaceFirst(sourceFieldWithSelector + ".", ""));
                updateNeeded = true;
            }
        }
        return updateNeeded;
    }

    /**
     * Возвращает значение для таблицы по пути path;
     * для ссылочных и виртуальных полей - отображаемое значение из представления поля
     */
    public Object getValueForTable(String path) {
        // Gives the value a table cell shows. For references it is the view's display text, taking
        // the selector into account for multi-target fields; Integer results become strings. A
        // failure yields "*" and a missing view yields "". Booleans become true only for "Y",
        // other schema fields return the raw value, and non-schema paths use a virtual view or
        // null. Reference and non-schema paths need objectView to be set.
        FieldSchema field = objectSchema.getFieldByPath(path);
        if (field != null) {
            if (field.isReference()) {
                Map<String, Object> paths = this.paths;
                FieldView view = objectView.getFieldByPath(path);
                if (view != null) {
                    try {
                        //Если поле содержит ссылку на более чем один объект,
                        // то выборка для таблицы идет с учетом селектора
                        Object result = view.getDisplayValue(paths, fields, field.getRefCount() > 1 ? getInt(field.getSelector()) : 0);
                        if (result instanceof Integer) {
                            result = String.valueOf(result);
                        }
                        return result;
                    } catch (Exception ex) {
                        // Если при обращении к полям произошла ошибка, то возвращаем "*"
                        System.out.println(">" + view.getDisplayValue(paths, fields));
                        return "*";
                    }
                } else {
                    return "";
                }
            } else if (field.getType() == FieldType.BOOLEAN) {
                return "Y".equals(getValue(path));
            } else {
                return getValue(path);
            }
        } else {
            FieldView view = objectView.getFieldByPath(path);
            if (view != null) {
                return view.getDisplayValue(paths, fields);
            } else {
                return null;
            }
        }
    }

    public Object getClonedInstance() {
        return clonedInstance;
    }

    /**
     * Получение названия документа
     */
    public String getName() {
        return getObjectSchema().getName();
    }

    /**
     * Возвращает строку значение ключевых полей
     * Формат: строковое значение ключа через ":"
     */
    public String getRefFieldKeyValue(String path) {
        // Joins the key values with ":", e.g. ["12","A"] gives "12:A"; when any key path is not
        // cached, the result is an empty string.
        StringBuilder result = new StringBuilder();
        List<String> keys = getRefFieldKeyValues(path);

        if (keys != null) {
            for (String s : keys) {
                if (result.length() > 0) {
                    result.append(":");
                }
                result.append(s);
            }
        }

        return result.toString();
    }

    /**
     * Возвращает список строковых значений ключевых полей
     */
    public List<String> getRefFieldKeyValues(String path) {
        // For each key path of the referenced object, looks up path + "." + key in the cached
        // paths. A null value contributes "", but one missing key makes the whole result null, so
        // callers can tell "not loaded" from "blank".
        List<String> result = new ArrayList<>();
        boolean noPaths = false;
        ObjectSchema referredObject = objectSchema.getFieldByPath(path).getRefObject(getOffset(path));

        if (referredObject != null) {
            for (String key : referredObject.getKeyPaths(getOffset(path))) {
                String keyPath = path + "." + key;
                if (!paths.containsKey(keyPath)) {
                    noPaths = true;
                    break;
                }
                Object value = paths.get(keyPath);
                result.add(value != null ? value.toString() : "");
            }
        }

        return noPaths ? null : result;
    }

    public void removeDocumentListener(MyDocumentListener listener) {
        listeners.remove(listener);
    }

    /**
     * For a reference with a selector field that exists in the schema, returns the selector's int
     * value; otherwise, or when the selector is unset, returns 0, which the schema methods take as
     * the first target.
     */
    public int getOffset(String path) {
        int offset = 0;

        if (objectSchema.getFieldByPath(path) != null && objectSchema.getFieldByPath(path).isReference()) {
            String selector = objectSchema.getFieldByPath(path).getSelector();
            if (selector != null && objectSchema.hasFieldByPath(selector)) {
                offset = fields.get(selector) == null ? 0 : getInt(selector);
            }
        }
        return offset;
    }

    public ObjectSchema getObjectSchema() {
        return objectSchema;
    }

    public ObjectView getObjectView() {
        return objectView;
    }

    public Collection<DocumentList> getTableList() {
        return tables.values();
    }

    /**
     * Возвращает признак пустого значения указанного поля
     */
    public boolean isEmptyField(String path) {
        // Only own fields are checked, using the pointer part of a selector path. Null, "", zero
        // Integer/Byte/Short and a BigDecimal equal to zero by compareTo (so 0.00 too) count as
        // empty. Any other non-null value, such as a Date or the "N" stored for false, counts as
        // filled.
        boolean isEmptyField = true;
        // Если путь множественный и содержит указатель, выделяем последнее не пустое значение
        String fieldPath = PathUtils.containsSelector(path)
                ? PathUtils.pointer(path) : path;
        Object obj = fields.get(fieldPath);
        if (obj != null) {
            if (obj instanceof String) {
                isEmptyField = "".equals(obj);
            } else if (obj instanceof Integer) {
                isEmptyField = ((Integer) obj) == 0;
            } else if (obj instanceof Byte) {
                isEmptyField = ((Byte) obj) == 0;
            } else if (obj instanceof Short) {
                isEmptyField = ((Short) obj) == 0;
            } else if (obj instanceof BigDecimal) {
                isEmptyField = ((BigDecimal) obj).compareTo(BigDecimal.ZERO) == 0;
            } else isEmptyField = false;
        }
        return isEmptyField;
    }

    // Кэш собственных путей документа

    private Set<String> ownPaths = null;

    /**
     * Computed once from the schema and view and then reused; setObjectSchema and setObjectView do
     * not reset the cache.
     */
    public Set<String> getOwnPaths() {
        Set<String> paths;
        if (ownPaths != null)
            paths = ownPaths;
        else {
            paths = SchemaUtils.getPaths(objectSchema, objectView);
            ownPaths = paths;
        }
        return paths;
    }

    /**
     * Устанавливает значение пути
     */
    public void setPathValue(String path, Object value) {
        paths.put(path, value);
    }

    /**
     * Определяет, что указанный объект соответствует данному
     * объекту. Для соответствия необходимо, чтобы все поля совпадали
     * внутри себя, за исключением ссылочных полей указывающих на глобальные
     * объекты, в которых необходимо сравнение идентификаторов
     */
    public boolean equalsAsDocument(Object obj) {
        // Compares only the fields present in this document, so it is not symmetric. Plain fields
        // other than id must match, with dates compared by millisecond time and empty here
        // requiring empty there. Reference fields are compared only when they point to a global
        // object, by id; other references are ignored. It stops at the first mismatch.
        boolean equal = true;
        if (!(obj instanceof Document)) {
            equal = false;
        } else {
            Document document = (Document) obj;
            for (Object o : fields.keySet()) {
                String field = (String) o;
                FieldSchema fieldSchema = objectSchema.getFieldByPath(field);
                if (fieldSchema == null) {
                    continue;
                }
                if (!fieldSchema.isReference()) {
                    if ("id".equals(field)) {
                        continue;
                    }
                    if (notEmptyField(field)) {
                        Object value = fields.get(field);
                        if (value instanceof Date && document.getValue(field) instanceof Date) {
                            equal = ((Date) value).getTime() == ((Date) document.getValue(field)).getTime();
                        } else {
                            // Uses equals, so the same number held in different boxed types, such
                            // as Integer and Short, counts as different.
                            equal = value.equals(document.getValue(field));
                        }
                    } else {
                        equal = !document.notEmptyField(field);
                    }
                } else {
                    String target = fieldSchema.getName();
                    ObjectSchema schema = fieldSchema.getRefObject(getOffset(target));
                    if (schema.isGlobal()) {
                        equal = getInt(field) == document.getInt(field);
                    }
                }
                if (!equal) {
                    break;
                }
            }
        }
        return equal;
    }

    public void setObjectSchema(ObjectSchema objectSchema) {
        // Changing the schema also replaces the view from the Schema registry and rebuilds the
        // tables, so existing child rows are dropped.
        this.objectSchema = objectSchema;
        this.objectView = Schema.view.get(objectSchema);
        initTables();
    }

    /**
     * Устанавливает вид создаваемого документа;
     * если же устанавливаемый вид не обновляется (или не используется вообще),
     * то следует передать значение null, иными словами, если подразумевается
     * непостоянный вид документа или его отсутствие, то параметр - null;
     *
     * @param objectView вид документа или null
     */
    public void setObjectView(ObjectView objectView) {
        this.objectView = objectView;
    }

    /**
     * Stores the key with a null value, so hasParam becomes true while getParam still returns
     * null.
     */
    public void setParam(String key) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put(key, null);
    }

    public void setParam(String key, Object value) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put(key, value);
    }

    public boolean hasParam(String key) {
        return params != null && params.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getParam(String key) {
        T result = null;
        if (params != null) {
            result = (T) params.get(key);
        }
        return result;
    }

    public ObjectSchema getOffsetObject(String path) {
        // The field at path must exist in the schema, because its result is used without a null
        // check.
        return objectSchema.getFieldByPath(path).getRefObject(getOffset(path));
    }

    @Override
    public Iterator<DocumentList> iterator() {
        return getTableList().iterator();
    }

    /**
     * True only for documents without sub-objects whose schema fields are all id, author,
     * input_datetime or references. Every non-parent reference must hold the same id in both
     * documents. A multi-target reference must also have a non-null selector with equal values.
     * Any document with sub-objects returns false.
     */
    public boolean equalsAsTransitional(Document document) {
        boolean res = true;
        if (!objectSchema.hasSubObjects()) {
            for (Object o : objectSchema.getFields()) {
                FieldSchema field = (FieldSchema) o;
                // Кроме служебных полей допускаются только ссылочные
                if (!"id".equals(field.getName()) && !"author".equals(field.getName()) &&
                        !"input_datetime".equals(field.getName()) && !field.isReference()) {
                    res = false;
                    break;
                }
                if (field.isReference() && !field.isRefToParent()) {
                    if (!(document.getInt(field.getName()) == getInt(field.getName()) &&
                            (field.getRefCount() <= 1 || field.getSelector() != null && document.getInt(field.getSelector()) == getInt(field.getSelector())))) {
                        res = false;
                        break;
                    }
                }
            }
        } else {
            res = false;
        }
        return res;
    }

    /**
     * Turns the whole tree into unsaved records: ids become 0 and every field is flagged as
     * updated so a later save inserts them as new rows; children are detached the same way.
     */
    public void detach() {
        setID(0);
        markAllFieldsAsUpdated();
        for (DocumentList documentList : this) {
            for (Document document : documentList) {
                document.detach();
            }
        }
    }

    public void setClonedInstance(Document document) {
        clonedInstance = document;
    }

    /**
     * Reads updatedFields, which holds fields flagged for saving, not the changedFields set used
     * by the changelog.
     */
    public boolean isFieldChanged(String field) {
        return updatedFields.contains(field);
    }

    public void addDependentDocuments(Collection<Document> collection) {
        // Dependent documents are appended without duplicate checks, and commit and rollback visit
        // each entry.
        if (dependentDocuments == null) {
            dependentDocuments = new ArrayList<>();
        }
        dependentDocuments.addAll(collection);
    }

    public List<Document> getDependentDocuments() {
        return dependentDocuments;
    }

    /**
     * Устанавливает значение и порождает событие,
     * если поле <b>path</b> пустое
     */
    public void setValueAndFireIfEmpty(String path, Object value) {
        // Both the write and the event happen only when isEmptyField holds, so an existing value
        // is never overwritten.
        if (isEmptyField(path)) {
            setValueAndMark(path, value);
            fireFieldUpdated(path);
        }
    }

    /**
     * Устанавливает значение, помечает его как обновленное и порождает событие
     */
    public void setValueMarkAndFire(String path, Object value) {
        // Unlike setValueAndFire, the field is marked and the event fires even when the new value
        // equals the stored one.
        setValueAndMark(path, value);
        fireFieldUpdated(path);
    }

    /**
     * Помечает поле как обновленное, если оно таковым не является.
     *
     * @param fieldName имя поля
     */
    public void touchField(String fieldName) {
        // Flags a field for saving without changing its value or recording a change for the
        // changelog.
        if (!isFieldChanged(fieldName)) {
            updatedFields.add(fieldName);
        }
    }

    /**
     * Возвращает признак изменени - наличие обновленных полей
     */
    public boolean isChanged() {
        // True once any field is flagged for saving, including fields flagged only by touchField
        // or markAllFieldsAsUpdated.
        return !updatedFields.isEmpty();
    }

    public void updatePaths(Conn conn, String... paths) throws SQLException {
        updatePaths(Arrays.asList(paths), conn);
    }

    /**
     * Paths are grouped by their first node so each source field costs one query, e.g.
     * "client.name" and "client.code" share a single select.
     */
    public void updatePaths(Collection<String> paths, Conn conn) throws SQLException {
        // Ужимание запросов: сделаем группировку путей по первому столбцу.
        Map<String, List<String>> sourceFieldToManyPaths = new HashMap<>();
        for (String path : paths) {
            String field = PathUtils.firstNode(path);
            List<String> tmpPaths = sourceFieldToManyPaths.get(field);
            if (tmpPaths == null) {
                tmpPaths = new ArrayList<>();
                sourceFieldToManyPaths.put(field, tmpPaths);
            }
            tmpPaths.add(path);
        }
        for (List<String> value : sourceFieldToManyPaths.values()) {
            updateOneSourcePaths(value, conn);
        }
    }

    /**
     * Loads the paths of one source field from the referenced row. Only the first path is checked
     * for being single-node. A source that is not a reference field, or is not in the schema,
     * raises RuntimeException. With id 0 and an auto-increment target there is no row to read.
     * When no row matches, existing values stay.
     */
    private void updateOneSourcePaths(List<String> paths, Conn conn) throws SQLException {
        if (paths.size() == 0) {
            return;
        }
        String firstPath = paths.get(0);
        if (PathUtils.isSingleNode(firstPath)) {
            // Односоставные пути не обновляются.
            return;
        }
        String selectedField = PathUtils.firstNode(firstPath);
        if (!getObjectSchema().hasField(selectedField)) {
            throw new RuntimeException(
                    "Wrong path to update: source field " + selectedField +
                            " is not found."
            );
        }
        if (!getObjectSchema().getField(selectedField).isReference()) {
            throw new RuntimeException(
                    "Wrong path to update: source field " + selectedField +
                            " is not reference."
            );
        }
        int offset = 0;
        // When the field node carries a selector, the target's offset comes from that selector
        // instead of the record's selector field.
        if (PathUtils.containsSelector(selectedField)) {
            offset = getObjectSchema().getField(selectedField).getOffset(
                    PathUtils.selector(selectedField)
            );
        }
        ObjectSchema refObject = getObjectSchema().getField(selectedField).getRefObject(offset);
        int id = getInt(selectedField);
        if (id == 0 && refObject.hasAutoIncrementID()) {
            // Ссылка не заполнена - выбирать нечего.
            return;
        }

        OldSQLSelectBuilder selectBuilder = new OldSQLSelectBuilder(refObject, conn);
        for (String path : paths) {
            // The first node is dropped because the query runs against the referenced table
            // itself.
            selectBuilder.select(PathUtils.subpathWithoutFirst(path));
        }
        selectBuilder.condition("id", id);
        common.db.impl.ResultSet rs = new common.db.impl.ResultSet(selectBuilder);
        if (rs.next()) {
            int column = 1;
            for (String path : paths) {
                // Columns come back in the order the paths were selected, so a running counter
                // pairs each value with its path.
                setPathValue(path, rs.getObject(column++));
            }
        }
    }

    /**
     * Клонирует данный объект не как часть других, а как отдельный
     * клон документа целиком, со всеми вложенными объектами.
     */
    public Document realClone() {
        // Unlike clone, child tables are cloned through realClone instead of shared. Fields go
        // through changeField, so each appears in changedFields with an initial null. wasNew keeps
        // its default of true and params are not copied.
        Document clone = new Document(objectSchema);
        clone.objectView = objectView;
        clone.id = id;
        // -- Поля
        for (String fieldName : fields.keySet()) {
            clone.changeField(fieldName, fields.get(fieldName));
        }
        // -- Таблицы
        for (String tableName : tables.keySet()) {
            clone.tables.put(tableName, tables.get(tableName).realClone());
        }
        // -- Обновленные поля
        clone.updatedFields.addAll(updatedFields);
        // -- Пути
        clone.paths.putAll(paths);

        clone.clonedInstance = this;
        return clone;
    }

    /**
     * Получение файла из поля fieldName и записать его в поток outputStream
     *
     * @param fieldName    Имя поля
     * @param outputStream Поток, в который записывается содержимое файла
     * @param conn         соединение с базой данных
     * @return Возвращает true, если данные были прочитаны из базы данных;
     * false, если данные не были получены, например, по причине
     * того, что это новый документ, или не был найден документ или поле,
     * или произошла ошибка при чтении из поля содержимого файла.
     */
    public boolean getFile(String fieldName, OutputStream outputStream, Conn conn) {
        // Streams one binary column of this row into outputStream and closes both streams
        // afterwards, including the caller's. It returns true whenever the row is found, even if
        // the column is null. An IOException while copying leaves the result false. Multi-node
        // paths throw and new documents return false.
        if (PathUtils.isMultiNode(fieldName)) {
            throw new RuntimeException("Object paths are not supported by method Document.getInputStream().");
        }
        if (isNew()) {
            return false;
        }
        boolean result = false;

        OldSQLSelectBuilder selectBuilder = new OldSQLSelectBuilder(getName(), conn);
        selectBuilder.select(fieldName);
        selectBuilder.condition("id", id);
        InputStream inputStream = null;
        try {
            java.sql.ResultSet rs = conn.createStatement().executeQuery(selectBuilder.getStatement());
            if (rs.next()) {
                inputStream = rs.getBinaryStream(1);
                if (inputStream != null) {
                    int b = 0;
                    byte[] buffer = new byte[8092];
                    // InputStream.read returns -1 at end of stream, which ends the loop.
                    while ((b = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, b);
                    }
                }
                result = true;
            }
        } catch (SQLException e) {
            Log.write(e);
        } catch (IOException e1) {
            Log.write(e1);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.write(e);
            }
        }
        return result;
    }

    /**
     * Добавляет документ в свою таблицу
     */
    public void add(Document document) {
        // The child's object name picks the table, so the child must be a sub-object of this
        // schema or getTable returns null here.
        getTable(document.getObjectSchema().getName()).add(document);
    }

    public Collection<String> getUpdatedFields() {
        return updatedFields;
    }

    /**
     * Очищает все поля и таблицы объекта, рекурсивно;
     * по сути приводит объект в начальное состояние;
     * в основном используется для создания новых объектов
     */
    public void cleanUp() {
        // Resets the id, the fields and both change sets, recursively for children, then builds
        // fresh tables. initialValues, paths and params are not cleared.
        id = 0;
        fields.clear();
        updatedFields.clear();
        changedFields.clear();
        for (DocumentList list : tables.values()) {
            for (Document aList : list) {
                aList.cleanUp();
            }
        }
        initTables();
    }

    /**
     * Фиксирует транзакционный идентификатор документа,
     * его таблиц и зависимых документов
     */
    public void commit() {
        // Makes transactional ids permanent throughout the tree. A document in a table's removed
        // list is excluded from that list only when it is marked removed. Dependent documents are
        // committed as well.
        usingTransactionalID = false;
        // tables
        for (DocumentList list : tables.values()) {
            for (Document document : list) {
                document.commit();
            }
            for (Document document : list.getRemovedDocuments()) {
                if (document.isRemoved()) {
                    list.excludeFromRemoved(document);
                }
            }
        }
        // зависимые документы
        if (dependentDocuments != null) {
            for (Document dependentDocument : dependentDocuments) {
                dependentDocument.commit();
            }
        }
    }

    /**
     * Выполняет откат операций над объектом
     */
    public void rollback() {
        // если используем транзакционный идентификатор, то обнуляем его
        if (usingTransactionalID) {
            // The id field is dropped along with the id, so the document reads as new again; this
            // applies to each child and dependent that used a transactional id.
            setID(0);
            if (fields.containsKey("id")) {
                fields.remove("id");
            }
            usingTransactionalID = false;
        }
        // таблицы
        for (DocumentList documentList : tables.values()) {
            for (Document aDocument : documentList) {
                aDocument.rollback();
            }
        }
        // зависимые документы
        if (dependentDocuments != null) {
            for (Document dependentDocument : dependentDocuments) {
                dependentDocument.rollback();
            }
        }
    }

    /**
     * Возвращает признак "документ удален" (исключен из списка документов)
     */
    public boolean isRemoved() {
        return removed;
    }

    /**
     * Устанавливает признак "документ удален" (исключен из списка документов)
     */
    public void markAsRemoved() {
        // Only sets the flag; commit uses it to decide which documents leave a table's removed
        // list.
        removed = true;
    }

    public void removeParam(String key) {
        if (params != null) {
            params.remove(key);
        }
    }

    /**
     * Prints fields and paths to standard output, then recurses through child rows in table order.
     */
    public void print() {
        System.out.println("OBJECT: " + getName());
        System.out.println("FIELDS:");
        for (String k : fields.keySet()) {
            System.out.println("  " + k + " -> " + getValue(k));
        }
        System.out.println("PATHS:");
        for (String k : paths.keySet()) {
            System.out.println("  " + k + " -> " + paths.get(k));
        }
        for (DocumentList documentList : this) {
            for (Document document : documentList.getDocuments()) {
                document.print();
            }
        }
        System.out.println("END OF " + getName());
    }

    /**
     * Возвращает был ли документ новым (id=0) до последнего сохранения
     */
    public boolean wasNew() {
        // Refreshed by every save, so after an insert it stays true until the next save of the
        // then-saved record.
        return wasNew;
    }

    /**
     * Предназначено для установки идентификатора документа при загрузке из БД
     * Изменение идентификатора переводит документ в загруженные, сравнительно
     * недавно, что сказывается на некоторых внутренних механизмах.
     */
    public void setLoadedId(int id) {
        // Unlike setID, also sets wasNew to false, marking the record as already persisted.
        this.id = id;
        wasNew = false;
    }

    public ChangelogSession getChangelogSession() {
        return changelogSession;
    }

    /**
     * Возвращает значение данного объекта
     */
    @Override
    public Object getValue(String path) {
        // Reads only own fields; a selector path is reduced to its pointer part and any multi-node
        // path returns null, which getPathValue handles instead.
        Object result = null;
        if (PathUtils.isSingleNode(path)) {
            String fieldPath = PathUtils.containsSelector(path)
                    ? PathUtils.pointer(path) : path;
            result = fields.get(fieldPath);
        }
        return result;
    }

    public Object getPathValue(String path) {
        Object result = null;
        if (PathUtils.isSingleNode(path)) {
            // A single-node name found in fields wins over a cached path with the same key;
            // otherwise the path cache is used.
            result = fields.containsKey(path) ? getValue(path) : paths.get(path);
        } else {
            result = paths.get(path);
        }
        return result;
    }

    /**
     * Возвращает таблицу с данным именем
     */
    public DocumentList getTable(String tableName) {
        return tables.get(tableName);
    }

    /**
     * Возвращает строковое значение объекта
     */
    @Override
    public String getString(String path) {
        // Dates are formatted through DateFormat, other values use toString, and null becomes "".
        Object value = PathUtils.isSingleNode(path)
                ? getValue(path) : getPathValue(path);
        if (value instanceof Date)
            value = DateFormat.formatDate((Date) value);
        return value != null ? value.toString() : "";
    }

    // TODO GETTIME Метод должен возвращать общеизвестное время, а не строку
    public String getTime(String path) {
        // Normalises to eight characters: "09:30" becomes "09:30:00", an eight-character string is
        // returned as is, and any other length becomes "00:00:00".
        String time = getString(path);
        if (time.length() == 8)
            return time;
        if (time.length() == 5)
            return time + ":00";
        return "00:00:00";
    }

    /**
     * Возвращает целочисленное значение объекта
     */
    @Override
    public int getInt(String path) {
        // Single-node paths read 0 when the field is empty, while multi-node paths are converted
        // straight from the path cache.
        int value = 0;
        if (PathUtils.isSingleNode(path)) {
            if (notEmptyField(path)) {
                value = convertToInt(getValue(path));
            }
        } else {
            value = convertToInt(getPathValue(path));
        }
        return value;
    }

    // TODO GETINT Метод getInt(String path)
    // можно упразднить посредством исключения на попытку чтения пустого значения.
    // Наличие целочисленных методов принципиально не нужно, если идет работа с полями.
    // Где не нужно будет их проинтерпретировать в null (или +-MAX_VALUE) вернеть 0.
    public static int convertToInt(Object value) {
        // Integer, Byte, Short and numeric strings convert, e.g. "42" gives 42. "4.2", Long,
        // BigDecimal and null all give 0.
        int res = 0;
        if (value instanceof Integer) {
            res = (Integer) value;
        } else if (value instanceof Byte) {
            res = (Byte) value;
        } else if (value instanceof Short) {
            res = (Short) value;
        } else if (value instanceof String) {
            try {
                res = Integer.parseInt((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return res;
    }

    /**
     * Возвращает логическое значение поля
     */
    @Override
    public boolean getBoolean(String path) {
        // The own field is checked first; only when it is null is the cached path used. Either
        // way, true means "Y" or Boolean.TRUE.
        Object value = getValue(path);
        if (value != null) {
            return extractBoolean(value);
        }
        value = getPathValue(path);
        return value != null && extractBoolean(value);
    }

    private boolean extractBoolean(Object value) {
        return "Y".equals(value) || value instanceof Boolean && (boolean) value;
    }

    /**
     * Возвращает значение поля или пути как java-дату
     *
     * @param path - путь к дате
     */
    @Override
    public Date getJavaDate(String path) {
        // Own fields accept only java.util.Date, while path values may also be common.date.Date,
        // which is unwrapped through getDate().
        Date date = null;
        if (PathUtils.isSingleNode(path)) {
            Object value = getValue(path);
            if (value instanceof Date) {
                date = (Date) value;
            }
        } else {
            Object pathValue = getPathValue(path);
            if (pathValue instanceof Date) {
                date = (Date) pathValue;
            } else if (pathValue instanceof common.date.Date) {
                date = ((common.date.Date) pathValue).getDate();
            }
        }
        return date;
    }

    /**
     * Возвращает значение точное значение
     */
    public BigDecimal getBigDecimal(String path) {
        // Integer, Short and Byte are widened into BigDecimal and Money is converted. Null stays
        // null, and any other non-BigDecimal type such as String throws ClassCastException on the
        // final cast.
        Object obj = getValue(path);
        if (obj instanceof Integer) {
            // Преобразовываем целые значения в точные
            int value = (Integer) obj;
            obj = new BigDecimal(value);
        } else if (obj instanceof Short) {
            int value = (Short) obj;
            obj = new BigDecimal(value);
        } else if (obj instanceof Byte) {
            int value = (Byte) obj;
            obj = new BigDecimal(value);
        } else if (obj instanceof Money) {
            obj = ((Money) obj).toBigDecimal();
        }
        return (BigDecimal) obj;
    }

    /**
     * Возвращает значение денежного эквивалента
     */
    public Money getMoney(String path) {
        // Only Integer, Money and BigDecimal are converted; null and any other type, Short
        // included, give Money.ZERO.
        Object obj = getValue(path);
        if (obj instanceof Integer) {
            return Money.valueOf(((Integer) obj).intValue());
        } else if (obj instanceof Money) {
            return (Money) obj;
        } else if (obj instanceof BigDecimal) {
            return Money.valueOf((BigDecimal) obj);
        }
        return Money.ZERO;
    }

    /**
     * Возвращает значение валюты
     */
    public BigDecimal getCurrency(String path) {
        // Turns a null from getBigDecimal into BigDecimal.ZERO; the value is read twice when
        // non-null.
        return getBigDecimal(path) == null ? BigDecimal.ZERO : getBigDecimal(path);
    }

    /**
     * Устанавливает значение для поля path
     */
    public void setValueAndMark(String path, Object value) {
        // Always marks the field for saving, whether or not the value differs.
        internalSetValueAndMark(path, value, true);
    }

    /**
     * Устанавливает значение для поля path и
     * помечает его как измененное
     *
     * @param path  строка поля в дереве полей и ссылок
     * @param value устанавливаемое значение
     */
    public void setValue(String path, Object value) {
        // OptDate is unwrapped to a java date first. The write, which also marks the field,
        // happens only when the value differs from the current one, and no document event fires.
        if (value instanceof OptDate) {
            value = ((OptDate) value).toJavaDate();
        }
        setValueAndFireIfChanged(path, value, false);
    }

    /**
     * Установить дату и пометить поле изменённым.
     */
    public void setValue(String path, common.date.Date value) {
        // A null date is ignored, so the field keeps its old value instead of being cleared.
        if (value != null) {
            setValue(path, value.getDate());
        }
    }

    /**
     * Устанавливает значение value для пустого поля path
     */
    public void setValueIfEmpty(String path, Object value) {
        // Uses the same emptiness rules as isEmptyField, so a stored 0 or "" counts as empty and
        // is replaced.
        if (isEmptyField(path)) {
            setValue(path, value);
        }
    }

    /**
     * Устанавливает значение для поля path
     */
    public void setValueAndFire(String path, Object value) {
        setValueAndFireIfChanged(path, value, true);
    }

    private void setValueAndFireIfChanged(String path, Object value, boolean fire) {
        // The raw incoming value is compared before internalSetValueAndMark converts HasId values
        // and booleans.
        Object currentValue = getValue(path);
        if (Util.notEqual(value, currentValue)) {
            setValueAndMark(path, value);
            if (fire) {
                fireFieldUpdated(path);
            }
        }
    }

    /**
     * Устанавливает значение и не помечает его как обновленное
     *
     * @param path  строка поля в дереве полей и ссылок
     * @param value устанавливаемое значение
     */
    public void setTransientValue(String path, Object value) {
        // Stores the value without marking it updated or recording a change, though field
        // listeners and selector pruning still run.
        internalSetValueAndMark(path, value, false);
    }

    public void addDocumentListener(MyDocumentListener listener) {
        // Duplicate registrations are ignored, so each listener receives an event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void fireAllFieldsChanged() {
        // Перебирается копия списка полей, так как обработчики могут изменять поля.
        for (String path : new ArrayList<>(fields.keySet())) {
            fireFieldUpdated(path, fields.get(path));
            // Обновление виртуальных полей
            updateVirtualFields(path);
        }
    }

    /**
     * Помечает все поля как обновленные.
     */
    public void markAllFieldsAsUpdated() {
        // Flags every field present, so the saver writes them all; fields with no entry are not
        // included.
        updatedFields.addAll(fields.keySet());
    }

    public void fireFieldChanged(Object source, String path, Object value) {
        // A separate DocumentEvent is built for each listener, carrying the given source, path and
        // value.
        for (MyDocumentListener listener : listeners) {
            listener.fieldChanged(new DocumentEvent(source, path, value));
        }
    }

    public void fireFieldUpdated(String path, Object value) {
        fireFieldChanged(this, path, value);
    }

    public void fireFieldUpdated(String path) {
        // The current value is read through getValue, so a multi-node path is sent as null.
        fireFieldUpdated(path, getValue(path));
    }

    /**
     * Определяет, что поле не пустое
     */
    public boolean notEmptyField(String path) {
        return !isEmptyField(path);
    }

    public void addFieldListener(DocumentFieldListener listener) {
        // Created on first use; unlike document listeners, the same field listener can be added
        // more than once and is then called once per registration.
        if (fieldListeners == null) {
            fieldListeners = new ArrayList<>();
        }
        fieldListeners.add(listener);
    }

    /**
     * Изменяет значение поля.
     * Метод помещён сюда для точки контроля всех изменений value.
     *
     * @param fieldName имя поля
     * @param value     новое значение поля
     */
    protected void changeField(String fieldName, Object value) {
        // Records the value from before the first change since the last commit, and later changes
        // keep that first value. E.g. 1, then 2, then 3 keeps initial 1. Setting the field back to
        // 1 leaves it in changedFields, but getChangedValues then omits it.
        final Object oldValue = fields.get(fieldName);
        fields.put(fieldName, value);

        if (!Util.equalValues(oldValue, value)) {
            changedFields.add(fieldName);
            if (initialValues == null || !initialValues.containsKey(fieldName)) {
                if (initialValues == null) {
                    initialValues = Maps.newHashMap();
                }
                initialValues.put(fieldName, oldValue);
            }
        }
    }

    public Map<String, Object> getChangedValues() {
        // Returns only fields whose current value differs from the recorded initial value;
        // initialValues is non-null here because changeField creates it before adding any name.
        if (changedFields.isEmpty()) {
            return Collections.emptyMap();
        } else {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(changedFields.size());
            for (String fieldName : changedFields) {
                Object initial = initialValues.get(fieldName);
                Object current = fields.get(fieldName);
                if (!Util.equalValues(initial, current)) {
                    map.put(fieldName, current);
                }
            }
            return map;
        }
    }

    public void commitChangedValues() {
        // Moves the baseline forward so the next getChangedValues reports only edits made after
        // this call.
        for (String fieldName : changedFields) {
            initialValues.put(fieldName, fields.get(fieldName));
        }
        changedFields.clear();
    }

    public void load(int id, Conn conn) throws SQLException {
        // Unlike oldLoad, this path neither sets the loading flag nor passes additional paths nor
        // fires field events here.
        new DocumentLoader(conn).load(this, id);
    }

    public void copyFrom(Document source, String... fields) {
        // Each field goes through setValue, so only values that differ are written and marked, and
        // no events fire.
        for (String field : fields) {
            setValue(field, source.getValue(field));
        }
    }

    /**
     * Returns null for null and for any type other than Integer, Byte, Short or HasId, numeric
     * strings included.
     */
    public static Integer extractIntValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof Byte) {
            return ((Byte) value).intValue();
        }
        if (value instanceof Short) {
            return ((Short) value).intValue();
        }
        if (value instanceof HasId) {
            return ((HasId) value).getId();
        }
        return null;
    }

    public void disableChangelog() {
        // Nothing in this class clears the flag again, so every later save skips the changelog.
        this.changelogDisabled = true;
    }

    public Datetime getDatetime(String path) {
        // A Datetime is returned as is, a java.util.Date is wrapped, and anything else, null
        // included, gives null.
        Object value = getValue(path);
        if (value instanceof Datetime) {
            return (Datetime) value;
        }
        if (value instanceof Date) {
            return new Datetime((Date) value);
        }
        return null;
    }

    /**
     * Returns optional value of a date field.
     */
    public Optional<common.date.Date> getDateOpt(String path) {
        // Empty when getJavaDate finds no date, including when the value is a common.date.Date
        // held in an own field.
        Date date = getJavaDate(path);
        return date == null ? Optional.empty() : Optional.of(common.date.Date.of(date));
    }

    public Optional<common.date.Date> getDate(String path) {
        java.util.Date value = getJavaDate(path);
        return value == null ? Optional.<common.date.Date>empty() : Optional.of(common.date.Date.of(value));
    }

    public Option<common.date.Date> getDateOption(String path) {
        // Same lookup as getDate, returned as Option.undef instead of Optional.empty when absent.
        java.util.Date value = getJavaDate(path);
        return value == null ? Option.<common.date.Date>undef() : Option.of(common.date.Date.of(value));
    }

    public void resetToNew() {
        // Unlike rollback, which removes the id field, this stores 0 in it, so the id column is
        // written as a plain field on the next save.
        setID(0);
        fields.put("id", 0);
    }

    public void addAll(Collection<Document> documents) {
        // The table is chosen from the first document's object name, so every document in the
        // collection must belong to that same sub-object.
        if (!documents.isEmpty()) {
            getTable(documents.iterator().next().getName()).addAll(documents);
        }
    }

    public OptDate getOptDate(String path) {
        // A missing date is passed on as null to DateUtils.objToLocalDate and OptDate.optDate.
        return OptDate.optDate(DateUtils.objToLocalDate(getJavaDate(path)));
    }
}
