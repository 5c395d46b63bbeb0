/*
 * Lays out a mailing editor with subject and body fields in label and field columns, followed by a
 * right-aligned row of send, save and cancel buttons.
 */
package mailing;

import common.swing.form.FormBuilder;

import core.forms.Form;

import javax.swing.JComponent;

public class MailingForm extends Form {

	
	@Override
	public int getMinWidth() {
		return 400;
	}
	
	@Override
	protected JComponent build() {
		FormBuilder builder = new FormBuilder("$label, $lcgap, $field");
		
		builder.field("subject");
		builder.field("body");
		builder.separator();
		
		builder.right(createButton("send"),
				FormBuilder.UNRELATED_GAP, createSaveButton(), createCancelButton());
		
		return builder.getPanel();
	}
}
