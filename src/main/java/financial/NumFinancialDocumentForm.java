/*
 * Adds document-number handling to a financial document form through a DocumentNumberControl that
 * reads the id and stored number back from this form. The number is editable only for new or
 * editing documents. Before saving, it is written into the "number" field when a pattern numerator
 * is used. On a second save it is generated by default, and the user is asked whether to continue
 * if generation fails.
 */
package financial;

import base.doc.DocumentDataProvider;
import base.doc.DocumentNumberControl;

import common.base.util.Option;
import common.swing.Resources;
import common.swing.window.Dialogs;

import core.forms.Form;

import java.sql.SQLException;

public abstract class NumFinancialDocumentForm extends FinancialDocumentForm
implements DocumentDataProvider, DocumentStateListener {
	protected DocumentNumberControl num = new DocumentNumberControl(this);

	@Override
	public int getId() {
		return document.getId();
	}

	@Override
	public String getPersistedNumber() {
		return document.getString("number");
	}

	@Override
	public Form getForm() {
		return this;
	}

	@Override
	protected void initControls() {
		num.init();
		num.setEnabled(isNew());
	}

	@Override
	public boolean saveDocument() {
		boolean saved = trySave();
		if (saved) {
			actions.closeButton.setEnabled(false);
		}
		return saved;
	}

	@Override
	protected void beforeSaveDocument() throws SQLException {
		if (num.isPatternNumerator()) {
			setDocumentNumber();
		}
	}

	private void setDocumentNumber() {
		document.setValue("number", num.getNumber());
	}

	@Override
	protected Option<Boolean> beforeSecondSave() {
		boolean allowSave = true;
		if (num.allowGenerateDefaultNumber()) {
			if (!num.generateDocumentNumber()) {
				allowSave = Dialogs.ask(
						Resources.getText("question.proceedSaveWithoutNumber", DocumentNumberControl.class),
						Resources.getText("answer.save", DocumentNumberControl.class),
						Resources.getText("answer.cancel", DocumentNumberControl.class), getComponent());
			}
			// The number is written whether or not generation succeeded. The flag turns false only
			// when generation failed and the dialog answer declines saving.
			setDocumentNumber();
		}
		return Option.of(allowSave);
	}

	@Override
	public void documentStateChanged(DocumentState state) {
		num.setEnabled(state == DocumentState.New || state == DocumentState.Editing);
	}

	protected FinancialDocumentActionsWithPrinting actionsWithPrinting() {
		return (FinancialDocumentActionsWithPrinting) actions;
	}
}
