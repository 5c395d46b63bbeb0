/*
 * Lists camp services in a catalog table with a single name column, loaded and saved through
 * CampServiceDao.
 */
package zendatro;

import catalog.FastCatalogForm;

import common.base.util.Values;
import common.swing.component.table.ColumnValueAdapter;

import dao.Dao;

import zendatro.dao.CampServiceDao;
import zendatro.model.CampService;

public class CampServiceCatalogForm extends FastCatalogForm<CampService> {
    @Override
    protected void initTable() {
        table.createColumn("name", String.class);
    }

    @Override
    protected ColumnValueAdapter<CampService> getColumnValueAdapter() {
        // Only the name column has a value; any other column name gets Values.NOTHING.
        return (service, columnName) -> {
            if ("name".equals(columnName)) return service.name;
            return Values.NOTHING;
        };
    }

    @Override
    protected Dao<CampService> createDao() {
        return new CampServiceDao();
    }
}
