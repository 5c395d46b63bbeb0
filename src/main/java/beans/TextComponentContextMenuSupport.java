/*
 * Adds a copy/paste popup to a text component. When the component carries a nonzero object_id
 * client property, the popup also gets an entry that opens the field change-log form for that
 * object and field.
 */
package beans;

import common.swing.Resources;
import common.swing.component.field.ContextMenuSupport;

import forms.FormContext;
import forms.FormManager;

import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

import org.jdesktop.application.Action;

public class TextComponentContextMenuSupport extends ContextMenuSupport {

	public TextComponentContextMenuSupport(JTextComponent component) {
		super(component);
	}

	public static ContextMenuSupport install(JTextComponent component) {
		return new TextComponentContextMenuSupport(component).install();
	}

	@Override
	public JPopupMenu getContextMenu() {
		// The menu is built once and cached, so whether the change-log entry appears depends on
		// object_id when the menu is first opened.
		if (menu != null)
			return menu;
		menu = new JPopupMenu();
		menu.add(Resources.getAction("copy", ContextMenuSupport.class, this));
		menu.add(Resources.getAction("paste", ContextMenuSupport.class, this));
		if (component.getClientProperty("object_id") != null
				&& (int) component.getClientProperty("object_id") != 0) {
			if (menu.getSubElements().length > 0)
				menu.addSeparator();
			menu.add(Resources.getAction("showFieldChangelog", this));
		}
		return menu;
	}

	@Action
	public void showFieldChangelog() {
		String objectName = (String) component.getClientProperty("object_name");
		Integer objectId = (Integer) component.getClientProperty("object_id");
		String fieldName = (String) component.getClientProperty("field_name");
		// Does nothing unless the object name, the field name and a nonzero id are all set.
		if (objectName == null || fieldName == null || objectId == null
				|| objectId == 0)
			return;
		FormContext formContext = new FormContext();
		formContext.setParam("object", objectName);
		formContext.setParam("id", objectId);
		formContext.setParam("field", fieldName);
		FormManager.self().openForm("field_changelog", formContext);
	}

}
