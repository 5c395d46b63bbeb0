/*
 * Shows the duplicate rows of one object in a single-selection catalog table and greys every row
 * except the selected one. removeDuplicates passes all other ids, with the selected id as
 * replacement, to DuplicateRemove. The object name and the ids come from the form context
 * parameters "object" and "duplicates".
 */
package core.duplicate;

import beans.progress.ProgressManager;

import catalog.CatalogTable;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import common.db.impl.IdFilter;
import common.swing.component.table.Row;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;

import core.dependency.ReferenceHolder;
import core.forms.FireOnClose;

import forms.AbstractCustomForm;

import java.awt.Color;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import org.jdesktop.application.Action;

import util.Errors;
import util.Log;

/**
 * Forma za uklanjanje duplikata objekta. Korisnik odabire zapis koji ostaje,
 * a ostali se uklanjaju.
 */
public class DuplicateRemovingForm extends AbstractCustomForm implements FireOnClose {

	CatalogTable table = new CatalogTable();
	private String object;
	private Collection<Integer> ids;
	/**
	 * Handed to DuplicateRemove, which runs its dependency search through it.
	 */
	private ProgressManager<ReferenceHolder> pm = new ProgressManager<>();

	@Override
	public int getMinWidth() {
		return 770;
	}

	@Override
	protected JPanel build() {
		FormBuilder b = new FormBuilder("fill:100dlu:grow");
		b.panel(table);

		ComponentBar bar = new ComponentBar(FormBuilder.GLUE, messenger.getLabel(), FormBuilder.UNRELATED_GAP, createButton("removeDuplicates"), createCloseButton());

		b.panel(FormBuilder.combine(bar, pm.getProgressPanel()));

		pm.setReplacedComponent(bar);

		messenger.showMessagePermanently("message.selectExactlyOne");

		return b.getPanel();
	}

	@Override
	protected void init() {
		object = formContext.getStringParam("object");
		ids = (Collection<Integer>) formContext.getParam("duplicates");

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		try {
			table.load(object, conn(), IdFilter.of(ids));
		} catch (SQLException e) {
			Log.write(e);
			Errors.loading(e, table);
		}
		table.setSelectionBackground(Colors.PALE_GREEN);

		// Only settled selection changes recolour the rows, not each step while the selection is
		// adjusting.
		table.getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				updateSelection();
			}
		});
	}

	private void updateSelection() {
		Row selectedRow = table.getSelectedItem();
		// With no selection every row goes white; otherwise every row but the selected one is
		// greyed.
		if (selectedRow == null) {
			for (int i = 0; i < table.getRowCount(); i++) {
				table.setRowBackground(i, Color.WHITE);
			}
		} else {
			int selectedRowNumber = table.getRowNumber(selectedRow);
			for (int i = 0; i < table.getRowCount(); i++) {
				if (i != selectedRowNumber) {
					table.setRowBackground(i, Colors.MILD_PALE_GRAY);
				}
			}
		}
		table.updateAllRows();
	}

	@Action
	public void removeDuplicates() {
		if (table.getSelectedRowCount() != 1) {
			showError("message.selectExactlyOne");
			return;
		}

		Row selectedRow = table.getSelectedItem();
		int replacingID = selectedRow.getInvisibleInt("id");

		// For example, ids {4, 7, 9} with 7 selected give {4, 9}.
		Set<Integer> duplicates = Sets.difference(ImmutableSet.copyOf(ids), ImmutableSet.of(replacingID));

		// Odabrani zapis mora biti među duplikatima
		if (duplicates.size() != ids.size() - 1) {
			throw new RuntimeException("Number of removed items is not correct.");
		}

		new DuplicateRemove(object, duplicates, replacingID, this, conn(), pm).seekAndDestroy();
	}

}
