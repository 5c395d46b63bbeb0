/*
 * Lists reconciliation reports for one contractor chosen from a side list. Selecting a contractor
 * reloads the table, whose rows are restricted by a filter on that contractor. The contractor list
 * itself is loaded in the background and reloaded whenever a corporate customers form closes. New
 * reports are opened with the selected contractor passed along.
 */
package financial;

import catalog.FastCatalogForm;

import common.base.Money;
import common.base.util.StringUtils;
import common.db.Filter;
import common.db.impl.ConditionFilter;
import common.db.impl.IntFilter;
import common.swing.component.MyFlatButton;
import common.swing.component.list.MyList;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.form.FormBuilder;

import dao.Dao;

import financial.dao.ReconciliationReportDao;
import financial.model.ContractorLegalEntity;
import financial.model.ReconciliationReport;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;

public class ReconciliationReportCatalogForm extends FastCatalogForm<ReconciliationReport>
implements FormListener {
	private ImageIcon addIcon = icons().add();
	private ImageIcon editIcon = icons().edit();
	JButton addButton = MyFlatButton.flatButton(addIcon, Dict.$("create"), this::add);
	JButton editButton = MyFlatButton.flatButton(editIcon, Dict.$("edit"), this::edit);
	MyList<ContractorLegalEntity> contractorList = MyList.create();

	@Override
	protected JComponent build() {
		FormBuilder b = new FormBuilder("fill:160px, $lcgap, $field");
		b.compositeField(label("contractors").grayed());
		b.setRowGap("2px");
		b.panel(contractorList, 1, 1);
		b.nextColumn();
		b.compositeField(addButton, editButton);
		b.panel(table, 1, 1);
		b.buttons(closeButton());
		return b.getPanel();
	}

	@Override
	protected void initAfterBuild() {
	}

	@Override
	protected void init() {
		contractorList.onSelect(e -> update());
		updateContractors();
	}

	private void updateContractors() {
		// Read before the background load so the selection can be restored after setAll replaces
		// the list content.
		Optional<ContractorLegalEntity> contractor = contractorList.selected();
		exec(() -> new ReconciliationReportDao().loadContractors(conn()))
		.onSuccess(contractors -> {
			contractorList.setAll(contractors);
			// Restored only if a reloaded contractor has the same id, compared by id so a freshly
			// loaded object still counts; otherwise the first item is selected.
			if (contractor.isPresent() && contractors.stream().anyMatch(c -> c.id == contractor.get().id)) {
				contractorList.select(contractor.get());
			}
			else {
				contractorList.selectFirstItem();
			}
		});
	}

	@Override
	protected void initTable() {
		table.column("datetime", ZonedDateTime.class, Dict.$("createDate"));
		table.column("author", Dict.$("author")).width(80);
		table.column("contractor", Dict.$("contractor"));
		table.column("from", LocalDate.class, StringUtils.capitalize(Dict.$("from")));
		table.column("till", LocalDate.class, StringUtils.capitalize(Dict.$("till")));
		table.column("legal_entity", Dict.$("legalEntity"));
		table.column("opening_balance", Money.class, Dict.$("openingBalanceAbbr"));
		table.column("closing_balance", Money.class, Dict.$("closingBalanceAbbr"));
	}

	@Override
	protected ColumnValueAdapter<ReconciliationReport> getColumnValueAdapter() {
		// Maps each column key declared in initTable to a report field. The contractor column
		// shows the corporate customer's legal name, and unknown keys yield null.
		return (r, column) -> {
			switch (column) {
			case "datetime": return r.datetime;
			case "author": return r.author;
			case "from": return r.from;
			case "till": return r.till;
			case "legal_entity": return r.legalEntity.legalName;
			case "contractor": return r.corporateCustomer.legalName;
			case "opening_balance": return r.openingBalance;
			case "closing_balance": return r.closingBalance;
			default: return null;
			}
		};
	}

	@Override
	protected Dao<ReconciliationReport> createDao() {
		return new ReconciliationReportDao();
	}

	@Override
	protected List<Filter> filters() {
		// With no contractor selected, the always-false condition "1 = 2" makes the table show no
		// rows rather than every report.
		if (contractorList.isItemSelected()) {
			return Collections.singletonList(IntFilter.create("corporate_customer", contractorList.getSelectedItem()));
		}
		else {
			return Collections.singletonList(ConditionFilter.create("1 = 2"));
		}
	}

	@Override
	protected FormContext contextForAdding() {
		FormContext context = super.contextForAdding();
		// The new report form receives the selected contractor as its "contractor" parameter; with
		// nothing selected, no parameter is set.
		contractorList.selected().ifPresent(contractor -> context.setParam("contractor", contractor));
		return context;
	}

	@Override
	public void formClosed(FormClosedEvent e) {
		// Only closing a form for "corporate_customers" reloads the contractor list, keeping the
		// current selection when possible.
		if ("corporate_customers".equals(e.getObjectName())) {
			updateContractors();
		}
	}
}
