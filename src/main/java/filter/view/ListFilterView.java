/*
 * Edits a reference filter with a database-backed combo box whose model lists the objects
 * referenced by the filtered field. The box's width comes from the referenced object's view
 * prototype when there is one, and otherwise is fixed at 100. Data is set up only once an
 * ObjectFilterView is attached, because the connection comes from it. With the "no-load" option
 * the model is created but no rows are loaded. Enter with no modifiers in the box applies the
 * filters.
 */
package filter.view;

import beans.combobox.DBComboBox;
import beans.combobox.DBComboBoxModel;

import common.db.Conn;
import common.db.schema.util.PathUtils;
import common.swing.util.Swing;

import config.Schema;

import filter.model.OldFilter;

import forms.FormContext;
import forms.FormManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import view.schema.ObjectView;

public class ListFilterView extends FilterView {
	private DBComboBox combobox = new DBComboBox();
	public ListFilterView(final OldFilter filter) {
		super(filter);
		combobox.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent arg0) {
			updateFilterValue();
		}});
		combobox.setCleanable( true );
		// Resolves the object that the last path node refers to, starting from the object that
		// holds that node.
		ObjectView view = Schema.view.get(PathUtils.lastButOneObject(filter.getObjectSchema(), filter.getPath()).getRefObject(PathUtils.lastNode(filter.getPath())));
		if (view != null && view.getPrototype() != null) {
			combobox.setPrototypeDisplayValue(view.getPrototype());
		} else {
			Swing.setWidth(combobox, 100);
		}
		FormManager.self.addFormListener(combobox);
	}

	private void updateFilterValue() {
		// A cleared box clears the filter instead of storing an id.
		if(!combobox.isClear())
			filter.setValue(combobox.getID()); 
		else
			filter.clear();
	}

	@Override
	public void dropFilter() {
		// Integer.MAX_VALUE is the same id that filterChanged sets for a null value. The filter is
		// then updated from the box.
		combobox.setID(Integer.MAX_VALUE);
		updateFilterValue();
		filter.fireFilterChanged(this);
	}

	public void load(Conn conn) {
		// init runs first so the box has a model for load to fill.
		init(conn);
		combobox.load();
	}

	private void init(Conn conn) {
		combobox.setModel(new DBComboBoxModel(PathUtils.lastButOneObject(filter.getObjectSchema(), filter.getPath()), 
				PathUtils.lastNode(filter.getPath()), new FormContext(conn), 0));
		combobox.setFilterMode( true );
	}
	
	@Override
	public void setObjectFilterView(ObjectFilterView objectFilterView) {
		super.setObjectFilterView(objectFilterView);
		// The listener reads objectFilterView when the key is pressed, so it uses the view most
		// recently attached.
		combobox.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiers() == 0) {
					ListFilterView.this.objectFilterView.applyFilters();
				}
			}
		});
		if (filter.getFilterSchema() != null && filter.getFilterSchema().hasOption("no-load"))
			init(objectFilterView.getConn());
		else
			load(objectFilterView.getConn());
		setupLocale(combobox);
	}

	@Override
	public void filterChanged(Object sender, Object value) {
		if (sender == this)
			return;
		if (value != null) {
			// Accepts any value whose text parses as an int, such as an Integer or "42"; other
			// text throws NumberFormatException.
			combobox.setID(Integer.parseInt(value.toString()));
		} else {
			combobox.setID(Integer.MAX_VALUE);
		}
	}

	@Override
	public Object getControl() {
		return combobox;
	}

	@Override
	public Component getControlView() {
		return combobox;
	}
}
