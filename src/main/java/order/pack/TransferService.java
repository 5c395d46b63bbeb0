/*
 * Transfer leg of a package, shown as a type chooser listing all TransferTypes values and a
 * growing description field, followed by first-row order properties. restore selects a saved type,
 * and locking disables the chooser along with the inherited fields.
 */
package order.pack;

import common.db.Conn;
import common.swing.component.combobox.MyCombobox;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import javax.swing.JComponent;

import order.Dict;
import order.model.OrderPropertyPosition;
import order.service.OrderServiceType;

public class TransferService extends PackageService {
	final public MyCombobox<TransferTypes> type;
	
	public TransferService(Conn conn) {
		super(OrderServiceType.Transfer, conn);
		type = MyCombobox.of(TransferTypes.values());
		Swing.setScaledWidth(type, 167);
	}
	
	
	@Override
	protected JComponent getDescriptionComponents() {
		ComponentBar bar = ComponentBar.of(
				addLabel(Dict.$("type"), type),
				FormBuilder.grow(addLabel(Dict.$("description"), name)));
		propertyEditor.appendTo(bar, OrderPropertyPosition.FirstRow);
		return bar;
	}

	
	public void restore(TransferTypes typeName) {
		type.setSelectedItem(typeName);
	}
	
	
	@Override
	public void setLocked(boolean locked) {
		super.setLocked(locked);
		type.setEnabled(!locked);
	}
}
