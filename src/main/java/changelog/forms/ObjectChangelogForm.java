/*
 * Shows the full change history of one object. The upper table lists each changelog entry (type,
 * time, user, role, host, ip, database), newest first. The lower table shows the field values
 * recorded for the selected entry. init defines the columns and reads the object name, id and an
 * optional label provider from the form context. formOpened then runs load before attachListeners,
 * so the first row can be selected once rows exist. load reads database names, changelog entries
 * and field values. It groups the values by changelog id in the fields multimap, which syncFields
 * reads on each selection change.
 */
package changelog.forms;

import changelog.ChangelogFieldType;
import changelog.ChangelogManager;
import changelog.ChangelogType;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import common.base.HasId;
import common.base.date.Datetime;
import common.db.Conn;
import common.db.SqlSelect;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;
import common.swing.component.table.MyTable;
import common.swing.component.table.Row;
import common.swing.form.FormBuilder;

import config.Schema;

import core.KernelApplication;

import forms.AbstractCustomForm;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.swing.JPanel;

import org.jdesktop.application.Application;

import util.Curr;
import util.Log;
import util.Messenger;
import util.datetime.DateFormat;
import util.sql.SQL;

import view.schema.FieldView;
import view.schema.ObjectView;

/** Диалог для вывода полной истории изменений указанного объекта.
 *
 */
public class ObjectChangelogForm extends AbstractCustomForm {
    /**
     * One row per changelog entry. Each row carries its changelog id as an invisible value, which
     * is the key into fields.
     */
    MyTable<Row> objectTable = MyTable.create();
    /**
     * Refilled by syncFields from fields for the currently selected entry.
     */
    MyTable<Row> fieldTable = MyTable.create();

    /** Имя класса (сущности) объекта. */
    private String object;

    /** Идентификатор объекта. */
    private int id;

    /** Доступ к логам изменения данных. */
    private ChangelogManager changelogManager;

    /** Описание схемы таблицы объекта, лог значений полей которого выводится. */
    private ObjectSchema objectSchema;

    /** Описание представления объекта, лог значений полей которого выводится. */
    private ObjectView objectView;

    /** Список изменений полей объекта. */
    private Multimap<Integer, FieldValue> fields = ArrayListMultimap.create();

    /** Индекс соответствия идентификатора к имени базы. */
    private Map<Integer, String> databaseIndex = Collections.emptyMap();

    /** Позволяет указать метод определения заголовков для полей. */
    private Optional<Function<String, String>> fieldLabelProvider = Optional.empty();

    public ObjectChangelogForm() {
        changelogManager = ((KernelApplication)Application.getInstance()).getChangelogManager();
    }

    @Override
    public int getMinWidth() {
        return 600;
    }

    @Override
    protected JPanel build() {
        FormBuilder builder = new FormBuilder("fill:default:grow");
        builder.panel(objectTable.getScrollPane());
        builder.panel(fieldTable.getScrollPane());
        builder.buttons(createCloseButton());
        return builder.getPanel();
    }

    @Override
    protected void init() {
        objectTable.createColumn("type", String.class, getText("column.type"));
        objectTable.createColumn("datetime", Datetime.class, getText("column.datetime"));
        objectTable.createColumn("user", String.class, getText("column.user"));
        objectTable.createColumn("role", String.class, getText("column.role"));
        objectTable.createColumn("host", String.class, getText("column.host"));
        objectTable.createColumn("ip", String.class, getText("column.ip"));
        objectTable.createColumn("database", String.class, getText("column.database"));
        objectTable.updateStructure();

        fieldTable.createColumn("name", String.class, getText("column.name"));
        fieldTable.createColumn("value", String.class, getText("column.value"));
        fieldTable.updateStructure();

        object = formContext.getStringParam("object");
        id = formContext.getIntParam("id");
        // An optional Function from field name to label. When present, loadFields uses a non-empty
        // result from it in place of the label from the object view, and for fields that have no
        // view label.
        if (formContext.containsParam("field-label-provider"))
            fieldLabelProvider = Optional.of((Function<String, String>) formContext.getParam("field-label-provider"));
        // The view may be null; loadFields checks for that before asking it for field labels.
        objectView = Schema.view.get(object);
        objectSchema = DataSchema.get(object);
    }

