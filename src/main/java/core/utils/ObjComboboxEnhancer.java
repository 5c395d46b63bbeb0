/*
 * Gives a combobox of IdObj items the shared ComboboxOps menu, with forms and loading driven by an
 * ObjectMeta. The catalog name is the table name from the DbMetaProvider, and GenericObjectDao
 * loads one object by id or all objects. An optional "add" entry can be appended to the item list;
 * picking it clears the selection and opens the new-object form, whose context can be adjusted
 * with onAdd. Closed forms come back through openedFormClosed and updateItem.
 */
package core.utils;

import common.base.dict.Dict;
import common.base.model.IdObj;
import common.base.model.ObjectMeta;
import common.base.util.CollectionUtils;
import common.db.Conn;
import common.db.Criteria;
import common.db.GenericObjectDao;
import common.db.OrderBy;
import common.db.model.DbMetaProvider;
import common.db.model.DbObjectMeta;
import common.swing.component.combobox.MyCombobox;
import common.swing.util.Colors;

import core.forms.ObjectFormContext;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;
import forms.FormParent;
import forms.OpenedFormListener;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Adds a context menu (select, add, edit, clear) to combobox and works with it.
 */
public class ObjComboboxEnhancer<T extends IdObj> implements OpenedFormListener, FormParent, ComboboxOps<T> {

    private final MyCombobox<T> combobox;
    private final ObjectMeta<?> objectMeta;
    private final Supplier<Conn> conn;
    private final DbMetaProvider dbMetaProvider;
    /**
     * Identity by default, so add passes the form context unchanged unless onAdd replaces it.
     */
    private UnaryOperator<ObjectFormContext> addContextHandler = UnaryOperator.identity();

    public ObjComboboxEnhancer(MyCombobox<T> combobox, ObjectMeta<?> objectMeta, Supplier<Conn> conn, DbMetaProvider dbMetaProvider) {
        this.combobox = combobox;
        this.objectMeta = objectMeta;
        this.conn = conn;
        this.dbMetaProvider = dbMetaProvider;
        installMenu(combobox);
    }

    public static <T extends IdObj> ObjComboboxEnhancer<T> enhance(MyCombobox<T> combobox, ObjectMeta<?> objectMeta, DbMetaProvider dbMetaProvider, Supplier<Conn> conn) {
        // Returns the enhancer rather than the combobox, so calls like insertAddItem and onAdd can
        // be chained.
        return new ObjComboboxEnhancer<>(combobox, objectMeta, conn, dbMetaProvider);
    }

    public ObjComboboxEnhancer insertAddItem() {
        putAddItem(combobox);
        return this;
    }

    public ObjComboboxEnhancer insertAddItem(String addText) {
        putAddItem(combobox, addText);
        return this;
    }

    private String objectName() {
        return dbMeta().tableName();
    }

    public void select() {
        var context = new FormContext(this);
        // The context names the object and the id field for the catalog's selection.
        context.setSelectedField("id");
        context.setSelectedObject(objectName());
        FormManager.openCatalog(objectName(), context);
    }

    public Optional<T> selected() {
        return combobox.selected();
    }

    public ObjComboboxEnhancer<T> onAdd(UnaryOperator<ObjectFormContext> contextHandler) {
        this.addContextHandler = contextHandler;
        return this;
    }

    public void add() {
        FormManager.openNewObjectForm(objectMeta, this, addContextHandler);
    }

    public void edit(T obj) {
        FormManager.openObjectForm(obj, this);
    }

    public void openedFormClosed(FormClosedEvent event) {
        FormContext context = event.getContext();
        updateItem(event.getId(), context.getSelectedId(), combobox);
    }

    private DbObjectMeta<ObjectMeta<?>> dbMeta() {
        return dbMetaProvider.getDbMeta(objectMeta);
    }

    public Optional<T> loadItem(int id) throws SQLException {
        var dbMeta = dbMeta();
        return new GenericObjectDao(dbMetaProvider).load(objectMeta, Criteria.eqId(id, dbMeta), conn.get());
    }

    public List<T> loadItems() throws SQLException {
        // No ordering is requested, so items appear in the order the database returns them.
        return new GenericObjectDao(dbMetaProvider).loadAll(objectMeta, Criteria.all(), OrderBy.none(), conn.get());
    }

    private void putAddItem(MyCombobox<T> combobox) {
        putAddItem(combobox, Dict.$("add") + "...");
    }

    private void putAddItem(MyCombobox<T> combobox, String addText) {
        // the "add" entry is a plain string placed among the typed items
        MyCombobox<Object> objects = (MyCombobox) combobox;
        // The raw cast lets this String sit among the T items, so code reading items as T must
        // expect it.
        objects.appendAll(CollectionUtils.single(addText));
        objects.onSelectionChange((obj)-> {
            // Compared by identity, so only this exact string instance triggers add, not an item
            // with the same text.
            if (obj == addText) {
                // Clearing first keeps the entry from staying selected.
                objects.clearSelected();
                add();
            }
        });
        objects.setItemRendererHandler((label, item)-> {
            if (item == addText) {
                label.setForeground(Colors.GRAY_DARKER);
            }
        });
        // When an Added change is reported while the combobox is empty, the entry is appended
        // again.
        objects.onItemsChange(type -> {
            if (type == MyCombobox.ItemsChange.Added && objects.getItemCount() == 0)
                objects.appendAll(CollectionUtils.single(addText));
        });

    }

}
