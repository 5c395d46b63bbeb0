/*
 * Shows, in one table, every logged value of a single field of a single object, read from the
 * changelog database. The constructor takes the changelog manager from the running application.
 * build lays out the table above a close button. init defines seven columns and then calls load.
 * load reads the object name, field name and id from the form context and maps the field's schema
 * type to a changelog field type, whose table holds the values. It then adds one row per record in
 * ascending datetime order, turning user and role ids into names with maps read from the main
 * database.
 */
package changelog.forms;

import changelog.ChangelogFieldType;
import changelog.ChangelogManager;
import changelog.ChangelogType;

import common.base.date.Datetime;
import common.db.Conn;
import common.db.Databases;
import common.db.impl.ResultSet;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.swing.component.table.MyTable;
import common.swing.component.table.Row;
import common.swing.form.FormBuilder;

import core.KernelApplication;

import forms.AbstractCustomForm;

import java.sql.SQLException;
import java.util.Map;

import javax.swing.JPanel;

import org.jdesktop.application.Application;

import util.Log;
import util.Messenger;
import util.sql.OldSQLSelectBuilder;
import util.sql.SQL;

/** Логирование значений указанного поля.
 *
 */
public class FieldChangelogForm extends AbstractCustomForm {
    /**
     * Holds one row per logged value; init defines its columns before load adds the rows.
     */
    MyTable<Row> table = MyTable.create();
    private ChangelogManager changelogManager;

    public FieldChangelogForm() {
        changelogManager = ((KernelApplication)Application.getInstance()).getChangelogManager();
    }

    @Override
    public int getMinWidth() {
        return 600;
    }

    @Override
    protected JPanel build() {
        FormBuilder builder = new FormBuilder("fill:default:grow");
        builder.panel(table.getScrollPane());
        builder.buttons(createCloseButton());
        return builder.getPanel();
    }

    @Override
    protected void init() {
        table.createColumn("type", String.class, getText("column.type"));
        table.createColumn("value", String.class, getText("column.value"));
        table.createColumn("datetime", Datetime.class, getText("column.datetime"));
        table.createColumn("user", String.class, getText("column.user"));
        table.createColumn("role", String.class, getText("column.role"));
        table.createColumn("host", String.class, getText("column.host"));
        table.createColumn("ip", String.class, getText("column.ip"));
        // Applies the column definitions before load adds any rows.
        table.updateStructure();

        load();
    }

    private void load() {
        String objectName = formContext.getStringParam("object");
        String fieldName = formContext.getStringParam("field");
        int objectId = formContext.getIntParam("id");

        FieldSchema fieldSchema = DataSchema.get(objectName).getField(fieldName);
        // Fields whose type and subtype have no changelog counterpart convert to null. The form
        // then returns before opening any connection and shows an empty table.
        ChangelogFieldType type = ChangelogFieldType.convert(fieldSchema.getType(), fieldSchema.getSubtype());
        if (type == null)
            return;

        // Values come from the changelog database, and user and role names come from the main one.
        // The finally block closes both connections, even when a query fails.
        Conn changelogConn = Conn.create(Databases.Changelog);
        Conn mainConn = Conn.create();
        try {
            Map<Integer, String> users = SQL.getIdNameMap("users", mainConn);
            Map<Integer, String> roles = SQL.getIdNameMap("roles", mainConn);

            // Dotted paths walk references in the changelog data schema, starting from the value
            // table of this field type. The three conditions limit rows to this field name, object
            // name and object id.
            OldSQLSelectBuilder builder = new OldSQLSelectBuilder(type.getTableName(), changelogConn, changelogManager.getDataSchema());
            builder.select("value");
            builder.select("changelog_object.type");
            builder.select("changelog_object.changelog.datetime");
            builder.select("changelog_object.changelog.user");
            builder.select("changelog_object.changelog.role");
            builder.select("changelog_object.changelog.host.name");
            builder.select("changelog_object.changelog.ip.ip");
            builder.condition("field.name", fieldName);
            builder.condition("changelog_object.object.name", objectName);
            builder.condition("changelog_object.object_id", objectId);
            builder.orderBy("changelog_object.changelog.datetime");
            ResultSet rs = new ResultSet(builder);
            while (rs.next()) {
                // An unknown type code gives null, which the type column shows as an empty string.
                ChangelogType changelogType = ChangelogType.get(rs.getInt("changelog_object.type"));
                Row row = table.addRow();
                row.setValue("value", rs.getObject("value"));
                row.setValue("type", changelogType != null ? changelogType.toString() : "");
                row.setValue("datetime", rs.getDatetime("changelog_object.changelog.datetime"));
                // Ids missing from the users or roles map leave a null cell.
                row.setValue("user", users.get(rs.getInt("changelog_object.changelog.user")));
                row.setValue("role", roles.get(rs.getInt("changelog_object.changelog.role")));
                row.setValue("host", rs.getString("changelog_object.changelog.host.name"));
                row.setValue("ip", rs.getString("changelog_object.changelog.ip.ip"));
            }
        } catch (SQLException e) {
            // On an SQL failure the error is logged and shown to the user, and rows added before
            // it stay in the table.
            Log.write(e);
            Messenger.error(e, this);
        } finally {
            Conn.close(changelogConn);
            Conn.close(mainConn);
        }
    }
}