    @Override
    protected void formOpened() {
        // The order matters. attachListeners selects row 0 only if load has added rows, and that
        // selection triggers syncFields, which needs fields already filled.
        load();
        attachListeners();
    }

    /** Инициализация слушателей. */
    private void attachListeners() {
        // Each selection change rebuilds the field table for the newly selected entry.
        objectTable.getSelectionModel().addListSelectionListener(e -> syncFields());

        // Rows are sorted newest first, so selecting row 0 opens the form with the latest entry's
        // field values shown.
        if (objectTable.getRowCount() > 0)
            objectTable.getSelectionModel().setSelectionInterval(0, 0);
    }

    /** Перезаполнение таблицы измененных полей. */
    private void syncFields() {
        Row currentRow = objectTable.getCurrentRow();
        // Without a current row the field table is left as it is.
        if (currentRow == null)
            return;

        // Cleared first so values of the previously selected entry do not stay.
        fieldTable.clear();

        int changelogId = currentRow.getInvisibleInt("changelog");
        // Entries with no labelled field values leave the field table empty.
        if (fields.containsKey(changelogId))
            for (FieldValue fieldValue : fields.get(changelogId)) {
                Row row = fieldTable.addRow();
                row.setValue("name", fieldValue.field);
                row.setValue("value", fieldValue.value);
            }
    }

    private void load() {
        // The finally block restores the default cursor, even when loading fails.
        showWaitCursor();

        Conn changelogConn = Conn.createForChangelog();
        Conn mainConn = Conn.create();
        try {
            // The database index must be filled first, because loadChangelog calls getDatabaseName
            // for every row it adds.
            loadDatabaseIndex(mainConn);
            loadChangelog(mainConn, changelogConn);
            loadFields(mainConn, changelogConn);
        } catch (SQLException e) {
            Log.write(e);
            Messenger.error(e, this);
        } finally {
            showDefaultCursor();
            Conn.close(changelogConn);
            Conn.close(mainConn);
        }
    }

    /** Заполнение индекса баз. */
    private void loadDatabaseIndex(Conn mainConn) throws SQLException {
        SqlSelect select = new SqlSelect("databases", mainConn);
        select.select("id");
        select.select("name");
        // Builds the map from database id to name that getDatabaseName reads.
        databaseIndex = select.getIntToString();
    }

    /** Заполнение таблицы лога изменений объкта. */
    private void loadChangelog(Conn mainConn, Conn changelogConn) throws SQLException {
        Map<Integer, String> users = SQL.getIdNameMap("users", mainConn);
        Map<Integer, String> roles = SQL.getIdNameMap("roles", mainConn);

        SqlSelect select = new SqlSelect("changelog_objects", changelogConn, changelogManager.getDataSchema());
        select.select("type");
        select.select("changelog");
        select.select("changelog.datetime");
        select.select("changelog.user");
        select.select("changelog.role");
        select.select("changelog.host.name");
        select.select("changelog.ip.ip");
        select.select("changelog.database");
        select.condition("object.name", object);
        select.condition("object_id", id);
        // Descending order puts the newest entry in row 0, which attachListeners selects.
        select.orderByDesc("changelog.datetime");
        while (select.next()) {
            Row row = objectTable.addRow();
            ChangelogType changelogType = ChangelogType.get(select.getInt("type"));
            row.setValue("type", changelogType != null ? changelogType.toString() : "");
            row.setValue("datetime", select.getDatetime("changelog.datetime"));
            row.setValue("user", users.get(select.getInt("changelog.user")));
            row.setValue("role", roles.get(select.getInt("changelog.role")));
            row.setValue("host", select.getString("changelog.host.name"));
            row.setValue("ip", select.getString("changelog.ip.ip"));
            row.setValue("database", getDatabaseName(select.getInt("changelog.database")));
            // The changelog id is stored but not shown; syncFields uses it to look up this entry's
            // values in fields.
            row.setInvisibleValue("changelog", select.getInt("changelog"));
        }
    }

