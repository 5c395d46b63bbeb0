/*
 * Supplies the right-click menu and the reload logic shared by combobox enhancers, while
 * implementers provide the selection, the form-opening actions and the loading. installMenu
 * registers the listener that builds the menu. After a form closes, updateItem picks between
 * refreshing the edited entry in place and reloading every item. Loading runs in MySwingWorker and
 * failures are only logged.
 */
package core.utils;

import common.base.HasId;
import common.base.dict.Dict;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.combobox.MyComboboxModel;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import javax.swing.JMenuItem;

import util.Log;

/**
 * Adds a context menu (select, add, edit, clear) to combobox and works with it.
 */
public interface ComboboxOps<T extends HasId> {

    Optional<T> selected();

    void add();

    void edit(T obj);

    void select();

    Optional<T> loadItem(int id) throws SQLException;

    List<T> loadItems() throws SQLException;

    default void installMenu(MyCombobox<T> combobox) {
        combobox.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
                    // The small offset puts the menu just up and to the left of the pointer.
                    showComboboxPopup(combobox, e.getX() - 4, e.getY() - 5);
                }
            }
        });
    }

    default void showComboboxPopup(MyCombobox<T> combobox, int x, int y) {
        Dict dict = Dict.getBase();
        String changeText = dict.get("select");
        JMenuItem m1 = Swing.menuItem(changeText + "...", this::select);
        JMenuItem m0 = null;
        JMenuItem m2 = Swing.menuItem(dict.get("add"), this::add);
        // Does nothing when no item is selected.
        JMenuItem m3 = Swing.menuItem(dict.get("edit"), () -> selected().ifPresent(this::edit));
        JMenuItem m4 = Swing.menuItem(dict.get("clear"), () -> clear(combobox));

        Swing.popupMenu(m1, m0, m2, m3, m4).show(combobox, x, y);
    }

    default void clear(MyCombobox<T> combobox) {
        combobox.setSelectedItem(null);
    }

    /**
     * With selected id 7, a form closing with id 7 refreshes that entry, and one closing with id
     * 12 reloads the list and selects 12. With id 0, the context's selected id is reloaded and
     * selected instead; when both are zero, nothing happens.
     */
    default void updateItem(int id, int selectedId, MyCombobox<T> combobox) {
        if (id != 0) {
            Optional<T> selected = combobox.selected();
            if (selected.isPresent() && selected.get().getId() == id) {
                updateItem(id, combobox);
            } else {
                addItem(id, combobox);
            }
        } else if (selectedId != 0) {
            addItem(selectedId, combobox);
        }
    }

    default void updateItem(int id, MyCombobox<T> combobox) {
        MySwingWorker.exec(() -> loadItem(id))
                .onSuccess(o -> o.ifPresent((v) -> {
                    MyComboboxModel<T> model = combobox.getMyModel();
                    int index = findItemIndex(id, model);
                    // Nothing changes when the loaded object is absent or its id is no longer in
                    // the model.
                    if (index != -1) {
                        model.removeElementAt(index);
                        if (model.getSize() == 0) {
                            model.addElement(v);
                        } else {
                            // The replacement keeps the old position, and the reselect and event
                            // let listeners see the new object.
                            model.insertElementAt(v, index);
                            model.setSelectedItem(v);
                            model.fireSelectedItemChanged();
                        }
                    }
                }))
                .onFailure(Log::write);
    }


    default void addItem(int id, MyCombobox<T> combobox) {
        // The combobox is emptied before loading and stays empty if the load fails.
        combobox.clear();
        MySwingWorker.exec(this::loadItems)
                .onSuccess((v) -> {
                    combobox.addAll(v);
                    if (id != 0) {
                        v.stream().filter(item -> item.getId() == id).findFirst().ifPresent(combobox::setSelected);
                    }
                })
                .onFailure(common.base.util.Log::write);
    }

    /**
     * Returns the index of the first element with the id, or -1.
     */
    default int findItemIndex(int id, MyComboboxModel<T> model) {
        int index = -1;
        for (int i = 0; i < model.getSize(); i++) {
            if (model.getElementAt(i).getId() == id) {
                index = i;
                break;
            }
        }
        return index;
    }
}
