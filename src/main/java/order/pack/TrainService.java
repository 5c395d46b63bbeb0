/*
 * Train leg of a package. It adds a train class combo loaded from the train_classes table and
 * departure and arrival time fields to the common service row, with the route in the inherited
 * name field. Countries are passed on to the name autocomplete, and locking also makes the three
 * extra fields read-only.
 */
package order.pack;

import beans.combobox.DBComboBox;
import beans.field.ValidatedTimeField;

import common.db.Conn;
import common.swing.form.ComponentBar;
import common.swing.util.Swing;

import forms.FormUtils;

import java.util.Collection;
import java.util.stream.Stream;

import javax.swing.JComponent;

import order.Dict;
import order.model.OrderPropertyPosition;
import order.service.OrderServiceType;

public class TrainService extends PackageService {
	final public DBComboBox trainClass = new DBComboBox();
	final public ValidatedTimeField departure = new ValidatedTimeField();
	final public ValidatedTimeField arrival = new ValidatedTimeField();

	public TrainService(Conn conn) {
		super(OrderServiceType.Train, conn);
		trainClass.load("train_classes", conn);
		Swing.setWidth(trainClass, 80);
	}


	
	@Override
	protected JComponent getDescriptionComponents() {
		ComponentBar bar = ComponentBar.of(
				ComponentBar.grow(Swing.addTopLabel(Dict.$("route"), name)),
				Swing.addTopLabel(Dict.$("type"), trainClass),
				Swing.addTopLabel(Dict.$("departureAbbr"), departure),
				Swing.addTopLabel(Dict.$("arrivalAbbr"), arrival));
		// Order properties configured for the first row are appended after the fixed fields.
		propertyEditor.appendTo(bar, OrderPropertyPosition.FirstRow);
		return bar;
	}


	@Override
	protected boolean shouldAddTopMargin() {
		// Returns true so the layout uses the narrow gap after a group heading, since this row
		// draws labels above its fields.
		return true;
	}
	
	
	@Override
	public void setCountries(Collection<Integer> countries) {
		hints.setCountries(countries);
	}
	
	
	@Override
	public void setLocked(final boolean locked) {
		super.setLocked(locked);
		Stream.of(trainClass, departure, arrival).forEach(c -> FormUtils.setReadOnly(c, locked));
	}
}