    /** Возвращает имя базы по идентификатору. */
    private String getDatabaseName(int dbId) {
        // An id absent from the index gives an empty string, so the database column never gets
        // null from here.
        return databaseIndex.containsKey(dbId) ?
                databaseIndex.get(dbId) : "";
    }

    /** Заполнение таблицы измененных полей для объекта. */
    private void loadFields(Conn mainConn, Conn changelogConn) throws SQLException {
        // Уникальный список типов полей.
        Set<ChangelogFieldType> fieldTypes = Sets.newHashSet();
        // Collects each distinct changelog field type among the object's fields, so each value
        // table is queried once even when many fields share a type. Fields whose type converts to
        // null are skipped.
        for (FieldSchema fs : DataSchema.get(object).getFields()) {
            ChangelogFieldType type = ChangelogFieldType.convert(fs.getType(), fs.getSubtype());
            if (type != null)
                fieldTypes.add(type);
        }

        // Выборка значений полей по каждому типу.
        for (ChangelogFieldType type: fieldTypes) {
            // One query per value table with no field-name condition, so values for all of the
            // object's fields of this type come back. The label check below then filters them.
            SqlSelect select = new SqlSelect(type.getTableName(), changelogConn, changelogManager.getDataSchema());
            select.select("changelog_object.changelog");
            select.select("changelog_object.type");
            select.select("field.name");
            select.select("value");
            // Reference values also need the offset, which unref passes to getRefObject to choose
            // the referenced schema.
            if (type == ChangelogFieldType.REFERENCE)
                select.select("offset");
            select.condition("changelog_object.object.name", object);
            select.condition("changelog_object.object_id", id);
            while (select.next()) {
                String fieldName = select.getString("field.name");
                // Поле и его значение отображаются только если для него указана метка. Либо в FieldView, либо через fieldLabelProvider.
                Optional<String> fieldLabel = Optional.empty();
                Optional<FieldView> fieldView = Optional.empty();
                // The first label source is the field's FieldView, which is also passed on so
                // getFieldValue can use its values class.
                if (objectView != null && objectView.hasField(fieldName)) {
                    fieldView = Optional.of(objectView.getField(fieldName));
                    fieldLabel = Optional.of(fieldView.get().getLabel());
                }
                // Позволяет передать метод для заполнения списка заголовков полей из нестандартного источника.
                if (fieldLabelProvider.isPresent()) {
                    // A non-empty result from the provider replaces the view label, and an empty
                    // one keeps it. For example, with view label "Name", a provider returning ""
                    // leaves "Name", while one returning "Title" gives "Title".
                    String newValue = fieldLabelProvider.get().apply(fieldName);
                    if (!newValue.isEmpty())
                        fieldLabel = Optional.of(newValue);
                }
                // A field with no label from either source is not shown at all.
                if (!fieldLabel.isPresent())
                    continue;

                Optional<String> fieldValue = getFieldValue(fieldName, type, select, fieldView, mainConn);
                // An empty Optional, for example a missing reference on an ADD entry or an
                // unmatched enum id, adds nothing for this field.
                if (fieldValue.isPresent()) {
                    FieldValue fv = new FieldValue(fieldLabel.get(), fieldValue.get());
                    // The multimap keeps every value per changelog id in query order, so one entry
                    // can list many fields.
                    fields.put(select.getInt("changelog_object.changelog"), fv);
                }
            }
        }
    }

