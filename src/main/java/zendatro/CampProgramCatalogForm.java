/*
 * Shows camp programs in a catalog table with name, camp, start and end date columns. Each cell is
 * read through a switch on the column name, and rows are loaded through a CampProgramDao.
 */
package zendatro;

import catalog.FastCatalogForm;

import common.base.util.Values;
import common.date.Date;
import common.swing.component.table.ColumnValueAdapter;

import dao.Dao;

import zendatro.dao.CampProgramDao;
import zendatro.model.Camp;
import zendatro.model.CampProgram;

public class CampProgramCatalogForm extends FastCatalogForm {

	@Override
	protected void initTable() {
		table.createColumn("name", String.class);
		table.createColumn("camp", Camp.class);
		table.createColumn("from", Date.class);
		table.createColumn("until", Date.class);
		table.setDefaultFixedColumnWidths();
		table.setFixedWidth("camp", 200);
	}

	@Override
	protected ColumnValueAdapter<CampProgram> getColumnValueAdapter() {
		// The lambda parameter named camp is a CampProgram. The "camp" column shows only the
		// linked camp's name, and any other column name yields Values.NOTHING.
		return (camp, column) -> {
			switch (column) {
			case "name":
				return camp.name;
			case "from":
				return camp.from;
			case "until":
				return camp.until;
			case "camp":
				return camp.camp.name;
			default:
				return Values.NOTHING;
			}
		};
	}

	@Override
	protected Dao createDao() {
		return new CampProgramDao();
	}
}
