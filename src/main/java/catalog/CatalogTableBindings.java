/*
 * Ties a CatalogTable to the forms of one object. The constructor points double-click at the edit
 * action and loads the rows. add opens a form with id 0, and edit opens the selected or first row
 * by its id, each passing this object in the FormContext. openedFormClosed reloads the whole
 * table, and SQL errors during loads are logged, not rethrown.
 */
package catalog;

import common.db.Conn;
import common.swing.Resources;
import common.swing.component.table.Row;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;
import forms.FormMode;
import forms.OpenedFormListener;

import java.sql.SQLException;

import org.jdesktop.application.Action;

import util.Log;

public class CatalogTableBindings implements OpenedFormListener {

  private final Conn conn;
  private final CatalogTable table;
  private final String object;

  public CatalogTableBindings(CatalogTable table, String object, Conn conn) {
    this.table = table;
    this.object = object;
    this.conn = conn;
    // Uses the same "edit" action resource as getEditAction, so a double-click acts like the edit
    // button.
    table.setDoubleClickAction(Resources.getAction("edit", this));

    try {
      update();
    } catch (SQLException e) {
      Log.write(e);
    }
  }

  @Override
  public void openedFormClosed(FormClosedEvent event) {
    try {
      update();
    } catch (SQLException e) {
      Log.write(e);
    }
  }

  private void update() throws SQLException {
    // Cleared first because CatalogTable.load appends rows.
    table.clear();
    table.load(object, conn);
  }


  @Action
  @SuppressWarnings("unused")
  public void add() {
    FormContext formContext = new FormContext(this, conn);
    FormManager.self().openForm(object, FormMode.FORM, 0, formContext);
  }

  @Action
  @SuppressWarnings("unused")
  public void edit() {

    Row currentItem = table.getSelectedItem();
    // With no selection the first row is edited; an empty table does nothing.
    if (currentItem == null) {
      if (table.getRowCount() > 0) {
        currentItem = table.getRow(0);
      } else {
        return;
      }
    }
    FormContext formContext = new FormContext(this, conn);
    int id = table.getId(currentItem);
    FormManager.self().openForm(object, FormMode.FORM, id, formContext);
  }

  public javax.swing.Action getAddAction() {
    return Resources.getAction("add", this);
  }

  public javax.swing.Action getEditAction() {
    return Resources.getAction("edit", this);
  }

}