    /** Приводит значение поля к строковому представлению. */
    private Optional<String> getFieldValue(String fieldName, ChangelogFieldType fieldType,
                                           SqlSelect select, Optional<FieldView> fieldView, Conn mainConn)
            throws SQLException {
        // Each branch either sets a display string or leaves the result empty, and an empty result
        // makes loadFields skip the field.
        Optional value = Optional.empty();
        ChangelogType typeChangelog = ChangelogType.get(select.getInt("changelog_object.type"));
        if (fieldType == ChangelogFieldType.REFERENCE) {
            int refId = select.getInt("value");
            // A zero reference id is treated as no reference. It is shown with the noref label for
            // every entry type except ADD, where nothing is shown.
            if (refId == 0) {
                if (typeChangelog != ChangelogType.ADD)
                    value = Optional.of(getText("label.noref"));
            } else {
                String refValue = unref(fieldName, refId, select.getInt("offset"), mainConn);
                // If unref gives an empty name, the id is shown instead; for example, refId 15
                // with an empty name is shown as "15".
                if ("".equals(refValue))
                    refValue = String.valueOf(refId);
                value = Optional.of(refValue);
            }
        }
        else if (fieldType == ChangelogFieldType.DATETIME) {
            // Date values go through getFormatDate, so a value without a time part shows only the
            // date.
            value = Optional.of(getFormatDate(select.getDatetime("value")));
        } else if (fieldType == ChangelogFieldType.CURRENCY) {
            // Currency values are formatted with Curr.format.
            value = Optional.of(Curr.format(select.getBigDecimal("value")));
        } else if (fieldView.isPresent() && fieldType == ChangelogFieldType.INT &&
                fieldView.get().hasValuesClass()) {
            // Из списка значений берется текстовое представление для соответствующего идентификатора.
            String valuesClass = fieldView.get().getValuesClass();
            // The stored int is matched against getId of the enum constants that implement HasId,
            // and the last match's toString is used. A class that is not an enum, or has no
            // matching constant, leaves the result empty. So does a class that cannot be found,
            // whose exception is only printed.
            int valueId = select.getInt("value");
            try {
                Class cls = Class.forName(valuesClass);
                if (cls.isEnum()) {
                    for (Object enumElement: cls.getEnumConstants()) {
                        if (enumElement instanceof HasId && ((HasId)enumElement).getId() == valueId)
                            value = Optional.of(enumElement.toString());
                    }
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // Other types are converted with String.valueOf, so a null value shows as the text
            // "null".
            value = Optional.of(String.valueOf(select.getObject("value")));
        }

        return value;
    }

    /** Возвращает метку к справочнику. */
    private String unref(String fieldName, int id, int offset, Conn conn) throws SQLException {
        // The offset chooses which referenced schema of the field to use.
        FieldSchema fieldSchema = objectSchema.getField(fieldName);
        ObjectSchema refSchema = fieldSchema.getRefObject(offset);
        // Only catalog schemas that have a name column are queried for the name by id. Any other
        // schema gives the id as text.
        if (refSchema.isCatalog() && refSchema.hasField("name")) {
            SqlSelect select = SqlSelect.create(
                    refSchema.getName(), "name", "id", id, conn);
            return select.getString("name");
        }
        return String.valueOf(id);
    }

    /**
     * A null date gives an empty string. A value whose hour, minute and second are all zero in the
     * default time zone uses the date format df, and any other value uses the date-time format
     * dtf. For example, 00:00:00 gives only the date, while 00:00:30 gives the date and the time.
     */
    private String getFormatDate(Date dt) {
        if (dt == null) return "";
        Calendar date = Calendar.getInstance();
        date.setTime(dt);
        String strDate;
        if (date.get(Calendar.HOUR_OF_DAY) == 0 && date.get(Calendar.MINUTE) == 0 && date.get(Calendar.SECOND) == 0) {
            strDate = DateFormat.df.format(dt);
        } else {
            strDate = DateFormat.dtf.format(dt);
        }

        return strDate;
    }
}
