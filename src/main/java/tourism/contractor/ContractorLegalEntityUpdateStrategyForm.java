/*
 * Asks which strategy to apply to a legal entity shared by other contractors, and lists every
 * contractor with that legal_entity except the current one. update and createNew store their
 * choice under STRATEGY in the shared form context, then close and fire the closed event so the
 * opener can read it. cancel only closes and leaves the param unset. Double-clicking a row opens
 * that contractor in its own form.
 */
package tourism.contractor;

import catalog.CatalogTable;

import com.jidesoft.swing.MultilineLabel;

import common.db.impl.IdFilter;
import common.db.impl.IntFilter;
import common.swing.form.FormBuilder;

import forms.AbstractCustomForm;
import forms.FormContext;
import forms.FormManager;
import forms.FormMode;

import java.sql.SQLException;

import javax.swing.JPanel;

import org.jdesktop.application.Action;

import util.Errors;
import util.Log;

public class ContractorLegalEntityUpdateStrategyForm extends AbstractCustomForm {
	public static final String STRATEGY = "strategy"; //$NON-NLS-1$

	public static final String STRATEGY_UPDATE = "update"; //$NON-NLS-1$
	public static final String STRATEGY_CREATE_NEW = "create_new"; //$NON-NLS-1$

	public void createForm() {
		super.createForm();
	}

	protected void init() {
		// legal_name is kept for the question text that build formats.
		legalName = formContext.getStringParam("legal_name");
		int legalEntityId = formContext.getIntParam("legal_entity");
		int currentContractorId = formContext.getIntParam("current_contractor");
		table.setMultiSelectEnabled(false);
		table.setDoubleClickAction(action("open"));
		// A load failure is logged and reported through Errors.loading instead of being thrown.
		try {
			table.load("contractors", formContext.getConn(), IntFilter.create("legal_entity", legalEntityId), IdFilter.not(currentContractorId));
		} catch (SQLException e) {
			Log.write(e);
			Errors.loading(e, table);
		}
	}

	public int getMinWidth() {
		return 800;
	}

	protected JPanel build() {
		FormBuilder b = new FormBuilder("fill:default:grow");
		b.field(new MultilineLabel(getText("label.question", legalName)));
		b.panel(table);
		b.panel(FormBuilder.GLUE,
				createButton("update"),
				FormBuilder.UNRELATED_GAP,
				createButton("createNew"),
				FormBuilder.UNRELATED_GAP,
				createButton("cancel"),
				FormBuilder.GLUE);
		return b.getPanel();
	}

	@Action
	public void update() {
		// The param is set before fireFormClosed so listeners see the choice.
		formContext.setParam(STRATEGY, STRATEGY_UPDATE);
		close();
		fireFormClosed();
	}

	@Action
	public void createNew() {
		formContext.setParam(STRATEGY, STRATEGY_CREATE_NEW);
		close();
		fireFormClosed();
	}

	@Action
	public void cancel() {
		close();
	}

	@Action
	public void open() {
		// Opens with a new FormContext built from this form and the same connection.
		FormManager.self().openForm("contractors", FormMode.FORM, table.getSelectedId(), new FormContext(this, formContext.getConn()));
	}

	private CatalogTable table = CatalogTable.create();
	private String legalName;
}
