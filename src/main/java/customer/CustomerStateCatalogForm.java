/*
 * Lists customer states in a catalog table filtered by a stage combo box. init fills the combo
 * with an unfiltered entry, the non-active stage and each active stage, and re-runs update on
 * every selection change. filters then turns the selected entry into a stage condition for the DAO
 * query. initTable declares three column keys, which the column value adapter resolves to cell
 * values, and tints the first two columns with each state's own foreground color.
 */
package customer;

import static customer.Dict.$;

import catalog.FastCatalogForm;

import common.db.Filter;
import common.db.impl.IntFilter;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.form.ComponentBar;
import common.swing.util.Colors;

import customer.dao.CustomerStateDao;
import customer.model.CustomerStage;
import customer.model.CustomerState;

import dao.Dao;

import java.awt.Component;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class CustomerStateCatalogForm extends FastCatalogForm<CustomerState> {
		
	/**
	 * Each entry pairs a display label with an optional stage; an empty stage means no filtering.
	 */
	private MyCombobox<Stage> stage = MyCombobox.create();
	
	@Override
	protected void init() {
		super.init();
		
		stage.lowlightFirst();
		stage.add(new Stage($("all"), Optional.empty()));
		stage.add(new Stage($("nonActiveStage"), Optional.of(CustomerStage.NonActive)));
		
		CustomerStage.active().forEach(i -> stage.add(new Stage(i.label, Optional.of(i))));
		
		// The first entry is selected before the listener is registered, so this selection cannot
		// trigger update.
		stage.selectFirst();
		stage.onSelectionChange(i -> update());
	}
	
	@Override
	protected List<Filter> filters() {
		// The "all" entry yields an empty list, so no stage condition is applied; any other entry
		// gives one integer filter on the stage column.
		return stage.getSelected().stage.map(i -> Collections.<Filter>singletonList(IntFilter.create("stage", i)))
				.orElseGet(Collections::emptyList);
	}

	@Override
	protected void initTable() {
		this.table.column("name", $("name"));
		this.table.column("intrinsic_state", $("systemStatus"));
		this.table.column("stage", $("stage"));
		
		this.table.setBackground(Colors.LIGHT_BACKGROUND);
		
		this.table.setCellRendererHandler((c, i, row, column, s) -> {
			// Indexes 0 and 1 are the name and system status columns declared above; the stage
			// column keeps the table's default foreground.
			if (column == 0 || column == 1)
				c.setForeground(i.foreground());
			else
				c.setForeground(this.table.getForeground());
		});
	}

	@Override
	protected Component topPanel() {
		return ComponentBar.of(label("stage"), stage);
	}
	
	@Override
	protected ColumnValueAdapter<CustomerState> getColumnValueAdapter() {
		return (c, column) -> {
			switch (column) {
			case "name":
				return c.name;
			case "intrinsic_state":
				// A state with no intrinsic state shows an empty cell rather than null.
				return c.intrinsicState.map(i -> i.label).orElse("");
			case "stage":
				return c.stage.label;
			default:
				return null;
			}
		};
	}

	@Override
	protected Dao<CustomerState> createDao() {
		return new CustomerStateDao();
	}
	
	/**
	 * A combo box item whose toString supplies the text the combo shows.
	 */
	private static class Stage {
		
		public final Optional<CustomerStage> stage;
		public final String label;

		public Stage(String label, Optional<CustomerStage> stage) {
			this.stage = stage;
			this.label = label;
		}
		
		/*
		 * For combo boxes & other components
		 */
		@Override
		public String toString() {
			return label;
		}
		
	}
	
}
