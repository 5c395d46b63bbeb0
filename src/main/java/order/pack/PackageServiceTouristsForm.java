/*
 * Dialog that lists all of an order's tourists in a multi-select table and lets the user pick the
 * ones a service applies to. When it is created it reads "orderTourists" and "serviceTourists"
 * from the form context and preselects the latter. On save it writes the selection back under
 * "serviceTourists" and then notifies listeners.
 */
package order.pack;

import common.swing.component.table.ColumnValueAdapter;
import common.swing.component.table.MyTable;
import common.swing.form.FormBuilder;

import forms.AbstractCustomForm;

import java.util.Collection;
import java.util.Date;

import javax.swing.JPanel;

/**
 * Форма выбора туристов заказа, к которым относится услуга.
 */
public class PackageServiceTouristsForm extends AbstractCustomForm implements ColumnValueAdapter<Tourist> {
	private MyTable<Tourist> table = MyTable.create();
	
	@Override
	public int getMinWidth() {
		return 400;
	}

	
	@Override
	public int getMinHeight() {
		return 300;
	}

	
	@Override
	protected JPanel build() {
		FormBuilder b = new FormBuilder("fill:100dlu:grow");
		b.panel(table);
		b.panel(FormBuilder.GLUE, createSaveButton(), createCancelButton());
		return b.getPanel();
	}

	
	@Override
	public void saveAndClose() {
		// The selection is stored after doClose but before fireFormClosed, so listeners reacting
		// to the close event see the updated parameter.
		doClose();
		formContext.setParam("serviceTourists", table.getSelection().getSelected());
		fireFormClosed();
	}

	
	@Override
	public void createForm() {
		// The table is configured before the base form is created, so build receives a fully set
		// up table.
		initTable((Collection<Tourist>) formContext.getParam("serviceTourists"),
						(Collection<Tourist>) formContext.getParam("orderTourists"));
		super.createForm();
	}
	
	
	private void initTable(Collection<Tourist> serviceTourists, Collection<Tourist> orderTourists) {
		table.setColumnLabelProvider(PackageServiceTouristsForm.class);
		table.enableMultiSelection();
		table.setColumnValueAdapter(this);
		table.createColumn("name", String.class);
		table.createColumn("date_of_birth", Date.class);
		table.setFixedWidth("date_of_birth", 90);
		table.addRows(orderTourists);
		table.getSelection().select(serviceTourists);
	}


	@Override
	public Object getValue(Tourist row, String column) {
		Object value = null;
		// Date of birth is converted to a java.util.Date to match the Date column type declared in
		// initTable; unknown columns yield null.
		if ("name".equals(column)) value = row.name; else
		if ("date_of_birth".equals(column)) value = row.dateOfBirth.toJavaDate();
		return value;
	}
}
