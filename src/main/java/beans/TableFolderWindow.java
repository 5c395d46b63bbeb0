/*
 * Shows a folder's document list as a full table, opened with the list, selection filters and an
 * optional read-only flag passed through the form context. createForm reads those parameters and
 * prepares the table framework before the superclass builds the form. Closing the form refreshes
 * the calling folder so its controls reflect any changes.
 */
package beans;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import document.model.DocumentList;
import document.model.DocumentTableFramework;

import forms.AbstractCustomForm;

import java.util.Collection;

import javax.swing.JPanel;

import view.builder.OldFormBuilder;

@SuppressWarnings("serial")
public class TableFolderWindow extends AbstractCustomForm {
	private DocumentList table;
	/**
	 * Add, edit and remove do nothing in read-only mode; readOnly is read at call time, after
	 * createForm has set it.
	 */
	private DocumentTableFramework tf = new DocumentTableFramework(this) {
		@Override
		public void add() {
			if (!readOnly)
				super.add();
		}

		@Override
		public void edit() {
			if (!readOnly)
				super.edit();
		}

		@Override
		public void remove() {
			if (!readOnly)
				super.remove();
		}
	};
	private boolean readOnly;

	@Override
	public void createForm() {
		table = (DocumentList) formContext.getParam("table");
		// The flag is the key's presence; its value is not used.
		readOnly = formContext.containsParam("read-only");
		tf.useMultiSelect();
		tf.init(table, formContext);
		Collection filters = (Collection) formContext
				.getParam("folder-filters");
		if (filters != null)
			tf.setSelectFilters(filters);
		setTitle(table.getObjectView().getPluralName());
		super.createForm();
	}

	public int getMinWidth() {
		return 400;
	}

	public int getMinHeight() {
		return 300;
	}

	@Override
	protected JPanel build() {
		PanelBuilder builder = new PanelBuilder(new FormLayout("fill:default:grow",
				"fill:default:grow, 5dlu, pref, 5dlu, pref"));
		builder.setDefaultDialogBorder();
		// Read-only mode shows the table without the select and remove buttons.
		builder.add(readOnly ? tf.getPane() : tf.getPaneWithButtons("select, remove"),
				cc.xy(1, 1));
		builder.addSeparator("", cc.xy(1, 3));
		builder.add(OldFormBuilder.alignRight(createCloseButton()), cc.xy(1, 5));
		return builder.getPanel();
	}

	@Override
	public void minimize() {
	}

	@Override
	public String getObjectName() {
		return table.getName();
	}

	protected void removeListeners() {
	}

	@Override
	public void close() {
		if (formContext.getCaller() instanceof TableFolder)
			((TableFolder) formContext.getCaller()).update();
		super.close();
	}
}
