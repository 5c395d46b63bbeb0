/*
 * Shows tourists passed in through the form context under "tourist-list" in an editable table and,
 * on import, puts the table's rows back under the same key and closes the form. Edits to name,
 * passport and the two dates are written into the OrderTourist row objects by the column value
 * adapter's setValue.
 */
package agent.order;

import beans.DateTableCellEditor;

import com.google.common.collect.Lists;

import common.swing.component.table.MyTable;
import common.swing.component.table.WritableColumnValueAdapter;
import common.swing.form.FormBuilder;

import core.forms.Form;

import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;

import order.tourist.OrderTourist;

import org.jdesktop.application.Action;

public class TouristListImportPreviewForm extends Form {

	List<OrderTourist> list;
	MyTable<OrderTourist> table = MyTable.create();
	JButton importButton = createButton("importTourists");
	
	@Override
	protected void init() {
		initTable();
		// Runs after initTable so the columns exist before rows are added. A missing parameter
		// leaves the table empty, and import then returns an empty list.
		list = (List<OrderTourist>)formContext.consumeParam("tourist-list");
		if(list != null)
		for(OrderTourist tourist : list)
			table.addRow(tourist);
	}

	private void initTable() {
		table.setColumnLabelProvider(TouristListImportPreviewForm.class);
		table.createColumn("name", String.class);
		table.createColumn("passport", String.class);
		table.createColumn("passport_valid_until", Date.class);
		table.createColumn("date_of_birth", Date.class);
		table.setDefaultFixedColumnWidths();
		// The column names here must match the ones passed to createColumn, setColumnEditable and
		// setEditor. An unknown name is ignored on write and reads as null.
		table.setColumnValueAdapter(new WritableColumnValueAdapter<OrderTourist>(){
			@Override
			public void setValue(OrderTourist tourist, String columnName, Object value) {
				if("name".equals(columnName))
					tourist.setName((String)value);
				else if("passport".equals(columnName))
					tourist.setPassport((String)value);
				else if("passport_valid_until".equals(columnName))
					tourist.setPassportValidUntil((Date)value);
				else if("date_of_birth".equals(columnName))
					tourist.setDob((Date)value);
			}
			
			@Override
			public Object getValue(OrderTourist tourist, String columnName) {
				Object value = null;
				if("name".equals(columnName))
					value = tourist.getName();
				else if("passport".equals(columnName))
					value = tourist.getPassport();
				else if("passport_valid_until".equals(columnName))
					value = tourist.getPassportValidUntil();
				else if("date_of_birth".equals(columnName))
					value = tourist.getDob();
				return value;
			}
		});
		table.enableSelectIndication();
		table.setRowSelectionAllowed(false);
		table.setColumnEditable("name", true);
		table.setColumnEditable("passport", true);
		table.setColumnEditable("passport_valid_until", true);
		table.setColumnEditable("date_of_birth", true);
		table.setEditor("passport_valid_until", new DateTableCellEditor());
		table.setEditor("date_of_birth", new DateTableCellEditor());
		table.disableSelectAllInEditor();
	}
	
	@Override
	protected JComponent build() {
		FormBuilder builder = new FormBuilder("fill:100dlu:grow");
		builder.panel(table);
		builder.buttons(importButton, createCloseButton());
		return builder.getPanel();
	}
	
	@Override
	public int getMinWidth() {
		return 500;
	}
	
	@Action
	public void importTourists() {
		// Commits a cell that is still being edited. Otherwise its typed value would not reach the
		// tourist before the rows are collected.
		if(table.isEditing())
			table.getCellEditor().stopCellEditing();
		formContext.setParam("tourist-list", getTourists());
		closeAndFire();
	}
	
	public List<OrderTourist> getTourists() {
		// Copies the rows into a new list in table order, so changing the returned list does not
		// add or remove table rows.
		List<OrderTourist> list = Lists.newArrayList();
		for(OrderTourist tourist : table)
			list.add(tourist);
		return list;
	}
	
}
