/*
 * Shows a filter as a clearable multi-select combo box and keeps the box and the filter's value in
 * step. Picking items writes the selected ids into the filter, and a change notice from another
 * sender writes a list value back into the box. The box's items are loaded only once the view is
 * attached to an ObjectFilterView, using that window's connection.
 */
package filter.view;

import beans.combobox.ItemSelectedListener;
import beans.combobox.MultiSelectComboBox;
import beans.combobox.MultiSelectComboBoxModel;

import common.db.Conn;
import common.db.schema.util.PathUtils;

import filter.model.OldFilter;

import forms.FormContext;
import forms.FormManager;

import java.awt.Component;
import java.awt.Event;
import java.util.List;

public class MultiSelectListFilterView extends FilterView {
    private MultiSelectComboBox combobox = new MultiSelectComboBox();

    public MultiSelectListFilterView(OldFilter filter) {
        super(filter);
        combobox.addItemSelectedListener(valueChangeListener);
        combobox.setCleanable(true);
        FormManager.self.addFormListener(combobox);
    }

    @Override
    public void setObjectFilterView(ObjectFilterView objectFilterView) {
        super.setObjectFilterView(objectFilterView);
        // Loading waits until this point because the connection comes from the owning window;
        // before attachment the combo box has no model.
        load(objectFilterView.getConn());
    }


    public void load(Conn conn) {
        // The model is built from the object reached by the filter path minus its last node, with
        // the last node naming the field.
        combobox.setModel(new MultiSelectComboBoxModel(PathUtils.lastButOneObject(filter.getObjectSchema(), filter.getPath()), PathUtils.lastNode(filter.getPath()), new FormContext(conn), 0));
        combobox.load();
    }

    private ItemSelectedListener valueChangeListener = new ItemSelectedListener() {
        public void itemTriggered(Event e) {
            setFilterValue();
        }
    };

    private void setFilterValue() {
        if (combobox.getIds().size()>=0)
            filter.setValue(combobox.getIds());
        else
            filter.setValue(null);
    }

    public Object getControl() {
        return combobox;
    }

    @Override
    public Component getControlView() {
        return combobox;
    }

    public void dropFilter() {
        combobox.clear();
    }

    public void filterChanged(Object sender, Object filterValue) {
        // Notices this view sent itself are ignored, so the selection is not rewritten by its own
        // value echoed back.
        if (sender == this) return;
        // Any non-list value, including null, empties the selection instead of being converted.
        if (filterValue != null && filterValue instanceof List)
            combobox.setIds((List) filterValue);
        else
            combobox.clear();
    }
}
