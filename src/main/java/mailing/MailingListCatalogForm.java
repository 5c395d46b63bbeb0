/*
 * Lists mailing lists in a table filtered by the state chosen in a combo box. Changing that choice
 * re-runs update, and filters passes the selected state to the data load as an integer "state"
 * filter. MailingListDao supplies the rows.
 */
package mailing;

import catalog.FastCatalogForm;

import common.db.Filter;
import common.db.impl.IntFilter;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.form.FormBuilder;

import dao.Dao;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import mailing.dao.MailingListDao;
import mailing.model.MailingList;
import mailing.model.MailingListState;

public class MailingListCatalogForm extends FastCatalogForm<MailingList> {
	
	/**
	 * Selecting the first state at once gives filters a value before the first load.
	 */
	MyCombobox<MailingListState> state = MyCombobox.of(MailingListState.values())
			.selectFirst()
			.onSelectionChange(v -> update());

	@Override
	public int getMinWidth() {
		return 600;
	}

	@Override
	protected void initTable() {
		table.createColumn("name", String.class);
		table.createColumn("subscribers", Integer.class);
		table.setFixedWidth("subscribers", 80);
		
		switchOrderingMode();
	}

	@Override
	protected ColumnValueAdapter<MailingList> getColumnValueAdapter() {
		// Only the name column is mapped. Every other column, subscribers included, gets null from
		// this adapter.
		return (MailingList list, String columnName) -> {
			switch (columnName) {
			case "name":
				return list.name;
			default:
				return null;
			}
		};
	}

	@Override
	protected Dao<MailingList> createDao() {
		return new MailingListDao();
	}

	@Override
	protected JComponent build() {
		FormBuilder builder = new FormBuilder("fill:100dlu:grow");
		
		builder.panel(addButton(), editButton(),
				FormBuilder.UNRELATED_GAP, state,
				FormBuilder.GLUE, updateButton());
		
		builder.panel(table);
		builder.panel(bottomPanel());
		
		return builder.getPanel();
	}

	@Override
	protected List<Filter> filters() {
		return Collections.singletonList(IntFilter.create("state", state.getSelected()));
	}

}
