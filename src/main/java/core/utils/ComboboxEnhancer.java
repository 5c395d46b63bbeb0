/*
 * Binds a MyCombobox to forms opened by object name and to a Dao. The right-click menu from
 * ComboboxOps calls select, add and edit, which open forms with this object as listener; when such
 * a form closes, updateItem refreshes or reloads the combobox through loadItem and loadItems. The
 * connection supplier is called anew for each opened form and each load.
 */
package core.utils;

import common.base.HasId;
import common.db.Conn;
import common.swing.component.combobox.MyCombobox;

import dao.Dao;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;
import forms.OpenedFormListener;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Adds a context menu (select, add, edit, clear) to combobox and works with it.
 */
public class ComboboxEnhancer<T extends HasId> implements ComboboxOps<T>, OpenedFormListener {

    private final MyCombobox<T> combobox;
    private final String objectName;
    private final Supplier<Conn> conn;
    private final Dao<T> dao;

    public ComboboxEnhancer(MyCombobox<T> combobox, String objectName, Supplier<Conn> conn, Dao<T> dao) {
        this.combobox = combobox;
        this.objectName = objectName;
        this.conn = conn;
        this.dao = dao;
        installMenu(combobox);
    }

    public static <T extends HasId> MyCombobox<T> enhance(MyCombobox<T> combobox, String objectName, Dao<T> dao, Supplier<Conn> conn) {
        // The instance is not returned; the mouse listener added by installMenu keeps a reference
        // to it.
        new ComboboxEnhancer<>(combobox, objectName, conn, dao);
        return combobox;
    }

    public Optional<T> selected() {
        return combobox.selected();
    }

    @Override
    public void select() {
        FormManager.openSelectCatalog(objectName, this);
    }

    @Override
    public void add() {
        FormManager.open(objectName, new FormContext(this, conn.get()));
    }

    @Override
    public void edit(T obj) {
        var context = new FormContext(this, conn.get());
        FormManager.open(objectName, obj.getId(), context);
    }

    public void openedFormClosed(FormClosedEvent event) {
        FormContext context = event.getContext();
        // The closed form's id and the context's selected id decide between refresh and reload.
        updateItem(event.getId(), context.getSelectedId(), combobox);
    }

    public Optional<T> loadItem(int id) throws SQLException {
        return dao.load(id, conn.get());
    }

    public List<T> loadItems() throws SQLException {
        return dao.load(conn.get());
    }
}
