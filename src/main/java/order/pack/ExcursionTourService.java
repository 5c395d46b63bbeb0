/*
 * Handles one excursion-tour row in a package order. It offers a name field and a button that
 * opens a popup text area for the tour program. restore() loads the program text, getProgram()
 * reads it back, and locking makes the area read-only.
 */
package order.pack;

import beans.field.TextArea;

import com.jidesoft.popup.JidePopup;

import common.db.Conn;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JButton;
import javax.swing.JComponent;

import order.Dict;
import order.model.OrderPropertyPosition;
import order.service.OrderServiceType;

import org.jdesktop.application.Action;

public class ExcursionTourService extends PackageService {

	public final JButton programButton = Swing.clipMinMargin(Swing.createButton("editProgram", this), name);
	private TextArea programArea = TextArea.create();

	public ExcursionTourService(Conn conn) {
		super(OrderServiceType.ExcursionTour, conn);
	}

	@Override
	protected JComponent getDescriptionComponents() {
		ComponentBar cb = ComponentBar.of(
				FormBuilder.grow(Swing.addTopLabel(Dict.$("excursionTour"), name)),
				addTopLabelGap(programButton));
		propertyEditor.appendTo(cb, OrderPropertyPosition.FirstRow);
		return cb;
	}

	@Override
	protected boolean shouldAddTopMargin() {
		return true;
	}

	public void restore(String text) {
		programArea.setText(text);
	}

	@Action
	public void editProgram() {
		// A single-field form wraps the shared programArea, so text typed in the popup persists
		// between openings.
		FormBuilder builder = new FormBuilder("$field");
		builder.field(programArea);
		JidePopup popup = new JidePopup();
		popup.getContentPane().add(builder.getPanel());
		popup.setDefaultFocusComponent(programArea);
		popup.setDefaultMoveOperation(1);
		popup.packPopup();

		// For example, on a 1080px-high screen, a 25px button at y=800 gives y=826. Since 826+400
		// exceeds 1080, the popup moves up to 800-400-6=394.
		int h = 400; // preferred height; if not enough place shift up
		int height = Toolkit.getDefaultToolkit().getScreenSize().height;
		int y = programButton.getLocationOnScreen().y + programButton.getHeight() + 1; //show below
		int x = programButton.getLocationOnScreen().x;
		if (y + h > height)
			y = programButton.getLocationOnScreen().y - h - 6; //move up if not enough space

		popup.setPreferredPopupSize(new Dimension(485, h));
		popup.showPopup(x, y, programButton);
	}

	public String getProgram() {
		return programArea.getText();
	}

	@Override
	public void setLocked(boolean locked) {
		super.setLocked(locked);
		// Locking disables editing of the program text, while the button can still open the popup
		// to view it.
		programArea.setEditable(!locked);
	}
}
