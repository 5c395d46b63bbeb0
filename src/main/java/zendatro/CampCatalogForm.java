/*
 * Shows camps in a one-column catalog table with each camp's name, loading rows through CampDao.
 */
package zendatro;

import catalog.FastCatalogForm;

import common.base.util.Values;
import common.swing.component.table.ColumnValueAdapter;

import dao.Dao;

import zendatro.dao.CampDao;
import zendatro.model.Camp;

public class CampCatalogForm extends FastCatalogForm<Camp> {
    @Override
    protected void initTable() {
        table.createColumn("name", String.class);
    }

    @Override
    protected ColumnValueAdapter<Camp> getColumnValueAdapter() {
        return (camp, columnName) -> {
            if ("name".equals(columnName)) {
                return camp.name;
            }
            // Any column other than name yields Values.NOTHING instead of null.
            return Values.NOTHING;
        };
    }

    @Override
    protected Dao<Camp> createDao() {
        return new CampDao();
    }
}
