/*
 * Swing form for choosing archived root documents and restoring them into the main database. init
 * fills the combo box with object types that have archived rows listed in backup_replacement_info.
 * Choosing a type runs update(), which loads those archived rows into the table. The restore
 * action passes the selected ids to DuplicateRestore, refreshes open catalog forms for that type
 * and reloads the table. Archive rows are read through short-lived archive connections, and
 * backup_replacement_info is always queried through the form's main connection.
 */
package core.duplicate;

import catalog.CatalogForm;
import catalog.CatalogTable;
import catalog.OldCatalogForm;

import com.google.common.collect.Lists;

import common.db.Conn;
import common.db.Databases;
import common.db.SqlSelect;
import common.db.impl.IdFilter;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;
import common.swing.component.combobox.MyCombobox;
import common.swing.form.FormBuilder;

import config.Schema;

import core.forms.AbstractForm;

import forms.AbstractCustomForm;
import forms.FormManager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.jdesktop.application.Action;

import util.Log;

import view.schema.FieldView;

@SuppressWarnings("serial")
public class DuplicatesRestoreForm extends AbstractCustomForm {

  /**
   * Holds the offered object types; each item shows its plural label and carries the schema name
   * used in queries.
   */
  private MyCombobox<BackupObject> objects = MyCombobox.create();
  private CatalogTable table = CatalogTable.create();
  private JButton runButton = createButton("restoreDuplicates");

  @Override
  public int getMinWidth() {
    return 800;
  }

  @Override
  protected JPanel build() {
    FormBuilder pb = new FormBuilder("fill:default:grow");
    pb.panel(table);
    pb.panel(createLabel("label.objects"), objects, messenger.getLabel(), FormBuilder.GLUE, runButton, createCloseButton());
    return pb.getPanel();
  }

  @Override
  protected void init() {
    objects.addAll(getBackupObjects());
    // update() runs on every item event, and Swing sends both a deselect and a select event when
    // the choice changes, so one change may reload the table twice.
    objects.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        update();
      }
    });
  }

  /**
   * Combo box item: object is the schema and table name, and label is the text that toString shows
   * in the list.
   */
  private static class BackupObject {
    public final String object;
    public final String label;

    public BackupObject(String object, String label) {
      super();
      this.object = object;
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  /**
   * A table is offered only if it exists in the archive, is known to both the data schema and the
   * view schema, is a root object and has archived rows listed in backup_replacement_info. An
   * SQLException is only logged, and whatever was collected so far is returned.
   */
  private Collection<BackupObject> getBackupObjects() {
    Collection<BackupObject> result = Lists.newArrayList();
    Conn archiveConn = null;
    try {
      archiveConn = Conn.createForArchive();
      for (String table : archiveConn.getExistentTables()) {
        if (DataSchema.self().hasObject(table) && Schema.view.hasObject(table)) {
          ObjectSchema backupTableSchema = DataSchema.get(table);
          // учитываем только корневые объекты
          if (backupTableSchema.isRoot() && hasBackupRows(table, archiveConn)) {
            // учитываем объекты, по которым есть записи в backup_replacement_info
            result.add(new BackupObject(table, Schema.view.get(table).getPluralName()));
          }
        }
      }
    }
    catch (SQLException e) {
      Log.write(e);
    }
    finally {
      Conn.close(archiveConn);
    }
    return result;
  }
  
  @Action
  public void update() {
    // With no selection the table is left as it is.
    if (objects.getSelected() == null) {
      return;
    }
    showWaitCursor();
    Conn archiveConn = null;
    try {
      archiveConn = Conn.create(Databases.Archive);
      // Cleared first so that a failed load leaves no rows of the previous type visible.
      table.clear();
      BackupObject object = objects.getSelected();
      Collection<Integer> ids = getObjectIdsInBackupInfo(object.object);
      if (ids.isEmpty()) {
        table.clear();
      }
      else {
        // The id filter limits the listing to archived rows whose ids appear in
        // backup_replacement_info.
        Collection filters = Lists.newArrayList();
        filters.add(IdFilter.of(ids));
        List<FieldView> fields = Lists.newArrayList();
        for (FieldView f : Schema.view.get(object.object).getFields()) {
          // Only the object's own fields become columns; foreign fields are skipped.
          if (f.isForeignField() == false) {
            fields.add(f);
          }
        }
        table.load(object.object, archiveConn, filters, fields);
      }
    }
    catch (SQLException e) {
      Log.write(e);
      showError("error.loading");
    }
    finally {
      Conn.close(archiveConn);
      showDefaultCursor();
    }
  }

  /**
   * Returns each archived id of the given type recorded in the main database's
   * backup_replacement_info.
   */
  private Collection<Integer> getObjectIdsInBackupInfo(String object) throws SQLException {
    SqlSelect sql = new SqlSelect("backup_replacement_info", conn());// важно именно то соединение, которое принадлежит основной БД
    sql.select("backup_document");
    sql.condition("backup_object", object);
    return sql.getIntList("backup_document");
  }

  @Action
  public void restoreDuplicates() {
    Collection<Integer> selectedIds = table.getSelectedIds();
    // With no rows selected, the user is only prompted and nothing is restored.
    if (selectedIds.isEmpty()) {
      messenger.showMessage("message.chooseObjects");
    }
    else {
      BackupObject object = objects.getSelected();
      if (object != null) {
        // DuplicateRestore reports its own errors and does not rethrow them, so the refresh steps
        // below run whether or not the restore succeeded.
        DuplicateRestore duplicateRestore = new DuplicateRestore(object.object, selectedIds, conn(), this);
        duplicateRestore.restore();
        updateOpenedCatalogForms(object.object);
        update();
      }
    }
  }

  /**
   * Reloads each open catalog form, new or old style, that shows the restored type; the old-style
   * form also clears its selection before reloading.
   */
  private void updateOpenedCatalogForms(String object) {
    for (AbstractForm form : FormManager.self().getOpenedForms()) {
      if (form instanceof CatalogForm) {
        CatalogForm catalogForm = (CatalogForm) form;
        if (object.equals(catalogForm.getObjectName())) {
          catalogForm.update();
        }
      }
      else if (form instanceof OldCatalogForm) {
        OldCatalogForm catalogForm = (OldCatalogForm) form;
        if (object.equals(catalogForm.getObjectName())) {
          catalogForm.getTF().clearSelection();
          catalogForm.update();
        }
      }
    }
  }
  
  /**
   * Reads all ids from the archive table, then asks the main database's backup_replacement_info
   * whether any of them is recorded for this type; an empty archive table returns false without
   * the second query.
   */
  private boolean hasBackupRows(String table, Conn archiveConn) throws SQLException {
    boolean result = false;
    SqlSelect sql = new SqlSelect(table, archiveConn);
    sql.select("id");
    List<Integer> ids = sql.getIntList("id");
    if (ids.size() > 0) {
      SqlSelect sql2 = new SqlSelect("backup_replacement_info", conn());// важно именно то соединение, которое принадлежит основной БД
      sql2.select("id");
      sql2.condition("backup_object", table);
      sql2.condition("backup_document", ids);
      result = !sql2.isEmpty();
    }
    return result;
  }
  
}
