/*
 * Adds a right-click menu to a TreeCombobox, with one entry that opens the catalog for the object
 * name and one that clears the selection, and reloads the items after a catalog or form closes. It
 * does not use ComboboxOps but repeats its decision: the closed form's id either refreshes the
 * selected entry or reloads the list and selects the id. Items come from the TreeDao's flat load,
 * run in MySwingWorker with failures logged.
 */
package core.utils;

import common.base.HasId;
import common.base.StreamUtils;
import common.base.TreeNode;
import common.base.dict.Dict;
import common.db.Conn;
import common.swing.component.combobox.TreeCombobox;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;
import common.swing2.ListLoader;

import core.AppCore;

import dao.TreeDao;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;
import forms.OpenedFormListener;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.JMenuItem;

import util.Log;

public class TreeComboboxEnhancer<T extends TreeNode<T> & HasId> implements OpenedFormListener {

    private final TreeCombobox<T> combobox;
    private final String objectName;
    private final Supplier<Conn> conn;
    private static final Dict dict = Dict.getBase();
    private final TreeDao<T> dao;


    public TreeComboboxEnhancer(TreeCombobox<T> combobox, String objectName, Supplier<Conn> conn, TreeDao<T> dao) {
        this.combobox = combobox;
        this.objectName = objectName;
        this.conn = conn;
        this.dao = dao;
        combobox.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
                    showComboboxPopup(e.getX() - 4, e.getY() - 5);
                }
            }
        });
    }

    public static <T extends TreeNode<T> & HasId> TreeCombobox<T> enhance(TreeCombobox<T> combobox, String objectName, TreeDao<T> dao, Supplier<Conn> conn) {
        new TreeComboboxEnhancer<>(combobox, objectName, conn, dao);
        // The instance is not returned; the mouse listener keeps a reference to it.
        return combobox;
    }

    private String translate(String en) {
        return dict.get(en);
    }

    private void showComboboxPopup(int x, int y) {
        // Users allowed to add objects of this name see "change", others see "select"; both open
        // the same catalog.
        boolean canAdd = AppCore.accessControl().canAdd(objectName);
        String changeText = canAdd ?
                translate("change") :
                translate("select");

        JMenuItem m1 = Swing.menuItem(changeText + "...", this::openCat);
        JMenuItem m0 = null;
        JMenuItem m2 = Swing.menuItem(translate("clear"), this::clear);

        Swing.popupMenu(m1, m0, m2).show(combobox, x, y);
    }

    private void openCat() {
        var context = new FormContext(this, conn.get());
        // The context names the object and the id field for the catalog's selection.
        context.setSelectedObject(objectName);
        context.setSelectedField("id");
        FormManager.openCatalog(objectName, context);
    }

    private void clear() {
        combobox.setSelectedItem(null);
    }

    public void openedFormClosed(FormClosedEvent event) {
        int id = event.getId();
        if (id != 0) {
            Optional<T> selected = combobox.selected();
            // With selected id 7, a close with id 7 refreshes, and one with id 12 reloads and
            // selects 12; with id 0, the context's selected id is used.
            if (selected.isPresent() && selected.get().getId() == id) {
                updateSelectedItem(id);
            } else {
                addSelectedItem(id);
            }
        } else if (event.getContext().getSelectedId() != 0) {
            addSelectedItem(event.getContext().getSelectedId());
        }
    }

    private void updateSelectedItem(int id) {
        MySwingWorker.exec(() ->  dao.loadFlat(conn.get()))
                .onSuccess(v -> {
                    // Only the first item is checked, so an id-0 entry is kept only when it is at
                    // the top.
                    var zeroItem = StreamUtils
                            .streamOf(combobox.getItems())
                            .findFirst()
                            .filter(item -> item.getId() == 0);
                    // Unlike addSelectedItem, the combobox is cleared only after a successful
                    // load, so the old items stay while loading and on failure.
                    combobox.clear();
                    zeroItem.ifPresent(combobox::add);
                    combobox.appendAll(v);
                    v.stream()
                            .filter(item -> item.getId() == id)
                            .findFirst()
                            .ifPresent(combobox::setSelected);
                })
                .onFailure(Log::write);
    }

    private void addSelectedItem(int id) {
        ListLoader<T> loader = () -> dao.loadFlat(conn.get());
        // Cleared before loading, so the list stays empty on failure and a leading id-0 entry is
        // not kept.
        combobox.clear();
        MySwingWorker.exec(loader::load)
                .onSuccess(v -> {
                    combobox.addAll(v);
                    if (id != 0) {
                        v.stream().filter(item -> item.getId() == id)
                                .findFirst()
                                .ifPresent(combobox::setSelected);
                    }
                })
                .onFailure(common.base.util.Log::write);
    }

}
