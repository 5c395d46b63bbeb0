/*
 * Shows a customer's state change history in a table, with the refusal details of the selected
 * change below it. init declares the columns and loads the log in a background worker, using the
 * customer-id form parameter. build keeps its form builder so that the two refusal rows can be
 * hidden after build and then toggled by updateRefusal on each table selection. Once the log
 * loads, the last row is selected, which brings up the latest change.
 */
package customer;

import static customer.Dict.$;

import common.swing.component.MyLabel;
import common.swing.component.table.MyTable;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import core.forms.Form;

import customer.model.CustomerStateChange;

import javax.swing.JComponent;
import javax.swing.JTextArea;

public class CustomerStateLogForm extends Form {
	
	MyTable<CustomerStateChange> table = MyTable.create();
	MyLabel refusalLabel = MyLabel.create();
	JTextArea refusalReason = Swing.createAreaLabel();
	
	/**
	 * Kept from build so that initAfterBuild and updateRefusal can show or hide rows by the
	 * component they hold.
	 */
	private FormBuilder form;

	@Override
	public int getMinWidth() {
		return 560;
	}
	
	@Override
	public int getMinHeight() {
		return 320;
	}
	
	@Override
	protected JComponent build() {
		FormBuilder builder = form = new FormBuilder("fill:100dlu:grow");
		builder.panel(table);
		builder.compositeField(MyLabel.create($("refusalReason") + ":").grayed(),
				refusalLabel);
		builder.panel(refusalReason);
		builder.buttons(createCloseButton());
		
		return builder.getPanel();
	}
	
	@Override
	protected void init() {
		table.column("datetime", $("dateAndTime"))
				.width(110)
				.center();
		table.column("previous_state", $("previousStatus"));
		table.column("new_state", $("newStatus"));
		table.column("user", $("user"));
		
		// The structure is rebuilt once all columns are declared and before the value adapter is
		// set.
		table.updateStructure();
		table.setColumnValueAdapter((c, column) -> {
			switch (column) {
			case "datetime": return c.datetime;
			case "previous_state": return c.previousState;
			case "new_state": return c.state;
			case "user": return c.user.name;
			default: return null;
			}
		});
		table.onSelect(this::updateRefusal);
		
		loadLog();
		
		refusalReason.setBackground(Colors.LIGHT_BACKGROUND);
	}
	
	@Override
	protected void initAfterBuild() {
		// Both refusal rows start hidden until a change with a refusal is selected.
		form.setRowVisibleWithComponent(refusalLabel, false);
		form.setRowVisibleWithComponent(refusalReason, false);
	}
	
	private void updateRefusal(CustomerStateChange state) {
		form.setRowVisibleWithComponent(refusalLabel, state.refusal.isPresent());
		// The label row shows for any refusal; the reason text row shows only when that refusal
		// also carries a detail.
		form.setRowVisibleWithComponent(refusalReason, state.refusal.isPresent()
				&& state.refusal.get().detail.isPresent());
		
		if (state.refusal.isPresent()) {
			// Without a detail, the previous reason text stays in the area, but its row is hidden.
			if (state.refusal.get().detail.isPresent())
				refusalReason.setText(state.refusal.get().detail.get());
			refusalLabel.setText(state.refusal.get().reason.name);
		} else {
			refusalLabel.setText("");
			refusalReason.setText("");
		}
	}
	
	private void loadLog() {
		int id = formContext.getIntParam("customer-id");
		
		// The query runs in a background worker. On success the rows are appended, the table
		// scrolls to the end and the last row is selected if there is one; failures go to the
		// form's failure handler.
		MySwingWorker.exec(() -> new CustomerDao().loadStateLog(id, conn()))
			.onSuccess(i -> {
				table.addRows(i);
				table.scrollToTheEnd();
				
				if (!i.isEmpty())
					table.selectLastRow();
			})
			.onFailure(failureHandler());
	}
	
}
