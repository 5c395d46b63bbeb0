/*
 * Edits a mailing list's name in a single-column dialog, which MailingListDao saves. putData
 * copies the loaded list into the field and remembers its state. getData rebuilds a MailingList
 * from the form's id, that state and the typed name.
 */
package mailing;

import common.base.util.Locales;
import common.beans.RequiredField;
import common.swing.component.field.MyTextField;
import common.swing.form.FormBuilder;

import core.forms.FastForm;

import dao.Dao;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import mailing.dao.MailingListDao;
import mailing.model.MailingList;
import mailing.model.MailingListState;

public class MailingListEntryForm extends FastForm.Simple<MailingList> {

	MyTextField name = MyTextField.create().setMyLocale(Locales.national);
	/**
	 * The state has no widget. New lists default to Active, and edited lists keep the state
	 * putData loaded, so saving here never changes it.
	 */
	private MailingListState state = MailingListState.Active;
	
	@Override
	public int getMinWidth() {
		return 300;
	}
	
	@Override
	protected JComponent build() {
		FormBuilder builder = FormBuilder.oneColumn();
		
		builder.vertField(label("name"), name);
		
		builder.setRowGap("9px");
		
		builder.buttons(saveButton(), cancelButton());
		
		return builder.getPanel();
	}

	@Override
	protected void initAfterBuild() {
		// Ctrl+Enter saves and closes, with no need to reach the save button.
		installKeyboardShortcut("control ENTER", this::saveAndClose);
	}

	@Override
	public MailingList getData() {
		return new MailingList(id(), state, name.getText());
	}

	@Override
	protected void putData(MailingList list) {
		name.setText(list.name);
		state = list.state;
	}

	@Override
	protected Dao<MailingList> dao() {
		return new MailingListDao();
	}

	@Override
	protected List<RequiredField> required() {
		return Collections.singletonList(req(name, Dict.$("name")));
	}

}
